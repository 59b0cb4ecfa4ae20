/*
 * "Wait Count" integer column whose cells come from each statistics entry's getMaxUsage value.
 */
package com.zendeno.frontend.monitor.stats.column;

import com.zendeno.core.model.MonitorUsageStatsEntry;

public class WaitCountColumn extends IntegerColumn {

    public WaitCountColumn() {
        super("Wait Count");
    }

    public Object getWaitCount(MonitorUsageStatsEntry item) {
        return item.getMaxUsage();
    }

    @Override
    public Object getCellValue(Object item) {
        return getWaitCount((MonitorUsageStatsEntry) item);
    }
}
