/*
 * Integer column showing each phase's level, with ascending as its declared direction.
 * PhasesTableModel adds it as the filterable column.
 */
package com.zendeno.frontend.phases.columns;

import com.zendeno.agent.model.jvm.PauseRecord;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.result.table.SortDirection;
import com.zendeno.frontend.probes2.ProbeMessages;

public class PhaseLevelColumn extends PhaseColumn {

    public PhaseLevelColumn() {
        super(ProbeMessages.getString("phase.level.column"));
    }

    @Override
    public Object getValue(PauseRecord t) {
        return t.getLevel();
    }

    @Override
    public ColumnType getType() {
        return ColumnType.INTEGER_NUMBER;
    }

    @Override
    public SortDirection getFormat() {
        // Despite its name, this getter returns a sort direction, not a number format.
        return SortDirection.ASCENDING;
    }

}
