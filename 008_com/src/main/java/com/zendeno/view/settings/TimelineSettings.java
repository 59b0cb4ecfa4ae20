/*
 * Base for timeline views. It stores gridlines, bookmarks and scale-to-fit directly in the element
 * passed in, without a child of its own. Subclasses control what is stored by overriding
 * hidesTimeSettings and supportsBookmarks, and readXml applies the same conditions so that reads
 * match writes.
 */
package com.zendeno.view.settings;

import com.zendeno.chart.options.TickMarks;
import com.zendeno.chart.options.ScopeMode;

import org.jdom.Element;

/**
 * Abstract base class for all settings related to a timeline display.
 */
public abstract class TimelineSettings extends ViewPanel {

    private static final String TIME_GRIDLINES_KEY = "timeGridlines";

    private static final String BOOKMARKS_KEY = "bookmarks";

    private static final String SCALE_TO_FIT_KEY = "scaleToFit";

    /**
     * Defaults are major and minor gridlines, bookmarks over the entire view, and scale-to-fit
     * off.
     */
    private TickMarks timeGridlines = TickMarks.MAJOR_AND_MINOR;

    private ScopeMode bookmarks = ScopeMode.ENTIRE_VIEW;

    private boolean scaleToFit = false;

    public TickMarks getTimeGridlines() {
        return timeGridlines;
    }

    public void setTimeGridlines(TickMarks timeGridlines) {
        this.timeGridlines = timeGridlines;
    }

    public boolean isScaleToFit() {
        return scaleToFit;
    }

    public void setScaleToFit(boolean scaleToFit) {
        this.scaleToFit = scaleToFit;
    }

    public ScopeMode getBookmarks() {
        return bookmarks;
    }

    public void setBookmarks(ScopeMode bookmarks) {
        this.bookmarks = bookmarks;
    }

    @Override
    public void writeXml(Element element) {
        // With hidesTimeSettings true, only scaleToFit is written. With it false and
        // supportsBookmarks false, gridlines and scaleToFit are written but not bookmarks.
        if (!hidesTimeSettings()) {
            writeEnum(element, TIME_GRIDLINES_KEY, timeGridlines);
            if (supportsBookmarks()) {
                writeEnum(element, BOOKMARKS_KEY, bookmarks);
            }
        }
        // Written in every case, outside both conditions.
        writeBoolean(element, SCALE_TO_FIT_KEY, scaleToFit);
    }

    @Override
    public void readXml(Element element) {
        // These conditions mirror writeXml, so a key is only read where it could have been
        // written.
        if (!hidesTimeSettings()) {
            timeGridlines = readEnum(element, TIME_GRIDLINES_KEY, timeGridlines);
            if (supportsBookmarks()) {
                bookmarks = readEnum(element, BOOKMARKS_KEY, bookmarks);
            }
        }
        scaleToFit = readBoolean(element, SCALE_TO_FIT_KEY, scaleToFit);
    }

    /**
     * Left for subclasses to override.
     */
    protected boolean hidesTimeSettings() {
        return false;
    }

    /**
     * Returning false drops the bookmarks key from both writeXml and readXml.
     */
    protected boolean supportsBookmarks() {
        return true;
    }
}
