/*
 * Integer column labelled Monitor ID, used when the view does not work with monitor addresses.
 */
package com.zendeno.frontend.monitorhistory.column;

import com.zendeno.core.model.ProfileEvent;
import com.zendeno.frontend.d.b.grid.ColumnType;

public class MonitorIdColumn extends MonitorHistoryColumn {
    public MonitorIdColumn() {
        super("Monitor ID");
    }

    @Override
    public Integer getValue(ProfileEvent event) {
        // The long id is cast to int, which keeps only its low 32 bits.
        return (int) event.getMonitorId();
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
