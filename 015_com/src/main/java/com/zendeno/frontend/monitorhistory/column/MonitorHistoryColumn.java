package com.zendeno.frontend.monitorhistory.column;

import com.zendeno.core.locks.LockEvent;
import com.zendeno.frontend.ui.pages.columns.ColumnBase;

/**
 * Base for columns whose rows are LockEvent.
 */
public abstract class MonitorHistoryColumn extends ColumnBase<LockEvent> {
    protected MonitorHistoryColumn(String name) {
        super(name);
    }
}
