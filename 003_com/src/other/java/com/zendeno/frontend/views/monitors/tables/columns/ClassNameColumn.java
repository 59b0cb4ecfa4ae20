/*
 * Defines a read-only monitor table column showing the class name for each monitor event. The name
 * is formatted against the session's current snapshot, so it reflects whatever that snapshot holds
 * when the cell is read.
 */
package com.zendeno.frontend.views.monitors.tables.columns;

import com.zendeno.core.monitor.MonitorEvent;
import com.zendeno.frontend.FrontendSession;
import com.zendeno.frontend.grid.ColumnType;
import com.zendeno.frontend.monitors.MonitorMessages;
import com.zendeno.frontend.views.monitors.ThreadNameFormatter;

public class ClassNameColumn extends BaseColumn {
    private FrontendSession session;

    public ClassNameColumn(FrontendSession session) {
        super(MonitorMessages.getMessage("monitor.class.column"));
        // The session is assigned before init() runs.
        this.session = session;
        init();
    }

    @Override
    protected boolean isEditable() {
        return false;
    }

    @Override
    public String getValue(MonitorEvent val) {
        // The session snapshot is read at every call rather than cached.
        return ThreadNameFormatter.formatClassName(this.session.getSnapshot(), val);

    }

    @Override
    public ColumnType getColumnType() {
        return ColumnType.STRING;
    }

    @Override
    protected int getPreferredWidth() {
        return 150;
    }

    @Override
    protected int getSortPriority() {
        // Returns -1, whereas the time column returns 3.
        return -1;
    }
}
