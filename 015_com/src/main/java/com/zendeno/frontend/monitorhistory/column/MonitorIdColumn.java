package com.zendeno.frontend.monitorhistory.column;

import com.zendeno.core.locks.LockEvent;
import com.zendeno.frontend.ui.pages.columns.ColumnType;

public class MonitorIdColumn extends MonitorHistoryColumn {
    public MonitorIdColumn() {
        super("Monitor ID");
    }

    @Override
    public Integer getValue(LockEvent event) {
        // Used instead of the address column when monitor addresses are not in use.
        return event.getMonitorId();
    }

    @Override
    protected ColumnType getColumnType() {
        return ColumnType.INTEGER_NUMBER;
    }

    @Override
    protected int getPreferredWidth() {
        return 70;
    }
}
