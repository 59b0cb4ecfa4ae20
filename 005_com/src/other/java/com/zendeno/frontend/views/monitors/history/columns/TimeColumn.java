/*
 * Column that holds each event's raw time as a Long and displays it through a TimeRenderer built
 * for the session.
 */
package com.zendeno.frontend.views.monitors.history.columns;

import com.welneria.framework.gui.quicksearch.SearchCellRenderer;
import com.zendeno.core.model.ProfileEvent;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.d.display.DurationFormat;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.timeline.renderers.TimeRenderer;

public class TimeColumn extends AbstractMonitorColumn {
    private FrontendContext session;

    public TimeColumn(FrontendContext session) {
        super(FrontendMessages.getString("time.column"));
        this.session = session;
        this.initialize();
    }

    @Override
    protected boolean shouldInitialize() {
        return false;
    }

    @Override
    public Long getValue(ProfileEvent event) {
        return event.getTime();
    }

    @Override
    public ColumnType getType() {
        return ColumnType.CUSTOM;
    }

    /**
     * This method dereferences session, so it fails if called before the constructor assigns that
     * field.
     */
    @Override
    protected SearchCellRenderer createDefaultRenderer() {
        // The session start time and millisecond resolution are fixed when the renderer is
        // created; a later change to the start time does not reach an existing renderer.
        long startTime = this.session.getStartTime();
        return new TimeRenderer(this.session, true, true, true, startTime, DurationFormat.Resolution.MILLISECONDS);
    }

    @Override
    protected int getDefaultWidth() {
        return 150;
    }

    @Override
    protected int getPriority() {
        return 3;
    }
}
