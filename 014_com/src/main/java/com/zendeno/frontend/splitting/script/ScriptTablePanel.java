package com.zendeno.frontend.splitting.script;

import com.welneria.framework.gui.list.table.EditableTablePanel;
import com.welneria.framework.gui.list.table.TableColumnDescriptor;
import com.zendeno.frontend.probes.ProbeTablePanel;
import com.zendeno.frontend.script.dialog.ScriptEditDialogLauncher;
import com.zendeno.classpath.MethodDescriptor2;
import com.zendeno.settings.classpath.Script;
import com.zendeno.classpath.ScriptEntry;
import com.zendeno.classpath.ScriptListEntry;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * The panel containing the script table for splitting the call tree.
 */
public class ScriptTablePanel extends EditableTablePanel<ScriptTableModel> {

    /**
     * Set by loadScripts. addScript and commitScripts need it, so loadScripts must run before the
     * menu or OK is used.
     */
    private ScriptListEntry scriptContainer;
    private ProbeTablePanel settings;
    private ScriptEditDialogLauncher editor;
    /**
     * Set through modified(); cleared only in loadScripts.
     */
    private boolean modified;

    /**
     * Constructor for the script table panel.
     *
     * @param component the component  on which the popup dialog is based
     * @param settings  the ProbeTablePanel with the profiling probe context in which to perform the multiselection table
     */
    public ScriptTablePanel(Component component, ProbeTablePanel settings) {
        super(component);
        // Assigned before setupPanel(), since initialize() reads it to build the editor.
        this.settings = settings;
        setupPanel();
    }

    /**
     * Loads copies of the scripts in the specified container into the table.
     *
     * @param scriptsContainer the scripts are contained in the block list entry
     * @param md               the method descriptor where these scripts will operate
     */
    public void loadScripts(ScriptListEntry scriptsContainer, MethodDescriptor2 md) {
        scriptContainer = scriptsContainer;
        editor.setMethodDescriptor(md);
        editor.setStatic(false);
        List<ScriptEntry> scripts = scriptContainer.getScripts();
        List<ScriptTableModel> models = new ArrayList<>(scripts.size());
        // Table rows hold copies, so edits, enable toggles and deletions reach the container only
        // when commitScripts runs.
        for (ScriptEntry script : scripts) {
            models.add(new ScriptTableModel(script.copy()));
        }
        setEntries(models);
        // Reset last, so a freshly loaded table reports no changes.
        modified = false;
    }

    /**
     * @return true if the script table panel is editable
     */
    @Override
    public boolean isEditable() {
        return settings.isEditable();
    }

    /**
     * Creates the popup menu for the multiselection table panel.
     *
     * @param popupMenu the popup menu
     */
    @Override
    protected void populatePopupMenu(JPopupMenu popupMenu) {
        super.populatePopupMenu(popupMenu);

        // Empty text creates a blank script. The items below prefill the editor with templates:
        // some are a bare expression, others statement blocks with an explicit return, and their
        // comments treat a null result as "do not split".
        popupMenu.add(createMenuItem("Empty Script", ""));
        popupMenu.addSeparator();

        popupMenu.add(createMenuItem("Split By Request URI",
                                     "servletRequest.getRequestURI()"));

        popupMenu.add(createMenuItem("Split By Path Segments Of The Request URI",
                                     "// return the first three path segments of the request URI and use a placeholder for numeric segments\n"
                                     + "return HttpUtil.getPathSegments(servletRequest.getRequestURI(), 1, 3, true);\n"));

        popupMenu.add(createMenuItem("Split By Request Parameter",
                                     "// This assumes that a query parameter named \"action\" is used\n"
                                     + "return servletRequest.getParameter(\"action\");\n"));

        popupMenu.add(createMenuItem("Split By Request Path and Parameter",
                                     "// This assumes that a query parameter named \"action\" is used\n"
                                     + "String action = servletRequest.getParameter(\"action\");\n"
                                     + "String uri = servletRequest.getRequestURI();\n"
                                     + "if (action != null) {\n"
                                     + "    return uri + \"?action=\" + action;\n"
                                     + "} else {\n"
                                     + "    return uri;\n"
                                     + "}\n"));

        popupMenu.add(createMenuItem("Split By HTTP Method", "servletRequest.getMethod()"));

        popupMenu.add(createMenuItem("Split By Servlet Path", "servletRequest.getServletPath()"));

        popupMenu.add(createMenuItem("Split By Context Path", "servletRequest.getContextPath()"));

        popupMenu.add(createMenuItem("Split By Session Value",
                                     "import javax.servlet.http.HttpSession;\n\n"
                                     + "// This is just an example that shows how to work with the session\n"
                                     + "// in this context. It will most likely not work directly in your case.\n"
                                     + "HttpSession session = servletRequest.getSession(false);\n"
                                     + "if (session != null) {\n"
                                     + "    Object user = session.getAttribute(\"user\");\n"
                                     + "    if (user != null) {\n"
                                     + "        return user.toString();\n"
                                     + "    } else {\n"
                                     + "        return \"Unauthenticated\";\n"
                                     + "    }\n"
                                     + "} else {\n"
                                     + "    return null; // Do not split\n"
                                     + "}"));

        popupMenu.add(createMenuItem("Split By IP Address",
                                     "servletRequest.getRemoteAddr()"));

        popupMenu.add(createMenuItem("Split By IP Address Behind Reverse Proxy",
                                     "String forwardedFor = servletRequest.getHeader(\"X-Forwarded-For\");\n"
                                     + "if (forwardedFor != null) {\n"
                                     + "    int lastCommaIndex = forwardedFor.lastIndexOf(',');\n"
                                     + "    if (lastCommaIndex > - 1) {\n"
                                     + "        // multiple proxies, take last one\n"
                                     + "        return forwardedFor.substring(lastCommaIndex + 1);\n"
                                     + "    } else {\n"
                                     + "        // Only one proxy\n"
                                     + "        return forwardedFor;\n"
                                     + "    }\n"
                                     + "} else {\n"
                                     + "    // Do not split\n"
                                     + "    return null;\n"
                                     + "}"));
    }

    /**
     * Creates a menu item.
     *
     * @param text   the menu item display name
     * @param script the script associated with the menu item
     * @return the menu item
     */
    private JMenuItem createMenuItem(String text, final String script) {
        JMenuItem newItemEntry = new JMenuItem(text);
        // Each item captures its own template text and hands it to addScript.
        newItemEntry.addActionListener(e -> addScript(script));
        return newItemEntry;
    }

    /**
     * Adds a script to the script table panel.
     *
     * @param script the script to add
     */
    private void addScript(String script) {
        // The new entry reaches the table only if the edit dialog is confirmed; otherwise it is
        // dropped.
        ScriptEntry scriptEntry = scriptContainer.createScript();
        scriptEntry.setText(script);
        if (applyScript(scriptEntry, true)) {
            addEntry(new ScriptTableModel(scriptEntry));
            // Marks the table modified even if the template text was accepted unchanged.
            modified();
        }
    }

    /**
     * @return true if the script table panel supports multiselection
     */
    @Override
    protected boolean supportsMultiSelection() {
        return true;
    }

    /**
     * @return true if the script table panel allows insertion of scripts
     */
    @Override
    protected boolean allowsInsert() {
        return true;
    }

    /**
     * Initialization.
     */
    @Override
    protected void initialize() {
        super.initialize();
        editor = new ScriptEditDialogLauncher(settings.getProbeSet(), settings.getProbeSettings(),
                                              settings.getProbeContext(), this);
        editor.setDescription("A splitting script");
    }

    /**
     * @return false, because in the script table panel duplicate scripts are not allowed
     */
    @Override
    protected boolean allowsDuplicate() {
        return false;
    }

    /**
     * Returns the columns of the table.
     *
     * @return the entire list of columns of the table
     */
    @Override
    public TableColumnDescriptor[] getColumns() {
        return ScriptColumn.values();
    }

    /**
     * Edits the selected script in the table.
     */
    public void editSelected() {
        // getSelectedRow() gives -1 when nothing is selected, which the next check skips. With
        // several rows selected, only the first is edited.
        int row = getTable().getSelectedRow();
        if (row > -1) {
            ScriptEntry script = getEntry(row).getScript();
            if (applyScript(script, false)) {
                // Repaints the row even if the text is unchanged, because applyScript returns true
                // on any confirmation.
                getTableModel().fireTableRowsUpdated(row, row);
            }
        }
    }

    /**
     * Applies the script by passing it to a dialog. If the dialog is modified, mark the script as modified.
     * If the dialog is made editable and OK or apply is pressed, take the contents of the dialog, which has become
     * the editor's script, and apply it back to the script.
     *
     * @param script The script to apply.
     * @param isNew  A flag for a new script.
     * @return a flag indicating if the script was edited
     */
    private boolean applyScript(Script script, boolean isNew) {
        editor.setScriptText(script.getText());
        if (isNew) {
            // For new scripts the original text is empty, whatever template text is shown.
            editor.setOriginalText("");
        }
        if (editor.showDialogAndCheck(isEditable())) {
            // Compares before writing back. The text is then written on every confirmed dialog,
            // changed or not.
            if (!script.getText().equals(editor.getScriptText())) {
                modified();
            }
            script.setText(editor.getScriptText());
            // True means confirmed, not changed; callers add or repaint the row on any
            // confirmation.
            return true;
        } else {
            // Not confirmed: the script keeps its old text.
            return false;
        }
    }

    /**
     * Marks the script table panel as modified.
     */
    @Override
    public void modified() {
        modified = true;
    }

    /**
     * @return true if the script table panel list of scripts has been modified
     */
    public boolean isModified() {
        return modified;
    }

    /**
     * Commits the scripts of the table panel to the script container.
     */
    public void commitScripts() {
        List<ScriptEntry> scripts = scriptContainer.getScripts();
        // Clears, then refills in table order. Deleted rows vanish from the container, and the row
        // order becomes the stored order. The stored entries are the table's copies, not the
        // originals.
        scripts.clear();
        for (ScriptTableModel model : getEntries()) {
            scripts.add(model.getScript());
        }
    }

    /**
     * Enables or disables the selected scripts in the table panel.
     *
     * @param enabled the enabled flag
     */
    @Override
    public void setAllEnabled(boolean enabled) {
        // Ends any active cell edit first, so no cell editor stays active while the rows change.
        stopEditing();
        List<ScriptTableModel> models = getEntries();
        // Only selected rows change, and each repaints its own row before the superclass runs.
        for (int row : getSelectedRows()) {
            models.get(row).getScript().setEnabled(enabled);
            getTableModel().fireTableRowsUpdated(row, row);
        }
        super.setAllEnabled(enabled);
    }

    /**
     * Updates the buttons at the bottom of the table
     */
    @Override
    protected void updateButtons() {
        super.updateButtons();
        List<ScriptTableModel> models = getEntries();
        boolean anyEnabled = false;
        boolean anyDisabled = false;
        // With no selection both flags stay false, so both buttons end up disabled.
        for (int row : getSelectedRows()) {
            anyEnabled |= models.get(row).getScript().isEnabled();
            anyDisabled |= !models.get(row).getScript().isEnabled();
        }
        // Set after super.updateButtons(), so these states win. Enable needs a selected disabled
        // script and Disable a selected enabled one; both stay off when the settings are
        // read-only.
        getEnableButton().setEnabled(anyDisabled && isEditable());
        getDisableButton().setEnabled(anyEnabled && isEditable());
    }
}
