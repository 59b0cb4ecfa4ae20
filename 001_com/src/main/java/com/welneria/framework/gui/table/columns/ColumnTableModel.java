package com.welneria.framework.gui.table.columns;

import com.jidesoft.grid.CellStyle;
import com.jidesoft.validation.ValidationResult;

/**
 * One row of a row table: reads, writes and validates its values by column constant.
 *
 * @param <E> the enum of the table's columns
 */
public abstract class ColumnTableModel<E extends Enum<E> & ColumnDefinition> {

    /**
     * @param oldValue the value the cell holds before the edit
     * @param value the new value
     */
    protected abstract ValidationResult validateValue(Object oldValue, Object value, E column, ValidationContext context);

    protected abstract Object getValue(E column);

    protected abstract void setValue(Object value, E column);

    protected abstract Class<E> getColumnClass();

    public E getColumn(int index) {
        return getColumnClass().getEnumConstants()[index];
    }

    public Object getValueAt(int column) {
        return getValue(getColumn(column));
    }

    public void setValueAt(Object value, int column) {
        setValue(value, getColumn(column));
    }

    /**
     * @return the style for the cell of this row in the given column, or null for the table's default
     */
    protected CellStyle getCellStyle(E column) {
        return null;
    }

    public ValidationResult validate(Object value, int column, ValidationContext context) {
        return validateValue(getValueAt(column), value, getColumn(column), context);
    }
}
