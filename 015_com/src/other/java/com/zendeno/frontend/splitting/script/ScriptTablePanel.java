/*
 * Shows a table of split scripts for one SplitConfiguration, with add templates, a script editor
 * and enable and disable buttons. load fills the rows from the copy() of each session script and
 * clears the dirty flag. Adding a script, or editing one through saveScript, opens the
 * ScriptEditor and marks the panel dirty, and saveScripts writes the row scripts back into the
 * session list in table order. The editor is created in setupTableComponents, and load must run
 * before addScript or saveScripts because both use the session field it sets.
 */
package com.zendeno.frontend.splitting.script;

import com.welneria.framework.gui.lists.table.ColumnDefinition;
import com.welneria.framework.gui.lists.table.TablePanel;
import com.zendeno.config.split.ProbeContext;
import com.zendeno.config.split.ScriptEntry;
import com.zendeno.config.split.SplitConfiguration;
import com.zendeno.config.split.SplitScript;
import com.zendeno.frontend.config.methodlist.script.ScriptEditor;
import com.zendeno.frontend.config.probes.ProbeTableModel;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

@SuppressWarnings("serial")
public class ScriptTablePanel extends TablePanel<ScriptTableModel> {

    // -----------------------------------------------------------------------
    // Private members
    // -----------------------------------------------------------------------

    private SplitConfiguration session;
    /**
     * Supplies the editing permission and the parameter names, parameter types and return type
     * handed to the ScriptEditor.
     */
    private ProbeTableModel model;
    private ScriptEditor editor;
    /**
     * Set by modified and cleared only by load; SplitScriptDialog reports it through isModified.
     */
    private boolean dirty;

    
    // -----------------------------------------------------------------------
    // Constructors
    // -----------------------------------------------------------------------

    /**
     * Constructor.
     */
    public ScriptTablePanel(Component component, ProbeTableModel model) {
        super(component);
        this.model = model;
        initPanel();
    }

    public void load(SplitConfiguration session, ProbeContext context) {
        // Kept for addScript, which creates new scripts from it, and for saveScripts, which writes
        // the rows back into it.
        this.session = session;

        editor.setProbeContext(context);
        editor.setExpressionOnly(false);
        List<SplitScript> scripts = session.getScripts();
        List<ScriptTableModel> models = new ArrayList<ScriptTableModel>(scripts.size());
        for (SplitScript script : scripts) {
            // Each row wraps copy() of a session script; the session's list itself is modified
            // only in saveScripts.
            models.add(new ScriptTableModel(script.copy()));
        }
        setRows(models);

        dirty = false;
    }

    @Override
    public boolean isEditable() {
        return model.isEditingAllowed();
    }

    @Override
    protected void fillAddMenu(JPopupMenu menu) {
        super.fillAddMenu(menu);

        // Each item inserts a template: the first argument is the menu text and the second is the
        // initial script text.
        menu.add(createItem("Empty Script", ""));
        menu.addSeparator();
        menu.add(createItem("Split By Request URI", "servletRequest.getRequestURI()"));
        menu.add(
            createItem("Split By Path Segments Of The Request URI",
                       "// return the first three path segments of the request URI and use a placeholder for numeric segments\n" +
                       "return HttpUtil.getPathSegments(servletRequest.getRequestURI(), 1, 3, true);\n"));
        menu.add(
            createItem("Split By Request Parameter",
                       "// This assumes that a query parameter named \"action\" is used\n" +
                       "return servletRequest.getParameter(\"action\");\n"));
        menu.add(
            createItem("Split By Request Path and Parameter",
                       "// This assumes that a query parameter named \"action\" is used\n" +
                       "String action = servletRequest.getParameter(\"action\");\n" +
                       "String uri = servletRequest.getRequestURI();\n" +
                       "if (action != null) {\n" +
                       "    return uri + \"?action=\" + action;\n" +
                       "} else {\n" +
                       "    return uri;\n" +
                       "}\n"));
        menu.add(createItem("Split By HTTP Method", "servletRequest.getMethod()"));
        menu.add(createItem("Split By Servlet Path", "servletRequest.getServletPath()"));
        menu.add(createItem("Split By Context Path", "servletRequest.getContextPath()"));
        menu.add(
            createItem("Split By Session Value",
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
        menu.add(createItem("Split By IP Address", "servletRequest.getRemoteAddr()"));
        menu.add(
            createItem("Split By IP Address Behind Reverse Proxy",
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

    private JMenuItem createItem(String text, final String code) {
        JMenuItem result = new JMenuItem(text);
        // The lambda captures this item's template, so each menu item adds its own script.
        result.addActionListener(e -> addScript(code));
        return result;
    }

    private void addScript(String code) {
        // The script becomes a row only if the editor is confirmed; otherwise it is dropped.
        // modified is then called regardless of whether the text was changed, because a new row is
        // itself a change.
        SplitScript script = session.createScript();
        script.setScriptText(code);
        if (saveScript(script, true)) {
            addRow(new ScriptTableModel(script));
            modified();
        }
    }
    
    @Override
    protected boolean isReorderingEnabled() {
        return true;
    }

    @Override
    protected boolean usesAddPopup() {
        return true;
    }

    @Override
    protected void setupTableComponents() {
        super.setupTableComponents();
        editor = new ScriptEditor(model.getScriptParameterNames(), model.getScriptParameterTypes(), model.getScriptReturnType(), this);
        editor.setScriptDescription("A splitting script");
    }
    
    @Override
    protected boolean showsEditButton() {
        // false, because editing goes through the EDIT column's button instead.
        return false;
    }

    @Override
    public ColumnDefinition[] getColumns() {
        return ScriptColumn.values();
    }


    // -----------------------------------------------------------------------
    // Other methods
    // -----------------------------------------------------------------------

    public void updateSelected() {
        // Edits the selected row's script in place, and the row repaint is fired only if the
        // editor is confirmed. A negative row means no selection, and then nothing happens.
        int row = getTable().getSelectedRow();
        if (row > -1) {
            SplitScript script = getRow(row).getScript();
            if (saveScript(script, false)) {
                getTableModel().fireTableRowsUpdated(row, row);
            }
        }
    }

    private boolean saveScript(ScriptEntry script, boolean empty) {
        // The editor is loaded with the current text first; for a new script, its initial script
        // is also set to the empty string.
        editor.setScript(script.getScriptText());
        if (empty) {
            editor.setInitialScript("");
        }
        // isEditable is passed to showEditor; on a false result the script is left untouched and
        // false is returned.
        if (editor.showEditor(isEditable())) {
            // The comparison must come before setScriptText; otherwise it would compare the new
            // text with itself and never mark the panel dirty.
            if (!script.getScriptText().equals(editor.getScript())) {
                modified();
            }
            script.setScriptText(editor.getScript());
            return true;
        } else {
            return false;
        }
    }

    /**
     * Notify that a script has changed.
     */
    @Override
    public void modified() {
        dirty = true;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void saveScripts() {
        List<SplitScript> scripts = session.getScripts();
        // The list returned by getScripts is cleared and refilled with the row scripts in current
        // table order, so reordered and removed rows take effect here.
        scripts.clear();
        for (ScriptTableModel scriptModel : getRows()) {
            scripts.add(scriptModel.getScript());
        }
    }
    
    @Override
    public void setSelectionEnabled(boolean enabled) {
        // Any running cell edit is stopped before the selected scripts change.
        stopEditing();
        List<ScriptTableModel> models = getRows();
        int[] selectedRows = getSelectedRows();
        for (int row : selectedRows) {
            // Each selected script gets the flag and its row is repainted, which lets
            // ScriptCellRenderer grey out or restore the text.
            models.get(row).getScript().setEnabled(enabled);
            getTableModel().fireTableRowsUpdated(row, row);
        }
        super.setSelectionEnabled(enabled);
    }

    
    // -----------------------------------------------------------------------
    // Overrides in baseclass TablePanel
    // -----------------------------------------------------------------------

    @Override
    protected void updateButtonStates() {
        super.updateButtonStates();
        List<ScriptTableModel> models = getRows();
        boolean anyEnabled = false;
        boolean anyDisabled = false;
        // Enable is offered when any selected script is disabled and Disable when any is enabled,
        // both only if editing is allowed. A mixed selection turns both on, and an empty selection
        // turns both off.
        for (int row : getSelectedRows()) {
            anyEnabled |= models.get(row).getScript().isEnabled();
            anyDisabled |= !models.get(row).getScript().isEnabled();
        }
        getEnableButton().setEnabled(anyDisabled && isEditable());
        getDisableButton().setEnabled(anyEnabled && isEditable());
    }
    
}
