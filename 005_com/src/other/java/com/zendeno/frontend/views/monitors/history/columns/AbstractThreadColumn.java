/*
 * Base for columns that show a thread. Subclasses pick a thread id from each event through
 * readValue, and formatValue turns that id into styled text using the session's name resolver. The
 * column reports the styled-string type, and getValue returns that text.
 */
package com.zendeno.frontend.views.monitors.history.columns;

import com.zendeno.core.model.ProfileEvent;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.monitors.MonitorDescriptions;

public abstract class AbstractThreadColumn extends AbstractMonitorColumn {
    private FrontendContext session;

    protected AbstractThreadColumn(String name, FrontendContext session) {
        super(name);
        this.session = session;
        // initialized here, after the session has been set
        this.initialize();
    }

    @Override
    protected boolean shouldInitialize() {
        return false;
    }

    /**
     * Supplies the raw thread id for this column; formatValue calls it once per event.
     */
    protected abstract long readValue(ProfileEvent event);

    @Override
    protected int getDefaultWidth() {
        return 180;
    }

    @Override
    protected int getPriority() {
        return -1;
    }

    /**
     * Subclasses may override this to describe the thread differently, because getValue always
     * goes through it.
     */
    public String formatValue(ProfileEvent event) {
        long threadId = this.readValue(event);
        return MonitorDescriptions.describeThread(this.session.getNameResolver(), threadId, true);
    }

    @Override
    public ColumnType getType() {
        return ColumnType.STYLED_STRING;
    }

    protected FrontendContext getSession() {
        return this.session;
    }

    @Override
    public Object getValue(ProfileEvent row) {
        return this.formatValue((ProfileEvent)row);
    }
}
