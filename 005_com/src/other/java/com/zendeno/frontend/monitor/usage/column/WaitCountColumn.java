/*
 * Integer column titled from the wait count message, whose cell value is each entry's max count.
 */
package com.zendeno.frontend.monitor.usage.column;

import com.zendeno.core.data.MonitorUsageEntry;
import com.zendeno.frontend.monitors.MonitorMessages;

public class WaitCountColumn extends CountColumnBase {
    public WaitCountColumn() {
        super(MonitorMessages.getMessage("wait.count.column"));
    }

    @Override
    public Object getValue(MonitorUsageEntry entry) {
        return entry.getMaxCount();
    }
}
