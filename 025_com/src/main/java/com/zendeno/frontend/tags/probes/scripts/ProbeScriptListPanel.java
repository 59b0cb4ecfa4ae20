/*
 * A table editor for a probe's list of split scripts, one row per SplitScript wrapped in a
 * ProbeScriptTableModel. loadScripts copies the scripts from a SplitScriptSettings into the rows.
 * The user adds scripts from popup-menu templates or edits them through an ExpressionEditor
 * dialog, and saveScripts refills the settings' list from the rows. A modified flag, reset on load
 * and set by changes, lets the dialog ask whether anything changed. The templates depend on the
 * probe type, which picks servletRequest or httpRequest as the request variable.
 */
package com.zendeno.frontend.tags.probes.scripts;

import com.welneria.framework.gui.table.columns.ColumnDefinition;
import com.welneria.framework.gui.table.list.TableListPanel;
import com.zendeno.agent.probe.builtin.httpserver.UrlSplittingType;
import com.zendeno.config.splitting.ExpressionSettings;
import com.zendeno.config.splitting.ScriptSource;
import com.zendeno.config.splitting.SplitScript;
import com.zendeno.config.splitting.SplitScriptSettings;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.tags.common.expressions.ExpressionEditor;
import com.zendeno.frontend.probes.ProbeConfigView;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class ProbeScriptListPanel extends TableListPanel<ProbeScriptTableModel> {

    /**
     * The settings last passed to loadScripts. applyScriptText creates new scripts from it and
     * saveScripts writes into its list, so loadScripts must run before either of them.
     */
    private SplitScriptSettings probeScript;
    private UrlSplittingType probeType;
    private ProbeConfigView probeSite;
    /**
     * Built in createComponents; loadScripts configures it and therefore must run after the
     * components exist.
     */
    private ExpressionEditor editor;
    /**
     * Set by modified() and cleared only in loadScripts.
     */
    private boolean modified;

    public ProbeScriptListPanel(Component parent, UrlSplittingType probeType, ProbeConfigView probeSite) {
        super(parent);
        this.probeType = probeType;
        this.probeSite = probeSite;
        initialize();
    }

    public void loadScripts(SplitScriptSettings scriptProbe, ExpressionSettings expressionSettings) {
        probeScript = scriptProbe;
        // The editor takes the new expression settings and is marked unchanged for this load.
        editor.setExpressionSettings(expressionSettings);
        editor.setChanged(false);
        List list = scriptProbe.getScripts();
        // rows hold copies, saveScripts writes them back
        List rows = new ArrayList(list.size());
        for (Object aList : list) {
            SplitScript entry = (SplitScript) aList;
            rows.add(new ProbeScriptTableModel(entry.copy()));
        }
        // Clearing modified after setRows marks the freshly loaded rows as unchanged.
        setRows(rows);
        modified = false;
    }

    @Override
    public boolean isEditable() {
        return probeSite.isEditable();
    }

    @Override
    protected void addPopupMenuItems(JPopupMenu menu) {
        super.addPopupMenuItems(menu);
        // The first item adds a script with empty text. The probe-type templates follow after a
        // separator, and any other probe type gets only the empty entry.
        menu.add(menuItem(FrontendMessages.getMessage("empty.script.menu"), ""));
        menu.addSeparator();
        switch (probeType) {
            case SCRIPT_SERVLET:
                addServletMenuItems(menu);
                break;
            case SCRIPT_GENERIC:
                addGenericMenuItems(menu);
                break;
            default:
                break;
        }
    }

    private void addServletMenuItems(JPopupMenu menu) {
        addRequestUriMenuItems(menu);
        menu.add(menuItem(FrontendMessages.getMessage("split.by.request.path.and.parameter.menu"),
                "// This assumes that a query parameter named \"action\" is used\n" +
                        "String action = servletRequest.getParameter(\"action\");\n" +
                        "String uri = servletRequest.getRequestURI();\n" +
                        "if (action != null) {\n" +
                        "    return uri + \"?action=\" + action;\n" +
                        "} else {\n" +
                        "    return uri;\n" +
                        "}\n"));
        addHttpMethodMenuItem(menu);

        // Both items use a single expression, with no statements or return.
        menu.add(menuItem(FrontendMessages.getMessage("split.by.servlet.path.menu"), "servletRequest.getServletPath()"));
        menu.add(menuItem(FrontendMessages.getMessage("split.by.context.path.menu"), "servletRequest.getContextPath()"));

        menu.add(menuItem(FrontendMessages.getMessage("split.by.session.value.menu"),
                "import javax.servlet.http.HttpSession;\n\n" +
                        "// This is just an example that shows how to work with the session\n" +
                        "// in this context. It will most likely not work directly in your case.\n" +
                        "HttpSession session = servletRequest.getSession(false);\n" +
                        "if (session != null) {\n" +
                        "    Object user = session.getAttribute(\"user\");\n" +
                        "    if (user != null) {\n" +
                        "        return user.toString();\n" +
                        "    } else {\n" +
                        "        return \"Unauthenticated\";\n" +
                        "    }\n" +
                        "} else {\n" +
                        "    return null; // Do not split\n" +
                        "}"));

        menu.add(menuItem(FrontendMessages.getMessage("split.by.ip.address.menu"), "servletRequest.getRemoteAddr()"));
        // The template takes the text after the last comma of X-Forwarded-For, takes the whole
        // header when it has no comma, and returns null when the header is absent.
        menu.add(menuItem(FrontendMessages.getMessage("split.by.ip.address.reverse.proxy.menu"),
                "String forwardedFor = servletRequest.getHeader(\"X-Forwarded-For\");\n" +
                        "if (forwardedFor != null) {\n" +
                        "    int lastCommaIndex = forwardedFor.lastIndexOf(',');\n" +
                        "    if (lastCommaIndex > - 1) {\n" +
                        "        // multiple proxies, take last one\n" +
                        "        return forwardedFor.substring(lastCommaIndex + 1);\n" +
                        "    } else {\n" +
                        "        // Only one proxy\n" +
                        "        return forwardedFor;\n" +
                        "    }\n" +
                        "} else {\n" +
                        "    // Do not split\n" +
                        "    return null;\n" +
                        "}"));
    }

    private void addGenericMenuItems(JPopupMenu menu) {
        addRequestUriMenuItems(menu);
        // This generic variant reads the parameter through HttpUtil from the query string, where
        // the servlet variant calls getParameter on the request.
        menu.add(menuItem(FrontendMessages.getMessage("split.by.request.path.and.parameter.menu"),
                "// This assumes that a query parameter named \"action\" is used\n" +
                        "String action = HttpUtil.getParameter(\"action\", httpRequest.getQueryString());\n" +
                        "String uri = httpRequest.getRequestURI();\n" +
                        "if (action != null) {\n" +
                        "    return uri + \"?action=\" + action;\n" +
                        "} else {\n" +
                        "    return uri;\n" +
                        "}\n"));
        addHttpMethodMenuItem(menu);
        menu.add(menuItem(FrontendMessages.getMessage("split.by.request.header.menu"), "httpRequest.getHeader(\"Cache-Control\")"));
    }

    private void addHttpMethodMenuItem(JPopupMenu menu) {
        // Shared by both probe types; for SCRIPT_GENERIC the template text is
        // httpRequest.getMethod().
        menu.add(menuItem(FrontendMessages.getMessage("split.by.http.method.menu"), requestVariable() + ".getMethod()"));
    }

    private void addRequestUriMenuItems(JPopupMenu menu) {
        menu.add(menuItem(FrontendMessages.getMessage("split.by.request.uri.menu"), requestVariable() + ".getRequestURI()"));
        menu.add(menuItem(FrontendMessages.getMessage("split.by.path.segments.menu"),
                "// return the first three path segments of the request URI and use a placeholder for numeric segments\n" +
                        "return HttpUtil.getPathSegments(" + requestVariable() + ".getRequestURI(), 1, 3, true);\n"));
    }

    private String requestVariable() {
        // Only SCRIPT_SERVLET and SCRIPT_GENERIC have a request variable. The menu items that call
        // this method are added only for those two types, so the popup never reaches the
        // exception.
        switch (probeType) {
            case SCRIPT_SERVLET:
                return "servletRequest";
            case SCRIPT_GENERIC:
                return "httpRequest";
            default:
                throw new IllegalStateException(probeType.name());
        }
    }

    private JMenuItem menuItem(String label, final String scriptText) {
        JMenuItem item = new JMenuItem(label);
        // Each item captures its own template text, and choosing it opens the editor prefilled
        // with that text.
        item.addActionListener(e -> applyScriptText(scriptText));
        return item;
    }

    private void applyScriptText(String script) {
        // The new script is added as a row only when the dialog is accepted; cancelling leaves the
        // table untouched.
        SplitScript item = probeScript.createScript();
        item.setScriptText(script);
        if (applyScriptEntry(item, true)) {
            addRow(new ProbeScriptTableModel(item));
            // modified is set for every accepted new script, even when the template text was kept
            // as is.
            modified();
        }
    }

    @Override
    protected boolean isEnablingSupported() {
        return true;
    }

    @Override
    protected boolean isMoveSupported() {
        return true;
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        editor = new ExpressionEditor(probeSite.getParentWindow(), probeSite.getScriptEnvironment(), probeSite.getClassSource(), this);
        editor.setEmptyMessage(FrontendMessages.getMessage("splitting.script.empty.alert"));
    }

    /**
     * Copying is off, while enabling, disabling and moving rows are supported by the two overrides
     * above.
     */
    @Override
    protected boolean isCopySupported() {
        return false;
    }

    @Override
    public ColumnDefinition[] getColumns() {
        return ProbeScriptColumn.values();
    }

    public void editSelectedScript() {
        // With no selection, JTable returns -1 and the method does nothing.
        int row = getTable().getSelectedRow();
        if (row > -1) {
            ScriptSource scriptEntry = getRow(row).getScript();
            if (applyScriptEntry(scriptEntry, false)) {
                // Only the edited row is redrawn.
                getTableModel().fireTableRowsUpdated(row, row);
            }
        }
    }

    private boolean applyScriptEntry(ScriptSource scriptEntry, boolean clearScript) {
        editor.setExpression(scriptEntry.getScriptText());
        // For a new script, the original expression is set to the empty string instead of the
        // template text.
        if (clearScript) {
            editor.setOriginalExpression("");
        }
        // The text is copied back only when showDialog returns true. modified is raised only when
        // the accepted text differs from the old one, so accepting "a" unchanged leaves the flag
        // as it was.
        if (editor.showDialog(isEditable())) {
            if (!scriptEntry.getScriptText().equals(editor.getExpression())) {
                modified();
            }
            // Written after the comparison, which needs the old text.
            scriptEntry.setScriptText(editor.getExpression());
            return true;
        }
        return false;
    }

    @Override
    public void modified() {
        modified = true;
    }

    public boolean isModified() {
        return modified;
    }

    public void saveScripts() {
        // Replaces the contents of the list returned by getScripts with the row scripts in table
        // order, so moves, deletions and the copies made in loadScripts all reach the settings.
        List list = probeScript.getScripts();
        list.clear();
        for (ProbeScriptTableModel model : getRows()) {
            list.add(model.getScript());
        }
    }

    @Override
    public void setSelectedEnabled(boolean enabled) {
        // Ends any cell edit in progress before the selected rows' enabled flags change.
        stopEditing();
        List list = getRows();
        for (int row : getSelectedRows()) {
            SplitScript scriptObject = ((ProbeScriptTableModel) list.get(row)).getScript();
            scriptObject.setEnabled(enabled);
            getTableModel().fireTableRowsUpdated(row, row);
        }
        super.setSelectedEnabled(enabled);
    }

    @Override
    protected void updateActionStates() {
        super.updateActionStates();
        List list = getRows();
        boolean hasEnabled = false;
        boolean hasDisabled = false;
        // Example: a selection with one enabled and one disabled script turns on both actions; an
        // all-enabled selection turns on only disable; a read-only view or an empty selection
        // turns off both.
        for (int row : getSelectedRows()) {
            hasEnabled |= ((ProbeScriptTableModel) list.get(row)).getScript().isEnabled();
            hasDisabled |= !((ProbeScriptTableModel) list.get(row)).getScript().isEnabled();
        }
        getEnableAction().setEnabled(hasDisabled && isEditable());
        getDisableAction().setEnabled(hasEnabled && isEditable());
    }
}
