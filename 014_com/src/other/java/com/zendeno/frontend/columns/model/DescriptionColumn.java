/*
 * Column that shows each heap dump set item's identifier as text, sorts it as strings, has a wide
 * default width of 400 and returns a row height factor of -1.
 */
package com.zendeno.frontend.columns.model;

import com.zendeno.core.snapshot.HeapDumpSetCollection;
import com.zendeno.frontend.table.ColumnSortType;

public class DescriptionColumn extends ColumnBase
{
    public DescriptionColumn()
    {
        super("Description");
    }

    @Override
    public String getValue(HeapDumpSetCollection.Item e)
    {
        return e.getIdentifier();
    }

    @Override
    public ColumnSortType getType()
    {
        return ColumnSortType.STRING;
    }

    @Override
    public int getDefaultWidth()
    {
        return 400;
    }

    @Override
    protected int getRowHeightFactor()
    {
        return -1;
    }
}
