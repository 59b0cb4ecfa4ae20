package com.zendeno.frontend.monitorusage.column;

import com.zendeno.core.heap.MonitorUsageItem;
import com.zendeno.frontend.d.b.grid.ColumnType;

/**
 * The column containing strings.
 */

public class StringColumn extends MonitorColumn
{
/*- Public methods ------------------------------------------------------------------------------*/
    public StringColumn(String name)
    {
        super(name);
    }

    /**
     * Get a string for an MonitorUsageItem.
     *
     * @param item Item.
     *
     * @return String value.
     */
    @Override
    public Object getValue(MonitorUsageItem item)
    {
        // The row's display name, whose meaning depends on the grouping.
        return item.getName();
    }

    /**
     * String column type.
     *
     * @return Type.
     */
    @Override
    public ColumnType getType()
    {
        return ColumnType.STRING;
    }

    @Override
    protected int getRowFactor()
    {
        // Returns -1, unlike the numeric columns.
        return -1;
    }
}
