/*
 * Base for read-only thread columns. Each subclass supplies only the thread id to read from an
 * event. The column turns that id into a descriptive string through MonitorDescriptions and the
 * shared data model, and reports itself as a thread column.
 */
package com.zendeno.frontend.monitorhistory.column;

import com.zendeno.core.model.ProfileEvent;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.monitor.MonitorDescriptions;

public abstract class ThreadColumn extends MonitorHistoryColumn {
    private FrontendContext model;

    protected ThreadColumn(String name, FrontendContext model) {
        super(name);
        this.model = model;
        // initialize runs only after model is stored.
        this.initialize();
    }

    @Override
    protected boolean isEditable() {
        return false;
    }

    protected abstract long getThreadId(ProfileEvent event);

    @Override
    protected int getPreferredWidth() {
        return 180;
    }

    @Override
    protected int getPriority() {
        return -1;
    }

    public String formatValue(ProfileEvent event) {
        // The cell value is this description string, not the numeric id, so the column is typed
        // STRING.
        return MonitorDescriptions.describeThread(this.model.getDataModel(), this.getThreadId(event), true);
    }

    @Override
    protected ColumnType getColumnType() {
        return ColumnType.STRING;
    }

    @Override
    protected boolean isThreadColumn() {
        return true;
    }

    @Override
    public Object getValue(ProfileEvent entry) {
        return this.formatValue(entry);
    }
}
