/*
 * String column that shows each entry's name under a title the caller supplies.
 */
package com.zendeno.frontend.monitor.usage.column;

import com.zendeno.core.data.MonitorUsageEntry;
import com.zendeno.frontend.d.b.grid.ColumnType;

public class NameColumn extends BaseColumn{
    public NameColumn(String title) {
        super(title);
    }

    @Override
    public Object getValue(MonitorUsageEntry entry) {
        return entry.getName();
    }

    @Override
    public ColumnType getType() {
        return ColumnType.STRING;
    }

    @Override
    public int getPreferredWidth() {
        return -1;
    }
}
