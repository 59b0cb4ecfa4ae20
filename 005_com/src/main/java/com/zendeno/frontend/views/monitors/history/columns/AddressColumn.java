/*
 * Shows a profile event's address as a hexadecimal table column.
 */
package com.zendeno.frontend.views.monitors.history.columns;

import com.zendeno.core.model.ProfileEvent;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.monitors.MonitorMessages;

public class AddressColumn extends AbstractMonitorColumn {
    public AddressColumn() {
        super(MonitorMessages.getMessage("monitor.address.column"));
    }

    /**
     * A zero address becomes null, so the cell holds no value instead of zero. Any other address
     * is boxed into a Long.
     */
    @Override
    public Long getValue(ProfileEvent event) {
        long address = event.getAddress();
        return address != 0L ? address : null;
    }

    @Override
    public ColumnType getType() {
        return ColumnType.HEX_NUMBER;
    }

    @Override
    protected int getDefaultWidth() {
        return 70;
    }

    @Override
    protected int getPriority() {
        return 2;
    }
}
