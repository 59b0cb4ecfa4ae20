/*
 * Tree table model whose column count, names and classes come from the owner's ColumnSpec array,
 * which is read once at construction. Cell styles come from the row whenever one exists, and the
 * frozen flag makes a column editable.
 */
package com.grid.tree;

import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.StyleModel;
import com.jidesoft.grid.TreeTableModel;

/**
 * Tree table model whose columns are described by {@link ColumnSpec} values.
 */
public class ExpandableTableModel extends TreeTableModel implements StyleModel {

    private ExpandableTablePane owner;
    private ColumnSpec[] columns;

    protected ExpandableTableModel(ExpandableTablePane owner) {
        this.owner = owner;
        columns = owner.getColumnSpecs();
    }

    public int getColumnCount() {
        return columns.length;
    }

    /**
     * Only column 0 can be the tree column, and only when the owner enables it.
     */
    public int getColumnType(int i) {
        // 1 marks the tree column, 0 a normal column
        if (owner.isExpandableColumnEnabled())
            return i == 0 ? 1 : 0;
        else
            return 0;
    }

    public String getColumnName(int col) {
        return getColumnDefinition(col).getName();
    }

    public Class<?> getColumnClass(int col) {
        return getColumnDefinition(col).getType();
    }

    protected ColumnDefinition getColumnDefinition(int col) {
        return columns[col].getColumnSpec();
    }

    public CellStyle getCellStyleAt(int row, int column) {
        ColumnDefinition columnSpec = columns[column].getColumnSpec();
        CellStyle style = columnSpec.getStyle();

        // When a row is found, its style replaces the column style, even if the row returns null.
        // Every row must be an EnumRow, or the cast fails.
        EnumRow row1 = (EnumRow) getRowAt(row);
        if (row1 != null) {
            style = row1.getStyleAt(column);
        }
        return style;
    }


    public boolean isCellEditable(final int row, final int column) {
        // True when the column is marked frozen; otherwise the superclass decides.
        return columns[column].getColumnSpec().isFrozen() || super.isCellEditable(row, column);
    }

    public boolean isCellStyleOn() {
        return true;
    }

}
