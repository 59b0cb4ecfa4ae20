/*
 * Grid column that shows each phase pause's name as a string, with a default width of 400 and a
 * maximum-width value of -1.
 */
package com.zendeno.frontend.phase.column;

import com.zendeno.agent.gc.records.PhasePause;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.probes2.ProbeMessages;

public class PhaseNameColumn extends PhaseColumn
{

    public PhaseNameColumn()
    {
        super(ProbeMessages.getString("phase.name.column"));
    }

    @Override
    public Object getValue(PhasePause row)
    {
        return row.getName();
    }

    @Override
    public ColumnType getType()
    {
        return ColumnType.STRING;
    }

    @Override
    protected int getDefaultWidth()
    {
        return 400;
    }

    @Override
    public int getMaxWidth()
    {
        return -1;
    }
}
