package com.zendeno.frontend.monitorusage.column;

import com.zendeno.core.heap.MonitorUsageItem;
import com.zendeno.frontend.monitors.MonitorMessages;
import com.zendeno.frontend.monitor.usage.UsageStatisticsView;
import com.zendeno.model.config.AppConfig;
import com.zendeno.display.units.TimeScale;

/**
 * The column containing block durations.
 */

public class BlockDurationColumn extends DurationColumn
{
    public BlockDurationColumn(UsageStatisticsView table)
    {
        super(MonitorMessages.getMessage("block.duration.column"), table);
    }

/*- Public methods ------------------------------------------------------------------------------*/
    /**
     * Get a block duration for an MonitorUsageItem.
     *
     * @param item Item.
     *
     * @return Block duration.
     */
    @Override
    public Object getValue(MonitorUsageItem item)
    {
        // Total blocked time; shown in the block time scale of the app config.
        return item.getBlockDuration();
    }

/*- Protected methods ---------------------------------------------------------------------------*/
    @Override
    protected TimeScale getDurationMetric(AppConfig config)
    {
        // Block durations follow their own time scale, separate from wait durations.
        return config.getBlockTimeScale();
    }
}
