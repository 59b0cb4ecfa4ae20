/*
 * Duration column titled from the block duration message. Each cell shows the entry's total time,
 * and on refresh the renderer's unit follows the blocking scale in the owning view's statistics
 * settings.
 */
package com.zendeno.frontend.monitor.usage.column;

import com.zendeno.core.data.MonitorUsageEntry;
import com.zendeno.frontend.monitors.MonitorMessages;
import com.zendeno.frontend.monitor.usage.UsageView;
import com.zendeno.view.settings.MonitorStatisticsSettings;
import com.zendeno.display.units.TimeScale;

public class BlockDurationColumn extends DurationColumnBase {
    public BlockDurationColumn(UsageView table) {
        super(MonitorMessages.getMessage("block.duration.column"), table);
    }

    @Override
    public Object getValue(MonitorUsageEntry entry) {
        return entry.getTotalTime();
    }

    @Override
    protected TimeScale selectMetric(MonitorStatisticsSettings settings) {
        return settings.getBlockingScale();
    }
}
