/*
 * Edits boolean table cells with one shared check box: the superclass builds it once, and each
 * edit only loads the cell value into it and returns it.
 */
package app.filter;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JTable;

/**
 * Cell editor for boolean values in the property editor.
 */
class CheckBoxCellEditor extends DefaultCellEditor
{
    public CheckBoxCellEditor()
    {
        super(new JCheckBox());
    }

    public Component getTableCellEditorComponent(JTable table, Object value,
                                                 boolean isSelected, int row,
                                                 int column)
    {
        // The check-box delegate selects the box for Boolean true or the string "true". Table
        // selection, row and column are ignored.
        delegate.setValue(value);
        return editorComponent;
    }
}
