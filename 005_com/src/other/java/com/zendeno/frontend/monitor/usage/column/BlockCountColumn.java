/*
 * Integer column titled from the block count message, whose cell value is each entry's usage
 * count.
 */
package com.zendeno.frontend.monitor.usage.column;

import com.zendeno.core.data.MonitorUsageEntry;
import com.zendeno.frontend.monitors.MonitorMessages;

public class BlockCountColumn extends CountColumnBase {
    public BlockCountColumn() {
        super(MonitorMessages.getMessage("block.count.column"));
    }

    @Override
    public Object getValue(MonitorUsageEntry entry) {
        return entry.getUsageCount();
    }
}
