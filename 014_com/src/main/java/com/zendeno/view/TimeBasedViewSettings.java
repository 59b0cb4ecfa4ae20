/*
 * Base for time-axis views. It writes the gridline, bookmark and scale-to-fit attributes directly
 * onto the element it receives, and two protected hooks decide which of them are stored.
 * readSettings applies the same hook checks as writeSettings, so a subclass that overrides a hook
 * changes both directions at once.
 */
package com.zendeno.view;

import com.welneria.framework.util.PersistentEnum;
import com.zendeno.view.config.option.TickMarks;
import com.zendeno.view.config.option.TimeMarkerMode;

import org.jdom2.Element;

public abstract class TimeBasedViewSettings extends ViewSettingsBase
{
    private static final String timeGridlinesTag = "timeGridlines";
    private static final String bookmarksTag = "bookmarks";
    private static final String scaleToFitTag = "scaleToFit";

    private TickMarks timeGridlines = TickMarks.MAJOR_AND_MINOR;
    private TimeMarkerMode bookmarks = TimeMarkerMode.ENTIRE_VIEW;
    private boolean scaleToFit = false;

    public TickMarks getTimeGridlines()
    {
        return timeGridlines;
    }

    public void setTimeGridlines(TickMarks timeGridlines)
    {
        this.timeGridlines = timeGridlines;
    }

    public boolean isScaleToFit()
    {
        return scaleToFit;
    }

    public void setScaleToFit(boolean scaleToFit)
    {
        this.scaleToFit = scaleToFit;
    }

    /**
     * Returns how bookmarks are shown in this view
     * 
     * @return the bookmark mode
     */
    public TimeMarkerMode getBookmarks()
    {
        return bookmarks;
    }

    public void setBookmarks(TimeMarkerMode newBookmarks)
    {
        bookmarks = newBookmarks;
    }

    @Override
    public void writeSettings(Element element)
    {
        // When gridlines are hidden, neither gridlines nor bookmarks are written; bookmarks also
        // need showsBookmarks to return true. With the default hooks (false, true), all three
        // attributes are written.
        if (!isTimeGridlinesHidden()) {
            writeAttribute(element, timeGridlinesTag, (PersistentEnum) timeGridlines);
            if (showsBookmarks())
                writeAttribute(element, bookmarksTag, (PersistentEnum) bookmarks);
        }
        writeAttribute(element, scaleToFitTag, scaleToFit);
    }

    @Override
    public void readSettings(Element element)
    {
        if (!isTimeGridlinesHidden()) {
            timeGridlines = (TickMarks) readEnum(element, timeGridlinesTag, (Enum) timeGridlines);
            if (showsBookmarks())
                bookmarks = (TimeMarkerMode) readEnum(element, bookmarksTag, (Enum) bookmarks);
        }
        // scaleToFit is read whatever the hooks return.
        scaleToFit = readAttribute(element, scaleToFitTag, scaleToFit);
    }

    /**
     * Overriding this to return true drops both gridlines and bookmarks from storage, and their
     * fields then keep their initial values, MAJOR_AND_MINOR and ENTIRE_VIEW.
     */
    protected boolean isTimeGridlinesHidden()
    {
        return false;
    }

    protected boolean showsBookmarks()
    {
        return true;
    }
}
