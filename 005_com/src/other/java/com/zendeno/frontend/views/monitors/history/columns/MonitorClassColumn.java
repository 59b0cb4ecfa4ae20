/*
 * Text column that describes the monitor object of each event through the session's name resolver,
 * with a default width and a priority of its own.
 */
package com.zendeno.frontend.views.monitors.history.columns;

import com.zendeno.core.model.ProfileEvent;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.monitors.MonitorDescriptions;
import com.zendeno.frontend.monitors.MonitorMessages;

public class MonitorClassColumn extends AbstractMonitorColumn {
    private FrontendContext session;

    public MonitorClassColumn(FrontendContext session) {
        super(MonitorMessages.getMessage("monitor.class.column"));
        this.session = session;
        // init is deferred until session is set, because the description depends on it.
        // shouldInitialize returns false for this reason.
        this.initialize();
    }

    @Override
    protected boolean shouldInitialize() {
        return false;
    }

    /**
     * The description is computed on every call from the event and the resolver, and nothing is
     * cached in the column.
     */
    @Override
    public String getValue(ProfileEvent event) {
        return MonitorDescriptions.describeMonitorObject(this.session.getNameResolver(), event);
    }

    @Override
    public ColumnType getType() {
        return ColumnType.STRING;
    }

    @Override
    protected int getDefaultWidth() {
        return 150;
    }

    @Override
    protected int getPriority() {
        return -1;
    }
}
