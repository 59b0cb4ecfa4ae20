/*
 * Sets the two column roles for timing tables: the primary column shows self time as TIME and the
 * secondary shows invocations as COUNT, with headers taken from localized messages.
 */
package com.zendeno.frontend.timing;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.statistics.ui.StatisticsUnit;

public abstract class TimingColumnsTable extends TimingTableBase {
    public TimingColumnsTable(TimingDisplayModel aDisplayModel) {
        super(aDisplayModel);
    }

    @Override
    protected String getPrimaryColumnName() {
        return FrontendMessages.getMessage("self.time.column");
    }

    @Override
    protected String getSecondaryColumnName() {
        return FrontendMessages.getMessage("invocations.column");
    }

    @Override
    public StatisticsUnit getPrimaryMeasure() {
        return StatisticsUnit.TIME;
    }

    @Override
    public StatisticsUnit getSecondaryMeasure() {
        return StatisticsUnit.COUNT;
    }
}
