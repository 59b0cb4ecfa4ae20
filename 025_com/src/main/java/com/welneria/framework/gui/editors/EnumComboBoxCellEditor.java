package com.welneria.framework.gui.editors;

import com.jidesoft.combobox.ExComboBox;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * Table cell editor that picks one constant of an enum from a combo box. Subclasses can change the
 * combo box in createExComboBox, for example to give it a renderer.
 */
public class EnumComboBoxCellEditor extends AbstractCellEditor implements TableCellEditor {
    private final ExComboBox comboBox;

    public EnumComboBoxCellEditor(Class<? extends Enum<?>> enumType) {
        comboBox = createExComboBox(new DefaultComboBoxModel<Object>(enumType.getEnumConstants()), enumType);
        // Picking an entry ends the edit, so the value is stored at once.
        comboBox.addActionListener(e -> stopCellEditing());
    }

    public ExComboBox createExComboBox(ComboBoxModel comboBoxModel, Class<?> type) {
        return new ExComboBox(comboBoxModel);
    }

    @Override
    public Object getCellEditorValue() {
        return comboBox.getSelectedItem();
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        comboBox.setSelectedItem(value);
        return comboBox;
    }
}
