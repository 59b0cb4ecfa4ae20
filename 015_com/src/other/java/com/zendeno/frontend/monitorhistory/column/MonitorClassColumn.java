/*
 * Read-only string column that describes the monitor object of an event through
 * MonitorDescriptions and the context's data model. It is 150 wide and uses priority -1.
 */
package com.zendeno.frontend.monitorhistory.column;

import com.zendeno.core.model.ProfileEvent;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.monitor.MonitorDescriptions;

public class MonitorClassColumn extends MonitorHistoryColumn {
    private FrontendContext model;

    public MonitorClassColumn(FrontendContext model) {
        super("Monitor Class");
        this.model = model;
        // initialize runs after model is assigned.
        this.initialize();
    }

    @Override
    protected boolean isEditable() {
        return false;
    }

    @Override
    public String getValue(ProfileEvent event) {
        // The text is computed from the current data model each time it is requested.
        return MonitorDescriptions.describeMonitorObject(this.model.getDataModel(), event);
    }

    @Override
    protected ColumnType getColumnType() {
        return ColumnType.STRING;
    }

    @Override
    protected int getPreferredWidth() {
        return 150;
    }

    @Override
    protected int getPriority() {
        return -1;
    }
}
