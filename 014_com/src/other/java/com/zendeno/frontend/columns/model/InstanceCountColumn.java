/*
 * Column that shows the instance count from each item's data, sorts it as an integer number and is
 * 120 wide by default.
 */
package com.zendeno.frontend.columns.model;

import com.zendeno.core.snapshot.HeapDumpSetCollection;
import com.zendeno.frontend.table.ColumnSortType;

public class InstanceCountColumn extends ColumnBase
{
    public InstanceCountColumn()
    {
        super("Instance Count");
    }

    @Override
    public Object getValue(HeapDumpSetCollection.Item e)
    {
        // A null data object here would throw when the count is read.
        return e.getData().getCount();
    }

    @Override
    protected ColumnSortType getType()
    {
        return ColumnSortType.INTEGER_NUMBER;
    }

    @Override
    protected int getDefaultWidth()
    {
        return 120;
    }
}
