/*
 * A table cell editor for entering a package or class name: a text field plus a trailing chooser
 * button. When the editor is configured, configure looks up the FilterSettingsDialog through the
 * ConfigTable. The button asks that dialog's class chooser for a single selection, converts the
 * chosen class name to dotted form, writes it into the text field and commits the edit.
 */
package com.zendeno.frontend.filters.table;

import com.welneria.framework.gui.editor.TextFieldCellEditor;
import com.welneria.framework.gui.grid.table.ConfigTable;
import com.jidesoft.grid.EditorContext;
import com.zendeno.frontend.settings.filters.FilterSettingsDialog;
import com.zendeno.frontend.settings.filters.chooser.SelectionMode;

import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTable;

public class PackageOrClassChooserAction extends TextFieldCellEditor {

    /**
     * A shared JIDE EditorContext with the name packageOrClass, available to code that needs to
     * refer to this kind of editor.
     */
    public static final EditorContext editorContext = new EditorContext("packageOrClass");

    // ---------------------------------------------------------------------------
    // Fields
    // ---------------------------------------------------------------------------

    private FilterSettingsDialog filterSettings;

    // ---------------------------------------------------------------------------
    // TextFieldCellEditor
    // ---------------------------------------------------------------------------

    @Override
    protected void configure(JTable table) {
        super.configure(table);
        // The table must be a ConfigTable whose editor panel's settings tab is a
        // FilterSettingsDialog, or these casts throw ClassCastException. The button handler reads
        // this field, so configure has to run before the button can be used.
        filterSettings = (FilterSettingsDialog)((ConfigTable)table).getEditorPanel().getSettingsTab();
    }

    @Override
    protected void addLeadingComponents(List<JComponent> list) {
        // nothing to add
    }

    @Override
    protected void addTrailingComponents(List<JComponent> result) {
        // If the chooser returns no class, the text and the edit state stay as they were.
        // Otherwise the text is replaced and the edit is committed right away.
        result.add(createButton(e -> {
            String className = selectedClassName();
            if (className != null) {
                _textField.setText(className);
                commitEdit();
            }
        }, "Choose class or package from class path", chooseIcon));
    }

    private String selectedClassName() {
        // The chooser runs in single-selection mode. A null or empty result gives null, and only
        // the first node is used; for example, a descriptor name java/lang/String becomes
        // java.lang.String.
        List<ClassChooserNode> selection = filterSettings.getClassChooser().choose(SelectionMode.SINGLE);
        if (selection != null && selection.size() > 0) {
            ClassChooserNode classNode = selection.get(0);
            return classNode.getClassDescriptor().getName().replace('/', '.');
        }
        return null;
    }
}
