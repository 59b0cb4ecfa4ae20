// Stand-in for the commercial JIDE class of this name (com.jidesoft.grid), written only with the members this project calls.
package com.jidesoft.grid;

import com.jidesoft.combobox.ListComboBox;
import java.awt.Component;
import javax.swing.AbstractCellEditor;
import javax.swing.ComboBoxModel;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/** Edits a cell by choosing from a {@link ListComboBox} of the model's items. */
public class ListComboBoxCellEditor extends AbstractCellEditor implements TableCellEditor {
    protected ListComboBox _comboBox;

    public ListComboBoxCellEditor(ComboBoxModel model) {
        this(model, Object.class);
    }

    public ListComboBoxCellEditor(ComboBoxModel model, Class<?> type) {
        _comboBox = createListComboBox(model, type);
        _comboBox.addActionListener(e -> stopCellEditing());
    }

    protected ListComboBox createListComboBox(ComboBoxModel model, Class type) {
        return new ListComboBox(model, type);
    }

    @Override
    public Object getCellEditorValue() {
        return _comboBox.getSelectedItem();
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        _comboBox.setSelectedItem(value, false);
        return _comboBox;
    }
}
