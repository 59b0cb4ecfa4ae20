/*
 * Edits the scripts of a ScriptConfigGroup as table rows. load copies each group entry into a row,
 * so all editing happens on copies. Choosing an item from the add menu, or pressing a row's edit
 * button, opens a ScriptEditorFactory dialog; confirmed changes update the row and set the
 * modified flag. syncEntries then replaces the group's entry list with the rows in table order.
 * load must run before the add menu or the edit buttons are used, because both read the group it
 * stores.
 */
package com.zendeno.frontend.probe.script;

import com.welneria.framework.gui.table.columns.ColumnDescriptor;
import com.welneria.framework.gui.table.columns.ColumnTablePanel;
import com.zendeno.agent.probe.config.split.RequestSplitType;
import com.zendeno.script.ConditionalScriptConfig;
import com.zendeno.script.MethodTarget;
import com.zendeno.script.ScriptConfigGroup;
import com.zendeno.config.script.ScriptEntry;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.probesettings.PageContext;
import com.zendeno.frontend.script.ScriptEditorFactory;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class ScriptTablePanel extends ColumnTablePanel<ScriptTableModel> {
    /**
     * Null until load is called.
     */
    private ScriptConfigGroup probe;
    private RequestSplitType kind;
    private PageContext context;
    private ScriptEditorFactory editor;
    
    /**
     * Set when a row is added or script text changes; only load clears it.
     */
    private boolean modified;
    
    public ScriptTablePanel(Component parent, RequestSplitType kind, PageContext context) {
        super(parent);
        // Both are assigned before initialize(), ahead of the createControls and fillAddMenu
        // overrides that read them.
        this.kind = kind;
        this.context = context;
        initialize();
    }

    @Override
    protected void createControls() {
        super.createControls();
        // One editor instance, built from the context's owner window and settings, is reused for
        // every add and edit in this panel.
        editor = new ScriptEditorFactory(context.getOwnerWindow(), context.getSessionSettings(), context.getProfilingSettings(), this);
        editor.setEmptyAlertMessage(FrontendMessages.getMessage("splitting.script.empty.alert"));
    }
    
    public void load(ScriptConfigGroup probe, MethodTarget target) {
        this.probe = probe;
        editor.setMethodTarget(target);
        editor.setAllowEmpty(false);
        // Each row holds a copy, so the group's own entries stay unchanged until syncEntries runs.
        List<ConditionalScriptConfig> list = probe.getEntries();
        ArrayList<ScriptTableModel> models = new ArrayList<>(list.size());
        for (ConditionalScriptConfig scriptEntry : list) {
            models.add(new ScriptTableModel(scriptEntry.copy()));
        }
        setRows(models);
        // Cleared after setRows, so a freshly loaded table counts as unmodified.
        this.modified = false;
    }

    @Override
    public boolean isEditable() {
        return context.isEditingAllowed();
    }

    @Override
    protected void fillAddMenu(final JPopupMenu menu) {
        super.fillAddMenu(menu);
        // The first item is an empty script. Kind-specific examples follow the separator, and any
        // other kind gets only the empty item.
        menu.add(createMenuItem(FrontendMessages.getMessage("empty.script.menu"), ""));
        menu.addSeparator();
        switch (kind) {
        case SCRIPT_SERVLET: {
            buildServletMenu(menu);
            break;
        }
        case SCRIPT_GENERIC: {
            buildGenericMenu(menu);
            break;
        }
        default:
            // no example scripts for other kinds
        }
    }

    /**
     * Each item carries a template script that applyScript stores in a new entry. The servlet
     * templates refer to servletRequest.
     */
    private void buildServletMenu(final JPopupMenu menu) {
        addRequestUriItems(menu);
        menu.add(createMenuItem(FrontendMessages.getMessage("split.by.request.path.and.parameter.menu"),
            "// This assumes that a query parameter named \"action\" is used\n" +
            "String action = servletRequest.getParameter(\"action\");\n" +
            "String uri = servletRequest.getRequestURI();\n" +
            "if (action != null) {\n" +
            "    return uri + \"?action=\" + action;\n" +
            "} else {\n" +
            "    return uri;\n" +
            "}\n"));
        addHttpMethodItem(menu);
        menu.add(createMenuItem(FrontendMessages.getMessage("split.by.servlet.path.menu"),
            "servletRequest.getServletPath()"));
        menu.add(createMenuItem(FrontendMessages.getMessage("split.by.context.path.menu"),
            "servletRequest.getContextPath()"));
        menu.add(createMenuItem(FrontendMessages.getMessage("split.by.session.value.menu"),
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
        menu.add(createMenuItem(FrontendMessages.getMessage("split.by.ip.address.menu"),
            "servletRequest.getRemoteAddr()"));
        menu.add(createMenuItem(FrontendMessages.getMessage("split.by.ip.address.reverse.proxy.menu"),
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

    /**
     * Shares the URI, path-segment and HTTP-method items with the servlet menu; through
     * requestVariable they refer to httpRequest.
     */
    private void buildGenericMenu(final JPopupMenu menu) {
        addRequestUriItems(menu);
        menu.add(createMenuItem(FrontendMessages.getMessage("split.by.request.path.and.parameter.menu"),
            "// This assumes that a query parameter named \"action\" is used\n" +
            "String action = HttpUtil.getParameter(\"action\", httpRequest.getQueryString());\n" +
            "String uri = httpRequest.getRequestURI();\n" +
            "if (action != null) {\n" +
            "    return uri + \"?action=\" + action;\n" +
            "} else {\n" +
            "    return uri;\n" +
            "}\n"));
        addHttpMethodItem(menu);
        menu.add(createMenuItem(FrontendMessages.getMessage("split.by.request.header.menu"),
            "httpRequest.getHeader(\"Cache-Control\")"));
    }

    private void addHttpMethodItem(JPopupMenu menu) {
        menu.add(createMenuItem(FrontendMessages.getMessage("split.by.http.method.menu"),
            requestVariable() + ".getMethod()"));
    }

    private void addRequestUriItems(JPopupMenu menu) {
        menu.add(createMenuItem(FrontendMessages.getMessage("split.by.request.uri.menu"),
            requestVariable() + ".getRequestURI()"));
        menu.add(createMenuItem(FrontendMessages.getMessage("split.by.path.segments.menu"),
            "// return the first three path segments of the request URI and use a placeholder for numeric segments\n" +
            "return HttpUtil.getPathSegments(" + requestVariable() + ".getRequestURI(), 1, 3, true);\n"));
    }

    /**
     * Other kinds throw here, but the helpers that call this method run only from the servlet and
     * generic menus.
     */
    private String requestVariable() {
        switch (kind) {
        case SCRIPT_SERVLET: return "servletRequest";
        case SCRIPT_GENERIC: return "httpRequest";
        default: throw new IllegalStateException(kind.name());
        }
    }

    /**
     * The listener captures script, so each item applies its own template when chosen.
     */
    private JMenuItem createMenuItem(String text, final String script) {
        JMenuItem menuItem = new JMenuItem(text);
        menuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                applyScript(script);
            }
        });
        return menuItem;
    }

    /**
     * newEntry supplies a config for the group. It joins the table only if the editor is
     * confirmed; otherwise it is dropped.
     */
    private void applyScript(String script) {
        ConditionalScriptConfig entry = probe.newEntry();
        entry.setScript(script);
        // Passing true makes applyToEntry clear the editor text with setEditorText after setScript
        // has loaded the template.
        if (applyToEntry(entry, true)) {
            addRow(new ScriptTableModel(entry));
            // Needed on top of applyToEntry's check: the entry already holds the template, so
            // confirming it unchanged compares equal and would not mark the table modified.
            modified();
        }
    }

    @Override
    protected boolean isAddMenuEnabled() {
        return true;
    }

    @Override
    protected boolean isEnableToggleSupported() {
        return true;
    }
    
    @Override
    protected boolean hasEditButton() {
        return false;
    }

    @Override
    public ColumnDescriptor[] getColumns() {
        return ScriptColumn.values();
    }

    /**
     * Called by EditScriptAction. getSelectedRow returns -1 when nothing is selected, and then
     * nothing happens.
     */
    public void applySelected() {
        int index = getTable().getSelectedRow();
        if (index > -1) {
            ScriptTableModel model = getRow(index);
            if (applyToEntry(model.getEntry(), false)) {
                getTableModel().fireTableRowsUpdated(index, index);
            }
        }
    }
    
    /**
     * Loads the entry's script into the shared editor and shows it, passing the panel's editable
     * flag. Returns true whenever showDialog does, even if the text is unchanged; callers use that
     * result to add or refresh the row.
     */
    private boolean applyToEntry(ScriptEntry entry, boolean emptyInitialScript) {
        editor.setScript(entry.getScript());
        if (emptyInitialScript) {
            editor.setEditorText("");
        }
        boolean modified = editor.showDialog(isEditable());
        if (modified) {
            // Compared before the entry is overwritten, so the flag is set only by a real text
            // change; confirming identical text leaves it untouched.
            if (!entry.getScript().equals(editor.getScript())) {
                modified();
            }
            entry.setScript(editor.getScript());
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void modified() {
        modified  = true;
    }

    public boolean isModified() {
        return modified;
    }

    /**
     * Clears the list returned by getEntries and refills it with the row entries in table order.
     * Deleted rows drop out, and rows added here join the group.
     */
    public void syncEntries() {
        List<ConditionalScriptConfig> list = probe.getEntries();
        list.clear();
        for (ScriptTableModel model : getRows()) {
            list.add(model.getEntry());
        }
    }

    @Override
    public void setSelectedEnabled(boolean b) {
        // Ends any active cell edit, such as an edit-button editor, before the selected entries
        // change.
        stopEditing();
        List<ScriptTableModel> models = getRows();
        for (int idx : getSelectedIndices()) {
            // Changes the entry itself and fires a row update so that the row redraws with its new
            // state.
            models.get(idx).getEntry().setEnabled(b);
            getTableModel().fireTableRowsUpdated(idx, idx);
        }
        super.setSelectedEnabled(b);
    }
    
    @Override
    protected void updateButtonStates() {
        super.updateButtonStates();
        List<ScriptTableModel> models = getRows();
        boolean hasEnabled = false;
        boolean hasDisabled = false;
        // Scans the selection for both states. For example, selecting one enabled and one disabled
        // row turns on both buttons, while an all-enabled selection turns on only Disable.
        for (int idx : getSelectedIndices()) {
            hasEnabled |= models.get(idx).getEntry().isEnabled();
            hasDisabled |= !models.get(idx).getEntry().isEnabled();
        }
        // Both buttons also stay off whenever editing is not allowed.
        getEnableButton().setEnabled(hasDisabled && isEditable());
        getDisableButton().setEnabled(hasEnabled && isEditable());
    }
}
