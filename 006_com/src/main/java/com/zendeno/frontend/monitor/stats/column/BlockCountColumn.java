/*
 * "Block Count" integer column whose cells are the usage count of each monitor statistics entry.
 */
package com.zendeno.frontend.monitor.stats.column;

import com.zendeno.core.model.MonitorUsageStatsEntry;

public class BlockCountColumn extends IntegerColumn {

    public BlockCountColumn() {
        super("Block Count");
    }

    public Object getBlockCount(MonitorUsageStatsEntry item) {
        return item.getUsageCount();
    }

    @Override
    public Object getCellValue(Object item) {
        return getBlockCount((MonitorUsageStatsEntry) item);
    }
}
