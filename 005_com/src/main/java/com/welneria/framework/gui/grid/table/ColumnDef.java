/*
 * Supplies a column's ColumnConfig and its index, used as the table column position.
 */
package com.welneria.framework.gui.grid.table;

public abstract interface ColumnDef
{
    public abstract ColumnConfig getConfig();

    public abstract int ordinal();
}
