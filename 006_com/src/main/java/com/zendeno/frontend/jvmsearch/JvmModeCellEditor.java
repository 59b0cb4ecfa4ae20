/*
 * Combo-box cell editor for the JVM mode column that offers the modes available for the edited
 * row's JreInstall.
 */
package com.zendeno.frontend.jvmsearch;

import com.welneria.framework.gui.editor.NonEditableComboCellEditor;
import com.jidesoft.grid.TreeTableModel;
import com.zendeno.jvm.ModeDefinition;

import java.awt.Component;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JTable;

public class JvmModeCellEditor extends NonEditableComboCellEditor {

    public JvmModeCellEditor() {
        super(new DefaultComboBoxModel());
    }

    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int col) {
        DefaultComboBoxModel existingModel = (DefaultComboBoxModel) _comboBox.getModel();
        // The row is looked up through the TreeTableModel at the edited index, and its JVM's
        // available modes are appended to the combo model before the superclass builds the editor
        // component.
        JvmRowModel rowModel = (JvmRowModel) ((TreeTableModel) table.getModel()).getRowAt(row);
        List modes = rowModel.getJvm().getAvailableModes();
        for (Object mode : modes) {
            ModeDefinition modeArg = (ModeDefinition) mode;
            existingModel.addElement(modeArg);
        }

        return super.getTableCellEditorComponent(table, value, isSelected, row, col);
    }
}
