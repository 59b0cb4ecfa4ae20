/*
 * Grid of request-splitting scripts for one probe, with an embedded script editor for changing a
 * row's code. setProbe wraps the result of copyConditional for each probe entry in a ScriptRow.
 * saveScripts later replaces the probe's entries with the rows' entries in table order. New
 * scripts come from context menu templates chosen by kind, and both adding and editing go through
 * applyScript, which validates in the editor before storing code. A modified flag records changes,
 * and delete, enable and disable depend on the owning view being saveable.
 */
package com.zendeno.frontend.probes.scriptedit;

import com.welneria.framework.gui.grid.table.AbstractGridPanel;
import com.welneria.framework.gui.grid.table.ColumnDef;
import com.zendeno.agent.probe.web.split.UrlSplitType;
import com.zendeno.classpath.ConditionalScriptConfig;
import com.zendeno.classpath.ScriptConfig;
import com.zendeno.classpath.ScriptConfigGroup;
import com.zendeno.config.scripts.ScriptMethod;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.panels.components.scripteditor.ScriptEditorPanel;
import com.zendeno.frontend.probes.ProbeTableView;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class ScriptListPanel extends AbstractGridPanel<ScriptRow> {
    /**
     * Assigned by setProbe; addScript and saveScripts dereference it, so setProbe has to be called
     * before either.
     */
    private ScriptConfigGroup probe;

    private UrlSplitType kind;

    private ProbeTableView owner;

    private ScriptEditorPanel scriptEditor;

    /**
     * Set to true by modified() and cleared only in setProbe.
     */
    private boolean modified;

    public ScriptListPanel(Component owner, UrlSplitType kind, ProbeTableView probesView) {
        super(owner);

        this.kind = kind;
        this.owner = probesView;

        // initialize is called only after kind and owner are assigned, because createListPanel
        // reads owner to build the script editor; isAutoInitialize returns false for this reason.
        initialize();
    }

    public void setProbe(ScriptConfigGroup probe, ScriptMethod scriptMethod) {
        this.probe = probe;

        scriptEditor.setScriptMethod(scriptMethod);
        // The embedded editor is not editable in place; code reaches entries only through
        // applyScript.
        scriptEditor.setEditable(false);

        // Rows hold what copyConditional returns rather than the probe's own entries; saveScripts
        // later puts the rows' entries back into the probe's list.
        List<? extends ConditionalScriptConfig> scripts = probe.getEntries();
        List<ScriptRow> rows = new ArrayList<>(scripts.size());
        for (ConditionalScriptConfig script : scripts) {
            rows.add(new ScriptRow(script.copyConditional()));
        }
        setRows(rows);

        // Loading a probe starts clean even if earlier edits had set the flag.
        modified = false;
    }

    @Override
    public boolean isDeleteEnabled() {
        // The owner's saveable state also gates the enable and disable actions and is passed to
        // the editor's validation.
        return owner.isSaveable();
    }

    @Override
    protected void customizeContextMenu(JPopupMenu menu) {
        super.customizeContextMenu(menu);

        // The empty-script template adds an entry with empty code, listed above the kind-specific
        // examples.
        menu.add(createMenuItem(FrontendMessages.getMessage("empty.script.menu"), ""));
        menu.addSeparator();

        // There is no default branch, so any other kind gets only the empty-script item.
        switch (kind) {
            case SCRIPT_SERVLET:
                addServletMenuItems(menu);
                break;
            case SCRIPT_GENERIC:
                addGenericMenuItems(menu);
                break;
        }
    }

    private void addServletMenuItems(JPopupMenu menu) {
        // The URI items come first, so they head the list for both kinds.
        addUriMenuItems(menu);

        menu.add(createMenuItem(FrontendMessages.getMessage("split.by.request.path.and.parameter.menu"),
            "// This assumes that a query parameter named \"action\" is used\n"
                + "String action = servletRequest.getParameter(\"action\");\n"
                + "String uri = servletRequest.getRequestURI();\n"
                + "if (action != null) {\n"
                + "    return uri + \"?action=\" + action;\n" + "} else {\n"
                + "    return uri;\n" + "}\n"));

        addHttpMethodMenuItem(menu);

        menu.add(createMenuItem(FrontendMessages.getMessage("split.by.servlet.path.menu"),
            "servletRequest.getServletPath()"));

        menu.add(createMenuItem(FrontendMessages.getMessage("split.by.context.path.menu"),
            "servletRequest.getContextPath()"));

        // This template returns null when there is no session, which its own comment describes as
        // not splitting that request.
        menu.add(createMenuItem(FrontendMessages.getMessage("split.by.session.value.menu"),
            "import javax.servlet.http.HttpSession;\n" + "\n"
                + "// This is just an example that shows how to work with the session\n"
                + "// in this context. It will most likely not work directly in your case.\n"
                + "HttpSession session = servletRequest.getSession(false);\n" + "if (session != null) {\n"
                + "    Object user = session.getAttribute(\"user\");\n"
                + "    if (user != null) {\n" + "        return user.toString();\n" + "    } else {\n"
                + "        return \"Unauthenticated\";\n" + "    }\n" + "} else {\n"
                + "    return null; // Do not split\n" + "}"));

        menu.add(createMenuItem(FrontendMessages.getMessage("split.by.ip.address.menu"),
            "servletRequest.getRemoteAddr()"));

        menu.add(createMenuItem(FrontendMessages.getMessage("split.by.ip.address.reverse.proxy.menu"),
            "String forwardedFor = servletRequest.getHeader(\"X-Forwarded-For\");\n" + "if (forwardedFor != null) {\n"
                + "    int lastCommaIndex = forwardedFor.lastIndexOf(',');\n"
                + "    if (lastCommaIndex > - 1) {\n" + "        // multiple proxies, take last one\n"
                + "        return forwardedFor.substring(lastCommaIndex + 1);\n" + "    } else {\n"
                + "        // Only one proxy\n" + "        return forwardedFor;\n" + "    }\n"
                + "} else {\n" + "    // Do not split\n" + "    return null;\n" + "}"));
    }

    private void addGenericMenuItems(JPopupMenu menu) {
        addUriMenuItems(menu);

        menu.add(createMenuItem(FrontendMessages.getMessage("split.by.request.path.and.parameter.menu"),
            "// This assumes that a query parameter named \"action\" is used\n"
                + "String action = HttpUtil.getParameter(\"action\", httpRequest.getQueryString());\n"
                + "String uri = httpRequest.getRequestURI();\n"
                + "if (action != null) {\n"
                + "    return uri + \"?action=\" + action;\n" + "} else {\n"
                + "    return uri;\n" + "}\n"));

        addHttpMethodMenuItem(menu);

        menu.add(createMenuItem(FrontendMessages.getMessage("split.by.request.header.menu"),
            "httpRequest.getHeader(\"Cache-Control\")"));
    }

    private void addHttpMethodMenuItem(JPopupMenu menu) {
        menu.add(createMenuItem(FrontendMessages.getMessage("split.by.http.method.menu"),
            getRequestVariable() + ".getMethod()"));
    }

    private void addUriMenuItems(JPopupMenu menu) {
        menu.add(createMenuItem(FrontendMessages.getMessage("split.by.request.uri.menu"),
            getRequestVariable() + ".getRequestURI()"));

        menu.add(createMenuItem(FrontendMessages.getMessage("split.by.path.segments.menu"),
            "// return the first three path segments of the request URI and use a placeholder for numeric segments\n"
                + "return HttpUtil.getPathSegments(" + getRequestVariable() + ".getRequestURI(), 1, 3, true);\n"));
    }

    /**
     * Templates name the request variable per kind. For example, the HTTP method item produces
     * servletRequest.getMethod() for SCRIPT_SERVLET and httpRequest.getMethod() for
     * SCRIPT_GENERIC.
     */
    private String getRequestVariable() {
        switch (kind) {
            case SCRIPT_SERVLET:
                return "servletRequest";
            case SCRIPT_GENERIC:
                return "httpRequest";
            default:
                throw new IllegalStateException(kind.name());
        }
    }

    private JMenuItem createMenuItem(String label, String script) {
        JMenuItem item = new JMenuItem(label);
        // Each item captures its own template text, and clicking it runs addScript with that code.
        item.addActionListener(e -> addScript(script));
        return item;
    }

    private void addScript(String script) {
        // The template is loaded into the editor and validated by applyScript; the row is focused
        // and the panel marked modified only on success.
        ConditionalScriptConfig newScript = probe.createEntry();
        newScript.setCode(script);

        if (applyScript(newScript, true)) {
            focusRow(new ScriptRow(newScript));
            modified();
        }
    }

    @Override
    protected boolean usesDeleteMenu() {
        return true;
    }

    @Override
    protected boolean hasEnableButton() {
        return true;
    }

    @Override
    protected void createListPanel() {
        super.createListPanel();

        scriptEditor = new ScriptEditorPanel(owner.getProbeItems(), owner.getProbeTypes(),
            owner.getSettings(), this);
        scriptEditor.setEmptyMessage(FrontendMessages.getMessage("splitting.script.empty.alert"));
    }

    @Override
    protected boolean isAutoInitialize() {
        return false;
    }

    public ColumnDef[] getColumns() {
        return ScriptTableColumn.values();
    }

    public void editSelected() {
        int editIndex = getTable().getSelectedRow();
        // -1 means no row is selected, and nothing happens in that case.
        if (editIndex > - 1) {
            ScriptRow row = getRow(editIndex);
            if (applyScript(row.getEntry(), false)) {
                // Only the edited row is repainted, and only once the new code has been stored.
                getTreeModel().fireTableRowsUpdated(editIndex, editIndex);
            }
        }
    }

    private boolean applyScript(ScriptConfig script, boolean focusDisplayed) {
        scriptEditor.setText(script.getCode());

        if (focusDisplayed) {
            // New entries set the editor's default text to empty; editing an existing entry leaves
            // the default untouched.
            scriptEditor.setDefaultText("");
        }

        // validate receives the saveable state. On failure the entry keeps its old code and false
        // is returned.
        if (scriptEditor.validate(isDeleteEnabled())) {
            // Only a real change sets the flag: accepting an existing script without changing it
            // leaves modified as it was.
            if (! script.getCode().equals(scriptEditor.getText())) {
                modified();
            }
            script.setCode(scriptEditor.getText());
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
        List<ConditionalScriptConfig> configs = probe.getEntries();
        // The probe's list is cleared and refilled from the rows, so deleted rows disappear from
        // the probe and the rest follow table order.
        configs.clear();

        for (ScriptRow row : getRows()) {
            configs.add(row.getEntry());
        }
    }

    @Override
    public void onItemsChanged(boolean turnOff) {
        // Any cell edit in progress is cancelled before the selected rows change state.
        cancelCellEdit();

        List<ScriptRow> rows = getRows();
        for (int index : getSelectedRowIndices()) {
            ScriptRow row = rows.get(index);
            // Each selected entry's enabled state becomes turnOff, and its row is repainted on its
            // own.
            row.getEntry().setEnabled(turnOff);
            getTreeModel().fireTableRowsUpdated(index, index);
        }

        super.onItemsChanged(turnOff);
    }

    @Override
    protected void updateActionStates() {
        super.updateActionStates();

        List<ScriptRow> rows = getRows();

        boolean anyEnabled = false;
        boolean anyDisabled = false;

        // Enable is offered when any selected row is disabled and Disable when any is enabled.
        // With one enabled and one disabled row selected, both flags become true and both actions
        // are offered, provided the owner is saveable.
        for (int index : getSelectedRowIndices()) {
            anyEnabled |= rows.get(index).getEntry().isEnabled();
            anyDisabled |= ! rows.get(index).getEntry().isEnabled();
        }

        getEnableAction().setEnabled(anyDisabled && isDeleteEnabled());
        getDisableAction().setEnabled(anyEnabled && isDeleteEnabled());
    }
}
