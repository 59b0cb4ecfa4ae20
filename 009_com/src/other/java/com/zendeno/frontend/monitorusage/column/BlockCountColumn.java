package com.zendeno.frontend.monitorusage.column;

import com.zendeno.core.heap.MonitorUsageItem;
import com.zendeno.frontend.monitors.MonitorMessages;

/**
 * The column containing block counts.
 */

public class BlockCountColumn extends IntegerColumn
{
/*- Public methods ------------------------------------------------------------------------------*/
    public BlockCountColumn()
    {
        super(MonitorMessages.getMessage("block.count.column"));
    }

    /**
     * Get a block count for an MonitorUsageItem.
     *
     * @param item Item.
     *
     * @return Block count.
     */
    @Override
    public Object getValue(MonitorUsageItem item)
    {
        // Count of times a thread blocked on the monitor for this row.
        return item.getBlockCount();
    }
}
