/*
 * "Block Duration" column whose cells are each entry's total time, shown with the time renderer
 * from CustomColumn.
 */
package com.zendeno.frontend.monitor.stats.column;

import com.zendeno.core.model.MonitorUsageStatsEntry;

public class BlockDurationColumn extends CustomColumn {

    public BlockDurationColumn() {
        super("Block Duration");
    }

    public Object getBlockDuration(MonitorUsageStatsEntry item) {
        return item.getTotalTime();
    }

    @Override
    public Object getCellValue(Object item) {
        return getBlockDuration((MonitorUsageStatsEntry) item);
    }
}
