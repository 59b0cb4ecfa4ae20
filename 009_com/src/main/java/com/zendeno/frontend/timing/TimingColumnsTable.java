package com.zendeno.frontend.timing;

import com.zendeno.frontend.Messages;
import com.zendeno.frontend.statistics.MeasureKind;

/**
 * Timing table whose primary column shows self time and whose secondary column shows invocation
 * counts.
 */
public abstract class TimingColumnsTable extends TimingTableBase {
    public TimingColumnsTable(TimingDisplayModel aDisplayModel) {
        super(aDisplayModel);
    }

    @Override
    protected String getPrimaryColumnName() {
        return Messages.getString("self.time.column");
    }

    @Override
    protected String getSecondaryColumnName() {
        return Messages.getString("invocations.column");
    }

    @Override
    public MeasureKind getPrimaryMeasure() {
        return MeasureKind.TIME;
    }

    @Override
    public MeasureKind getSecondaryMeasure() {
        return MeasureKind.COUNT;
    }
}
