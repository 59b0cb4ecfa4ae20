/*
 * Fixed column, 80 wide, showing each probed object's id. ControlObjectsView looks this column up
 * by its class to select rows by id.
 */
package com.zendeno.frontend.controlobjects.columns;

import com.zendeno.core.heap2.ProbedObject;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.probes2.ProbeMessages;

public class IdColumn extends ObjectColumn
{
    public IdColumn()
    {
        super(ProbeMessages.getString("id.column"));
    }

    @Override
    public Object getValue(ProbedObject entry)
    {
        return entry.getId();
    }

    @Override
    public ColumnType getType()
    {
        return ColumnType.ID;
    }

    @Override
    public int getDefaultWidth()
    {
        return 80;
    }

    @Override
    public int getSortOrder()
    {
        return 2;
    }

    @Override
    public boolean isFixed()
    {
        return true;
    }
}
