/*
 * Connects a timeline graph view to the session's bookmark store. It converts mouse positions on
 * the host's canvas into bookmark timestamps and back, finds the bookmark nearest a point, adds,
 * removes and edits bookmarks, and writes them out as an HTML list. Every store access casts
 * host.getSession() to FrontendFrame to reach its SnapshotView, so the host must belong to a
 * FrontendFrame. Stored timestamps are offset by the canvas's getInitialZoom(): it is added when a
 * position becomes a timestamp and subtracted when a timestamp is shown.
 */
package com.zendeno.frontend.ui;

import com.welneria.framework.gui.ColorSwatchIcon;
import com.zendeno.core.model.Bookmark;
import com.zendeno.core.model.BookmarkType;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.SnapshotView;
import com.zendeno.frontend.bookmarks.BookmarkEditDialog;
import com.zendeno.frontend.d.b.charts.AbstractGraphView;
import com.zendeno.frontend.d.b.charts.RowModel;
import com.zendeno.frontend.d.b.charts.TimelinePanel;
import com.zendeno.frontend.i.a.renderer.TimeValueRenderer;

import java.awt.Color;
import java.io.File;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;

public class BookmarkController implements RowModel
{
    /**
     * Graph view this controller serves; its canvas supplies scale and offset, and its session
     * supplies the bookmark store.
     */
    private AbstractGraphView host;
    /**
     * Created on the first editBookmark call and reused on every later one.
     */
    private BookmarkEditDialog bookmarkDialog;

    public BookmarkController(AbstractGraphView host)
    {
        this.host = host;
    }

    public void writeBookmarks(PrintWriter writer, File baseDir)
    {
        // Writes nothing unless there is at least one bookmark and the canvas shows the entire
        // view or is in time-scale mode. Otherwise it writes one line per bookmark in sorted
        // order: a colour swatch exported under baseDir, the time relative to the initial zoom,
        // and the label.
        List bookmarks = getMarkers().getSortedRecords();
        TimelinePanel canvas = host.getCanvas();

        if (bookmarks.size() > 0 && (canvas.isEntireView()
                || canvas.usesTimeScaleMode()))
        {
            writer.print("<p><b>Bookmarks:</b><br /><br />");
            for (Iterator i = bookmarks.iterator(); i.hasNext();)
            {
                Bookmark bookmark = (Bookmark) i.next();
                Color color = bookmark.getColor();
                ColorSwatchIcon swatch = new ColorSwatchIcon(color, null);
                // A bookmark with a dashed stroke gets a hatched swatch.
                if (bookmark.getStroke().getDashArray() != null)
                    swatch.setHatched(true);
                swatch.exportTo(writer, baseDir);
                writer.print("at ");
                // Example: timestamp 5000 with initial zoom 1000 prints canvas.formatValue(4000).
                writer.print(canvas.formatValue
                        (bookmark.getTimestamp() - canvas.getInitialZoom()));
                writer.print(": ");
                writer.print(bookmark.getLabel());
                writer.println("<br />");
            }
            writer.print("</p>");
        }
    }

    /**
     * Returns the label of the bookmark nearest pixel x within a window of 3 pixels scaled by
     * getPixelsPerUnit, or null if the window holds none. Example: x 135, scale 2 and initial zoom
     * 1000 give centre 1200 and tolerance 6, so the store is asked for 1194 to 1206. The centre
     * already includes the offset, so recordsBetween is queried directly.
     */
    public String getTooltipText(int x)
    {
        TimelinePanel canvas = host.getCanvas();

        double scale = canvas.getPixelsPerUnit();
        int centre = (int)((x - 35) * scale) + canvas.getInitialZoom();
        int tolerance = (int)(3 * scale);

        List rows = getMarkers().recordsBetween(
                centre - tolerance, centre + tolerance);

        if (rows.size() > 0) return nearestBookmark(rows, centre).getLabel();
        return null;
    }

    /**
     * Scans the list for the smallest absolute distance between a timestamp and x. Because the
     * comparison is strict, the earlier element wins a tie. It returns null only for an empty
     * list, which both callers rule out first.
     */
    private Bookmark nearestBookmark(List rows, int x)
    {
        int minDist = Integer.MAX_VALUE;
        Bookmark nearest = null;
        for (Iterator j = rows.iterator(); j.hasNext();)
        {
            Bookmark bookmark = (Bookmark)j.next();
            int distance = Math.abs(bookmark.getTimestamp() - x);
            if (distance < minDist)
            {
                minDist = distance;
                nearest = bookmark;
            }
        }
        return nearest;
    }

    /**
     * Treats y as a tolerance, scaled by getPixelsPerUnit, around valueToPixel(x).
     * getBookmarksBetween adds the initial zoom to both bounds. Returns null when no bookmark
     * falls in range.
     */
    public Bookmark findBookmarkAt(int x, int y)
    {
        TimelinePanel canvas = host.getCanvas();

        int centre = canvas.valueToPixel(x);
        int tolerance = (int)(y * canvas.getPixelsPerUnit());
        List rows = getBookmarksBetween(
                centre - tolerance, centre + tolerance);

        if (rows.size() > 0) return nearestBookmark(rows, centre);

        return null;
    }

    /**
     * Takes canvas-relative bounds and shifts both by getInitialZoom before querying the store.
     */
    public List getBookmarksBetween(int x1, int x2)
    {
        int initialZoom = host.getCanvas().getInitialZoom();
        return getMarkers().recordsBetween(x1 + initialZoom, x2 + initialZoom);
    }

    /**
     * Converts x through valueToPixel and adds the initial zoom, so the new INTERACTIVE bookmark
     * uses the same time base as the other records.
     */
    public void addBookmarkAt(int x)
    {
        TimelinePanel canvas = host.getCanvas();
        int t = canvas.valueToPixel(x);
        int originalTime = t + canvas.getInitialZoom();
        addBookmark(new Bookmark(BookmarkType.INTERACTIVE, originalTime));
    }

    /**
     * Resolves the store again on every call instead of keeping a reference.
     */
    private SnapshotView getMarkers()
    {
        return ((FrontendFrame)host.getSession()).getSessionView();
    }

    private FrontendFrame getWindow()
    {
        return (FrontendFrame)host.getSession();
    }

    public void addBookmark(Bookmark bookmark)
    {
        getMarkers().addRecord(bookmark, host);
    }

    public void removeBookmark(Bookmark bookmark)
    {
        getWindow().getSessionView().removeRecord(bookmark, host);
    }

    /**
     * True only when x is positive and x plus the initial zoom is strictly before the store's
     * current time; an x of 0 is out of range.
     */
    public boolean isInRange(int x)
    {
        return x > 0 && x + host.getCanvas().getInitialZoom()
                <  getMarkers().getCurrentTime();
    }

    /**
     * isConfirmed is read as soon as setVisible returns. If the edit was not confirmed, the
     * bookmark is handed to the frame's runLater together with the host.
     */
    public void editBookmark(Bookmark bookmark)
    {
        if (bookmarkDialog == null)
            bookmarkDialog = BookmarkEditDialog.createFor(host.getHostWindow());

        bookmarkDialog.setBookmark(bookmark);
        bookmarkDialog.setVisible(true);

        if (!bookmarkDialog.isConfirmed())
        {
            getWindow().runLater(bookmark, host);
        }
    }

    /**
     * Divides x by the canvas unit size, truncates the result to a long and formats it as absolute
     * time. Example: x 500 with unit size 2.5 gives 200.
     */
    public String formatTime(int x)
    {
        double unitSize = host.getCanvas().getUnitSize();
        long time = (long)(x / unitSize); 
        return TimeValueRenderer.formatAbsoluteTime(time, getWindow());
    }
}
