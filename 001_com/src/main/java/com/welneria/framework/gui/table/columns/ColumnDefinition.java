package com.welneria.framework.gui.table.columns;

/**
 * A column of a row table, usually a constant of an enum; its ordinal is the column index.
 */
public interface ColumnDefinition {
    ColumnInfo getColumnInfo();
}
