/*
 * Grid column that shows each phase pause's level as an integer and reports ascending as its sort
 * direction. PhasesTableModel marks this column required.
 */
package com.zendeno.frontend.phase.column;

import com.zendeno.agent.gc.records.PhasePause;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.d.b.grid.SortDirection;
import com.zendeno.frontend.probes2.ProbeMessages;

public class PhaseLevelColumn extends PhaseColumn
{

    public PhaseLevelColumn()
    {
        super(ProbeMessages.getString("phase.level.column"));
    }

    @Override
    public Object getValue(PhasePause row)
    {
        return row.getLevel();
    }

    @Override
    public ColumnType getType()
    {
        return ColumnType.INTEGER_NUMBER;
    }

    @Override
    public SortDirection getSortDirection()
    {
        return SortDirection.ASCENDING;
    }

}
