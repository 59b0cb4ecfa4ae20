// Stand-in for the commercial JIDE class of this name (com.jidesoft.grid), written only with the members this project calls.
package com.jidesoft.grid;

import java.awt.Component;
import javax.swing.AbstractCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellEditor;

/** Edits a boolean cell with a check box; a click toggles it and ends editing. */
public class BooleanCheckBoxCellEditor extends AbstractCellEditor implements TableCellEditor {
    protected JCheckBox _checkBox;

    public BooleanCheckBoxCellEditor() {
        _checkBox = new JCheckBox();
        configureCheckBox();
        _checkBox.addActionListener(e -> stopCellEditing());
    }

    protected void configureCheckBox() {
        _checkBox.setHorizontalAlignment(SwingConstants.CENTER);
        _checkBox.setOpaque(true);
        _checkBox.setBorderPainted(false);
    }

    @Override
    public Object getCellEditorValue() {
        return _checkBox.isSelected();
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        _checkBox.setSelected(Boolean.TRUE.equals(value));
        _checkBox.setBackground(table.getSelectionBackground());
        return _checkBox;
    }
}
