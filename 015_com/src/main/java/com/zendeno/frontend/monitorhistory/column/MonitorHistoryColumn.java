package com.zendeno.frontend.monitorhistory.column;

import com.zendeno.core.model.ProfileEvent;
import com.zendeno.frontend.ui.pages.columns.ColumnBase;

/**
 * Base for columns whose rows are ProfileEvent.
 */
public abstract class MonitorHistoryColumn extends ColumnBase<ProfileEvent> {
    protected MonitorHistoryColumn(String name) {
        super(name);
    }
}
