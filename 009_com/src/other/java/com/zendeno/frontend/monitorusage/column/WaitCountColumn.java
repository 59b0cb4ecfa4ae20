package com.zendeno.frontend.monitorusage.column;

import com.zendeno.core.heap.MonitorUsageItem;
import com.zendeno.frontend.monitors.MonitorMessages;

/**
 * The column containing wait counts.
 */

public class WaitCountColumn extends IntegerColumn
{
/*- Public methods ------------------------------------------------------------------------------*/
    public WaitCountColumn()
    {
        super(MonitorMessages.getMessage("wait.count.column"));
    }

    /**
     * Get a wait count for an MonitorUsageItem.
     *
     * @param item Item.
     *
     * @return Wait count.
     */
    @Override
    public Object getValue(MonitorUsageItem item)
    {
        // Number of times a thread waited on the monitor for this row.
        return item.getWaitCount();
    }
}
