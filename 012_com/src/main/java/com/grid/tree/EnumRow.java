package com.grid.tree;

import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.DefaultExpandableRow;
import com.jidesoft.grid.EditorContext;
import com.jidesoft.validation.ValidationResult;

/**
 * Expandable row backed up with enum value.
 * Each column of the row corresponds to the enum constant with the same ordinal.
 * <p/>
 * Subclasses need to define the method getEnumType(). The enum implements {@link ColumnSpec}
 * to get fine grained control of the columns of table.
 */
public abstract class EnumRow<T extends Enum<T> & ColumnSpec> extends DefaultExpandableRow {

    /**
     * @return true if the children of this row can be moved up and down in the list
     */
    public boolean isReorderable() {
        return true;
    }

    protected abstract Object getCellValue(T column);

    public boolean isDeletable() {
        return true;
    }

    /**
     * Sets the value of the cell in the given column.
     */
    protected void setCellValue(Object o, T column) {
    }

    /**
     * Sets whether each cell is editable for all rows.
     * <p/>
     * By default, it returns false for all columns.
     * <p/>
     * Typically one would override this method instead of isCellEditable( int columnIndex )
     * if the editable depends only on the type of the columns.
     * <p/>
     *
     * @param column the column enum we are asking for.
     * @return true, if all cells in that column are editable.
     */
    protected boolean isEditableColumn(T column) {
        return false;
    }

    /**
     * Column index col maps to the enum constant with that ordinal; see getEnumAt.
     */
    public final boolean isCellEditable(int col) {
        return isEditableColumn(getEnumAt(col));
    }

    public final Object getValueAt(int col) {
        return getCellValue(getEnumAt(col));
    }

    public final void setValueAt(Object o, int col) {
        setCellValue(o, getEnumAt(col));
    }

    @SuppressWarnings({"unchecked"})
    protected T getEnumAt(int col) {
        for (T t : getEnumType().getEnumConstants()) {
            if ((t).ordinal() == col) {
                return t;
            }
        }
        throw new RuntimeException(String.valueOf(col));
    }

    /**
     * The cell class comes from the column's ColumnDefinition type unless getCellClass is
     * overridden.
     */
    public final Class getCellClassAt(int column) {
        return getCellClass(getEnumAt(column));
    }

    protected Class getCellClass(T column) {
        return column.getColumnSpec().getType();
    }

    /**
     * Called by the pane's validator for every edit; an invalid result with a message is shown to
     * the user once.
     */
    public final ValidationResult validateValue(Object oldValue, Object newValue, int column, ExpandableTablePane owner) {
        return checkValue(oldValue, newValue, getEnumAt(column), owner);
    }

    /**
     * Called just before committing, after editing has been stopped
     *
     * @param newValue Object after editing
     * @param oldValue Initial object, same as returned by getValueAt
     * @param column   column being checked
     * @param owner    panel instance where edited
     * @return ValidationResult where setValid(false) will prevent value from being commited
     *         and if getMessage() not null then warning message will pop up
     */
    protected ValidationResult checkValue(Object oldValue, Object newValue, T column, ExpandableTablePane owner) {
        return ValidationResult.OK;
    }

    /**
     * @return an invalid result whose message the pane shows to the user
     */
    protected ValidationResult error(String message) {
        return new ValidationResult(0, false, 1, message);
    }

    @SuppressWarnings({"unchecked"})
    public final EditorContext getEditorContextAt(int col) {
        T c = getEnumAt(col);
        EditorContext editorContext = createEditorContext(c);
        // A per-row context from createEditorContext takes priority; otherwise the column-wide
        // context is used, which may be null.
        return editorContext != null ? editorContext : c.getColumnSpec().getEditorContext();
    }

    protected EditorContext createEditorContext(T column) {
        return null;
    }

    /**
     * A null from createCellStyle wins over the column's style, because the model prefers the
     * row's style.
     */
    public final CellStyle getStyleAt(int col) {
        return createCellStyle(getEnumAt(col));
    }

    protected CellStyle createCellStyle(T column) {
        return null;
    }


    /**
     * @return Enum type defining type-safe list of enum values with associated columns
     */
    protected abstract Class<T> getEnumType();
}
