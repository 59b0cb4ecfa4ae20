/*
 * Supplies one spanning row: the column that spans and each column's value.
 */
package com.zendeno.frontend.history.table;

public interface RowSource {
    int getSpanColumn();

    Object getValueAtColumn(int column);
}
