/*
 * Combo box editor for the JVM mode column whose choices come from the edited row's configuration.
 */
package com.zendeno.frontend.jvmsearch;

import com.jidesoft.grid.TreeTableModel;
import com.zendeno.model.jvm.JvmMode;
import com.zendeno.settings.JvmConfiguration;
import com.sylanex.base.widgets.editors.ComboBoxCellEditor;

import java.awt.Component;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JTable;

public class JvmModeCellEditor extends ComboBoxCellEditor {

    public JvmModeCellEditor() {
        super(new DefaultComboBoxModel<>());
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        DefaultComboBoxModel model = (DefaultComboBoxModel)_comboBox.getModel();
        // The table's model must be a TreeTableModel with JvmTableModel rows; the row's available
        // modes are appended, then the superclass sets the current value.
        JvmTableModel jvmTableModel = (JvmTableModel)((TreeTableModel)table.getModel()).getRowAt(row);
        JvmConfiguration jvm = jvmTableModel.getJvm();
        for (JvmMode mode : jvm.getAvailableModes()) {
            model.addElement(mode);
        }
        return super.getTableCellEditorComponent(table, value, isSelected, row, column);
    }
}
