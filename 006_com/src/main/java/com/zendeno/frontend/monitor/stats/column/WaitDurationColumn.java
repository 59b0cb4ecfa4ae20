/*
 * "Wait Duration" column whose cells are each entry's getMaxTime value, shown with the time
 * renderer.
 */
package com.zendeno.frontend.monitor.stats.column;

import com.zendeno.core.model.MonitorUsageStatsEntry;

public class WaitDurationColumn extends CustomColumn {

    public WaitDurationColumn() {
        super("Wait Duration");
    }

    public Object getWaitDuration(MonitorUsageStatsEntry item) {
        return item.getMaxTime();
    }

    @Override
    public Object getCellValue(Object item) {
        return getWaitDuration((MonitorUsageStatsEntry) item);
    }
}
