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
     * @return by default every value is accepted
     */
    protected ValidationResult validateValue(Object oldValue, Object value, E column, ValidationContext context) {
        return ValidationResult.OK;
    }

    protected abstract Object getValue(E column);

    /**
     * Stores an edited value; rows whose editable cells only act (a button cell) keep the default,
     * which stores nothing.
     */
    protected void setValue(Object value, E column) {
    }

    /**
     * @return the plain text of the cell, for copying and searching; by default the value's string form
     */
    protected String labelFor(E column) {
        Object value = getValue(column);
        return value == null ? "" : value.toString();
    }

    /**
     * @return false to show the cell disabled (greyed, its button inactive)
     */
    protected boolean isEnabledFor(E column) {
        return true;
    }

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
