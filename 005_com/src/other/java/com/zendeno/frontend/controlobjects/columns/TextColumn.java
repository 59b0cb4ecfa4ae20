/*
 * Wide string column, 400 by default, showing each probed object's name. It starts in ascending
 * order and has display priority -1, the same as string value columns.
 */
package com.zendeno.frontend.controlobjects.columns;

import com.zendeno.core.heap2.ProbedObject;
import com.zendeno.frontend.d.b.grid.ColumnType;

public class TextColumn extends ObjectColumn
{
    public TextColumn(String displayName)
    {
        super(displayName);
        setAscending(true);
    }

    @Override
    public Object getValue(ProbedObject entry)
    {
        return entry.getName();
    }

    @Override
    public ColumnType getType()
    {
        return ColumnType.STRING;
    }

    @Override
    public int getDefaultWidth()
    {
        return 400;
    }

    @Override
    protected int getDisplayPriority()
    {
        return -1;
    }
}
