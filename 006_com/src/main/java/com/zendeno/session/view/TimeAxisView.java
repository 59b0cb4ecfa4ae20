package com.zendeno.session.view;

import com.zendeno.chart.options.ScopeMode;
import com.zendeno.chart.options.TickMarks;

import org.jdom2.Element;

/**
 * Settings of a view with a time axis: the grid lines of the time axis, where bookmarks are shown
 * and whether the time axis is scaled to fit the view.
 */
public class TimeAxisView extends ViewBase {
    private static final String GRID_LINES_KEY = "gridLines";
    private static final String BOOKMARKS_KEY = "bookmarks";
    private static final String SCALE_TO_FIT_KEY = "scaleToFit";

    private TickMarks gridLines = TickMarks.MAJOR;
    private ScopeMode bookmarks = ScopeMode.TIME_SCALE;
    private boolean scaleToFit = false;

    protected TimeAxisView(String key) {
        super(key);
    }

    public TickMarks getGridLines() {
        return gridLines;
    }

    public void setGridLines(TickMarks gridLines) {
        this.gridLines = gridLines;
    }

    public ScopeMode getBookmarks() {
        return bookmarks;
    }

    public void setBookmarks(ScopeMode bookmarks) {
        this.bookmarks = bookmarks;
    }

    public boolean isScaleToFit() {
        return scaleToFit;
    }

    public void setScaleToFit(boolean scaleToFit) {
        this.scaleToFit = scaleToFit;
    }

    @Override
    public void writeSettings(Element element) {
        super.writeSettings(element);
        writeEnum(element, GRID_LINES_KEY, gridLines);
        writeEnum(element, BOOKMARKS_KEY, bookmarks);
        putAttribute(element, SCALE_TO_FIT_KEY, scaleToFit);
    }

    @Override
    public void readSettings(Element element) {
        super.readSettings(element);
        gridLines = (TickMarks)readEnum(element, GRID_LINES_KEY, gridLines);
        bookmarks = (ScopeMode)readEnum(element, BOOKMARKS_KEY, bookmarks);
        scaleToFit = readAttribute(element, SCALE_TO_FIT_KEY, scaleToFit);
    }
}
