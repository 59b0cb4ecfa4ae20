/*
 * Integer column that shows each event's monitor id.
 */
package com.zendeno.frontend.views.monitors.history.columns;

import com.zendeno.core.model.ProfileEvent;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.monitors.MonitorMessages;

public class MonitorIdColumn extends AbstractMonitorColumn {
    public MonitorIdColumn() {
        super(MonitorMessages.getMessage("monitor.id.column"));
    }

    /**
     * The id is returned as is, zero included. Unlike AddressColumn, no value is blanked, and the
     * priority is left at the base default.
     */
    @Override
    public Long getValue(ProfileEvent event) {
        return event.getMonitorId();
    }

    @Override
    public ColumnType getType() {
        return ColumnType.INTEGER_NUMBER;
    }

    @Override
    protected int getDefaultWidth() {
        return 70;
    }
}
