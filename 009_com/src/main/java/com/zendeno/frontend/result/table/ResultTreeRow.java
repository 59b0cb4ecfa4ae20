package com.zendeno.frontend.result.table;

import com.jidesoft.grid.DefaultExpandableRow;
import com.jidesoft.grid.RootExpandableRow;
import com.zendeno.frontend.core.result.detail.CellValue;

/**
 * Abstract definition of a table row for a tree table model.
 *
 * @param <T> type of the encapsulated data
 */
public abstract class ResultTreeRow<T> extends DefaultExpandableRow implements Cloneable {

    /**
     * The model that supplies this row's columns and cell values, and the object those values are
     * read from.
     */
    private ResultTableModel<T> table;
    private T value;

    /**
     * Create a new row for the specified value
     *
     * @param value the underlying object to encapsulate
     * @param table the model this row belongs to
     */
    public ResultTreeRow(T value, ResultTableModel<T> table) {
        this.value = value;
        this.table = table;
    }

    /**
     * Plain equals() by default. Subclasses can override it to define identity differently.
     */
    public boolean isSameRow(ResultTreeRow other) {
        return equals(other);
    }

    public T getValue() {
        return value;
    }

    /**
     * Return the table model that contains this row
     *
     * @return the table model that contains this row
     */
    public ResultTableModel getTable() {
        return table;
    }

    /**
     * Return the value of the specified column. Uses the column accessible through {@link ResultTableModel#getColumn2(int)}.
     *
     * {@inheritDoc}
     */
    @Override
    public final Object getValueAt(int column) {
        // A non-null value from getColumnValue wins. Otherwise the model computes the cell, using
        // the row's index among its siblings as the row number. That index is compared with the
        // model's selectedRow, which decides the quick-search highlight.
        Object val = getColumnValue(table.getColumn2(column));
        if (val == null) {
            int rowNo = getParent().getChildIndex(this);
            val = table.getCellValue(rowNo, column, getValue());
        }
        return val;
    }

    /**
     * If there is an exceptional value to return, overwrite this and return the value for the column.
     * Otherwise, the common {@link ResultTableModel#getCellValue(int, int, Object)} mechanics apply.
     *
     * @param col a column definition
     * @return null to let the table model do it's work.
     */
    protected Object getColumnValue(Column col) {
        return null;
    }

    /**
     * Return the root table model. If this row is at the top level, its own table model is returned.
     *
     * @return the root table model
     */
    protected ResultTableModel findRootTable() {
        ResultTreeRow cursor = this;
        // Climbs until the parent is the root. This assumes every ancestor below the root is a
        // ResultTreeRow.
        while (!(cursor.getParent() instanceof RootExpandableRow)) {
            cursor = (ResultTreeRow)cursor.getParent();
        }
        return cursor.getTable();
    }

    /**
     * Return a description of the object represented by this node.
     *
     * @return a textual description of this node
     */
    public CellValue getSummary() {
        return table.getRowDetail(getValue());
    }

    /**
     * Return a String explaining the values to this node.
     *
     * @return null to suppress a tool tip, an actual String to show more
     */
    public String getTooltip() {
        return null;
    }

    public ResultTreeRow copyWithoutChildren() {
        try {
            ResultTreeRow copied = (ResultTreeRow)clone();
            // clone() is shallow and would share the children list, so the copy drops its
            // children.
            copied.setChildren(null);
            return copied;
        } catch (CloneNotSupportedException cnse) {
            // Wrapped unchecked because the class implements Cloneable, so the exception is not
            // expected.
            throw new RuntimeException(cnse);
        }
    }

    public void refreshChildren() {
        if (hasChildren()) {
            boolean invoked = false;
            for (Object child: getChildren()) {
                if (child instanceof ResultTreeRow) {
                    ResultTreeRow rtr = (ResultTreeRow)child;
                    // Only the first ResultTreeRow child has its model's columns reloaded. Then
                    // the recursion continues down that child's own first-child chain, because
                    // sibling rows are assumed to share one model.
                    if (!invoked) { // only the first child row is processed
                        rtr.table.reloadColumns();
                        invoked = true;
                        rtr.refreshChildren();
                    }
                }
            }
        }
    }
}
