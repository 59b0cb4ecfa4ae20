/*
 * Common base for the monitor history table columns; it fixes the row type to ProfileEvent and
 * passes the header name to ColumnBase.
 */
package com.zendeno.frontend.views.monitors.history.columns;

import com.zendeno.core.model.ProfileEvent;
import com.zendeno.frontend.d.b.grid.ColumnBase;

public abstract class AbstractMonitorColumn extends ColumnBase<ProfileEvent> {
    protected AbstractMonitorColumn(String name) {
        super(name);
    }
}
