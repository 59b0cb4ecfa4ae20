/*
 * Base for read-only monitor table columns that show a thread for each event. Subclasses only
 * choose which thread id to read from an event. The id is then resolved to a display string
 * through the session's snapshot and shown as styled text.
 */
package com.zendeno.frontend.views.monitors.tables.columns;

import com.zendeno.core.monitor.MonitorEvent;
import com.zendeno.frontend.FrontendSession;
import com.zendeno.frontend.grid.ColumnType;
import com.zendeno.frontend.views.monitors.ThreadNameFormatter;

public abstract class ObjectColumn extends BaseColumn {
    private FrontendSession session;

    protected ObjectColumn(String columnDescription, FrontendSession session) {
        super(columnDescription);
        this.session = session;
        init();
    }

    @Override
    protected boolean isEditable() {
        return false;
    }

    /**
     * Implemented by subclasses to pick which thread of the event this column shows.
     */
    protected abstract long getThreadId(MonitorEvent event);

    @Override
    protected int getPreferredWidth() {
        return 180;
    }

    @Override
    protected int getSortPriority() {
        return -1;
    }

    public String formatValue(MonitorEvent val) {
        // The trailing true is passed on to the formatter unchanged.
        return ThreadNameFormatter.formatThread(this.session.getSnapshot(), this.getThreadId(val), true);
    }

    @Override
    public ColumnType getColumnType() {
        return ColumnType.STYLED_STRING;
    }

    protected FrontendSession getSession() {
        return this.session;
    }

    @Override
    public Object getValue(Object record) {
        return this.formatValue((MonitorEvent)record);
    }
}
