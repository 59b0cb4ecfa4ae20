/*
 * Column that shows each heap dump set item's index under the Priority header, with the string
 * sort type and a narrow default width of 50.
 */
package com.zendeno.frontend.columns.model;

import com.zendeno.core.snapshot.HeapDumpSetCollection;
import com.zendeno.frontend.table.ColumnSortType;

public class PriorityColumn extends ColumnBase
{
    public PriorityColumn()
    {
        super("Priority");
    }

    @Override
    public Integer getValue(HeapDumpSetCollection.Item e)
    {
        return e.getIndex();
    }

    @Override
    public ColumnSortType getType()
    {
        return ColumnSortType.STRING;
    }

    @Override
    public int getDefaultWidth()
    {
        return 50;
    }
}
