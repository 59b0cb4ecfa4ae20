/*
 * Text column showing each PauseRecord's name with a default width of 400. It uses the same row
 * factor of -1 as the flag name and value columns.
 */
package com.zendeno.frontend.phases.columns;

import com.zendeno.agent.model.jvm.PauseRecord;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.probes2.ProbeMessages;

public class PhaseNameColumn extends PhaseColumn {

    public PhaseNameColumn() {
        super(ProbeMessages.getString("phase.name.column"));
    }

    @Override
    public Object getValue(PauseRecord t) {
        return t.getName();
    }

    @Override
    public ColumnType getType() {
        return ColumnType.STRING;
    }

    @Override
    protected int getDefaultWidth() {
        return 400;
    }

    @Override
    protected int getRowFactor() {
        return -1;
    }

}
