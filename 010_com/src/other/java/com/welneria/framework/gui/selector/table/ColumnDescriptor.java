/*
 * Pairs a column's ordinal with the ColumnSpec that configures it.
 */
package com.welneria.framework.gui.selector.table;

public interface ColumnDescriptor {
    int ordinal();
    ColumnSpec getSpec();
}
