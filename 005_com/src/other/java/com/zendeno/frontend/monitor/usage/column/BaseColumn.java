/*
 * Common base that fixes the row type of every usage column to MonitorUsageEntry and passes the
 * title up.
 */
package com.zendeno.frontend.monitor.usage.column;

import com.zendeno.core.data.MonitorUsageEntry;
import com.zendeno.frontend.d.b.grid.ColumnBase;

public abstract class BaseColumn extends ColumnBase<MonitorUsageEntry> {
    protected BaseColumn(String title) {
        super(title);
    }
}
