package com.zendeno.frontend.monitorusage.column;

import com.zendeno.core.heap.MonitorUsageItem;
import com.zendeno.frontend.monitors.MonitorMessages;
import com.zendeno.frontend.monitor.usage.UsageStatisticsView;
import com.zendeno.model.config.AppConfig;
import com.zendeno.display.units.TimeScale;

/**
 * The column containing wait durations.
 */

public class WaitDurationColumn extends DurationColumn
{
    public WaitDurationColumn(UsageStatisticsView table)
    {
        super(MonitorMessages.getMessage("wait.duration.column"), table);
    }

/*- Public methods ------------------------------------------------------------------------------*/
    /**
     * Get a wait duration for an MonitorUsageItem.
     *
     * @param item Item.
     *
     * @return Wait duration.
     */
    @Override
    public Object getValue(MonitorUsageItem item)
    {
        // Total waiting time; shown in the wait time scale of the app config.
        return item.getWaitDuration();
    }

/*- Protected methods ---------------------------------------------------------------------------*/
    @Override
    protected TimeScale getDurationMetric(AppConfig config)
    {
        // Wait durations use their own time scale, not the block one.
        return config.getWaitTimeScale();
    }
}
