/*
 * A bookmark layer for a chart timeline. It converts mouse x positions into timeline values, and
 * finds, adds, edits and removes bookmarks through the session frame's main panel; it also exports
 * them as HTML. Stored bookmarks carry absolute timestamps, while the timeline shows values
 * relative to its origin, so these methods add or subtract getOriginValue when moving between the
 * two. The timeline and the session are fetched from the host on every call, so this object holds
 * no timeline state except the lazily created edit dialog.
 */
package com.zendeno.frontend.stacktrace;

import com.app.ui.ColorSwatchIcon;
import com.zendeno.core.model.BookmarkType;
import com.zendeno.core.model.Bookmark;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.SessionView;
import com.zendeno.frontend.bookmarks.BookmarkEditDialog;
import com.zendeno.frontend.ui.stacktrace.format.DateFormats;
import com.zendeno.frontend.chart.selection.AbstractTimelinePanel;
import com.zendeno.frontend.chart.selection.ChartHost;
import com.zendeno.frontend.chart.selection.DetailPanel;

import java.awt.Color;
import java.io.File;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;

public class TimelineBookmarks implements DetailPanel {
    
    private ChartHost<SessionFrame, ?> host;
    private BookmarkEditDialog bookmarkDialog;
    
    public TimelineBookmarks(ChartHost<SessionFrame,?> host) {
        this.host = host;
    }
    
    @Override
    public void exportTo(PrintWriter pw, File exportDir) {
        List list = bookmarkStore().getSortedItems();
        AbstractTimelinePanel timeline = host.getTimeline();
        // Nothing is printed when there are no bookmarks, or when the timeline is neither
        // bookmarkable nor a time scale.
        if (list.size() > 0 && (timeline.isBookmarkable() || timeline.isTimeScale())) {
            pw.print("<p><b>Bookmarks:</b><br /><br />");
            Iterator i = list.iterator();
            while (i.hasNext()) {
                Bookmark bookmark = (Bookmark) i.next();
                Color color = bookmark.getColor();
                ColorSwatchIcon csi = new ColorSwatchIcon(color, null);
                // Bookmarks drawn with a dashed stroke are exported as hatched swatches.
                if (bookmark.getStroke().getDashArray() != null) {
                    csi.setHatched(true);
                }
                csi.exportTo(pw, exportDir);
                pw.print("at ");
                // Printed relative to the origin: a timestamp of 1500 with origin 500 is shown as
                // the formatted value 1000.
                pw.print(timeline.formatShortValue(bookmark.getTimestamp() - timeline.getOriginValue()));
                pw.print(": ");
                pw.print(bookmark.getLabel());
                pw.println("<br />");
            }
            pw.print("</p>");
        }
    }

    @Override
    public String getTooltipAt(int mouseX) {
        AbstractTimelinePanel timeline = host.getTimeline();
        double scale = timeline.getUnitsPerPixel();
        int originValue = timeline.getOriginValue();
        // Converts x into an absolute time. Example: x=110, left margin 10, 2.0 units per pixel
        // and origin 500 give 700; the 3-pixel tolerance becomes 6 units, so the search covers 694
        // to 706.
        int time = (int) ((mouseX - timeline.getLeftMargin()) * scale) + originValue;
        int bookmarkTolerance = (int) (3 * scale);
        List list = bookmarkStore().findItemsBetween(time - bookmarkTolerance, time + bookmarkTolerance);
        if (list.size() > 0) {
            return nearestBookmark(list, time).getLabel();
        }
        return null;
    }

    /**
     * Returns the bookmark whose timestamp is closest to time, keeping the first one found on
     * ties; an empty list gives null, though both callers pass only non-empty lists.
     */
    private Bookmark nearestBookmark(List list, int time) {
        int min = Integer.MAX_VALUE;
        Bookmark candidate = null;
        Iterator i = list.iterator();
        while (i.hasNext()) {
            Bookmark bookmark = (Bookmark) i.next();
            int deltaTime = Math.abs(bookmark.getTimestamp() - time);
            if (deltaTime < min) {
                min = deltaTime;
                candidate = bookmark;
            }
        }
        return candidate;
    }

    @Override
    public Bookmark findBookmarkAt(int mouseX, int bookmarkTolerance) {
        AbstractTimelinePanel timeline = host.getTimeline();
        int time = timeline.toValue(mouseX);
        // Converts the pixel tolerance into timeline units; the compound assignment truncates back
        // to int, so 3 px at 2.5 units per pixel becomes 7.
        bookmarkTolerance *= timeline.getUnitsPerPixel();
        List l = getBookmarksInRange(time - bookmarkTolerance, time + bookmarkTolerance);
        if (l.size() > 0) {
            return nearestBookmark(l, time);
        }
        return null;
    }
    
    @Override
    public List getBookmarksInRange(int from, int to) {
        // Takes origin-relative bounds and shifts them by the origin before querying the stored
        // absolute timestamps.
        int originValue = host.getTimeline().getOriginValue();
        return bookmarkStore().findItemsBetween(from + originValue, to + originValue);
    }

    @Override
    public void addBookmarkAt(int mouseX) {
        AbstractTimelinePanel timeline = host.getTimeline();
        // toValue gives an origin-relative value, so the origin is added to store an absolute
        // timestamp.
        int value = timeline.toValue(mouseX) + timeline.getOriginValue();
        addBookmark(new Bookmark(BookmarkType.INTERACTIVE, value));
    }

    @Override
    public void addBookmark(Bookmark bookmark) {
        bookmarkStore().addItem(bookmark, host);
    }

    @Override
    public void removeBookmark(Bookmark bookmark) {
        // Removal goes through the same main panel that addBookmark uses.
        getSession().getMainPanel().removeItem(bookmark, host);
    }
    
    @Override
    public boolean canAddBookmark(int mouseX) {
        // Allowed only for positive x and only while the shifted value is before the store's
        // current time.
        return mouseX > 0 && mouseX + host.getTimeline().getOriginValue() < bookmarkStore().getCurrentTime();
    }

    /**
     * A cancellable dialog to edit a bookmark.
     * 
     * @param bookmark The bookmark.
     */
    @Override
    public void editBookmark(Bookmark bookmark) {
        // Created once on first edit and reused for every later edit.
        if (bookmarkDialog == null) {
            bookmarkDialog = new BookmarkEditDialog(host.getFrame());
        }
        bookmarkDialog.setBookmark(bookmark);
        bookmarkDialog.setVisible(true);
        // The edited bookmark is added to the session only when the dialog was not cancelled.
        if (!bookmarkDialog.isCancelled()) {
            getSession().addItem(bookmark, host);
        }
    }

    @Override
    public String formatTimeAt(int mouseX) {
        // x is divided by the timeline's base scale to get a time, which is formatted for this
        // session.
        return DateFormats.formatTime((long) (mouseX / host.getTimeline().getBaseScale()), getSession());
    }
    
    private SessionView bookmarkStore() {
        return getSession().getMainPanel();
    }
    
    private SessionFrame getSession() {
        return host.getSession();
    }

}
