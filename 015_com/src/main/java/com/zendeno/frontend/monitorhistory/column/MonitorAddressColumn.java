/*
 * Shows an event's monitor id as a hex number in a 70-wide column, used when the view works with
 * monitor addresses.
 */
package com.zendeno.frontend.monitorhistory.column;

import com.zendeno.core.model.ProfileEvent;
import com.zendeno.frontend.d.b.grid.ColumnType;

public class MonitorAddressColumn extends MonitorHistoryColumn {
    public MonitorAddressColumn() {
        super("Monitor Address");
    }

    @Override
    public Long getValue(ProfileEvent event) {
        long address = event.getMonitorId();
        // A zero id gives null instead of a number.
        return address != 0L ? address : null;
    }

    @Override
    protected ColumnType getColumnType() {
        return ColumnType.HEX_NUMBER;
    }

    @Override
    protected int getPreferredWidth() {
        return 70;
    }

    @Override
    protected int getPriority() {
        return 2;
    }
}
