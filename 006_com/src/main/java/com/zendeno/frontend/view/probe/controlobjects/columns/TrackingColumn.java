package com.zendeno.frontend.view.probe.controlobjects.columns;

import com.welneria.framework.gui.quicksearch.HighlightTableCellRenderer;
import com.zendeno.core.model.SampleCounter;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.export.TimePrecision;
import com.zendeno.frontend.history.table.Column;
import com.zendeno.frontend.history.table.ColumnType;
import com.zendeno.frontend.i.a.renderer.TimeValueRenderer;

/**
 * The start time of a control object, shown relative to the session start with the absolute
 * time next to it. A time of 0 (not set) shows an empty cell.
 */
public class TrackingColumn extends Column {

    private final FrontendFrame frame;

    public TrackingColumn(FrontendFrame frame) {
        this(frame, "Start Time");
    }

    protected TrackingColumn(FrontendFrame frame, String name) {
        super(name);
        this.frame = frame;
        // The renderer needs the frame, so init runs only now.
        init();
    }

    @Override
    protected boolean shouldInit() {
        return false;
    }

    @Override
    public Object getCellValue(Object value) {
        int time = getTime((SampleCounter) value);
        return time == 0 ? null : Integer.valueOf(time);
    }

    protected int getTime(SampleCounter counter) {
        return counter.getStartMillis();
    }

    @Override
    protected HighlightTableCellRenderer createRenderer() {
        return new TimeValueRenderer(frame, true, false, true, TimePrecision.MILLISECONDS);
    }

    @Override
    protected ColumnType getCellType() {
        return ColumnType.CUSTOM;
    }

    @Override
    protected int getDefaultWidth() {
        return 180;
    }

    @Override
    protected int getMaxRows() {
        return 2;
    }
}
