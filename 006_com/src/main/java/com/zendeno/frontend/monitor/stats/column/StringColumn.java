/*
 * String-typed column, named by its caller, whose cells are each statistics entry's name; it
 * overrides getMaxRows to return -1.
 */
package com.zendeno.frontend.monitor.stats.column;

import com.zendeno.core.model.MonitorUsageStatsEntry;
import com.zendeno.frontend.history.table.ColumnType;

public class StringColumn extends BaseColumn {

    public StringColumn(String name) {
        super(name);
    }

    public Object getStringValue(MonitorUsageStatsEntry item) {
        return item.getName();
    }

    @Override
    protected ColumnType getCellType() {
        return ColumnType.STRING;
    }

    @Override
    protected int getMaxRows() {
        return -1;
    }

    @Override
    public Object getCellValue(Object item) {
        return getStringValue((MonitorUsageStatsEntry) item);
    }
}
