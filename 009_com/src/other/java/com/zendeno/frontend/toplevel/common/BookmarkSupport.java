/*
 * Connects a history graph view to the session's bookmarks: pixel positions are turned into times
 * with the graph's scale, left inset and time offset, and bookmarks are looked up, added, removed
 * and updated through the SessionPanel, with the host view passed as source. It also writes a
 * bookmark list into HTML exports and formats pixel distances as durations.
 */
package com.zendeno.frontend.toplevel.common;

import com.welneria.framework.gui.ColorSwatch;
import com.zendeno.core.heap.BookmarkType;
import com.zendeno.core.model.TimelineMarker;
import com.zendeno.frontend.MainFrame;
import com.zendeno.frontend.SessionPanel;
import com.zendeno.frontend.base.view.graph.BookmarkHandler;
import com.zendeno.frontend.base.view.graph.GraphView;
import com.zendeno.frontend.base.view.graph.HistoryGraph;
import com.zendeno.frontend.base.view.graph.scale.ScaleUnit;
import com.zendeno.frontend.sections.common.dialogs.BookmarkDialog;
import com.zendeno.frontend.sections.common.format.DurationFormat;

import java.awt.Color;
import java.io.File;
import java.io.PrintWriter;
import java.util.List;

public class BookmarkSupport implements BookmarkHandler {
    private GraphView<MainFrame, ? extends HistoryGraph<?>> host;

    private BookmarkDialog bookmarkDialog;

    public BookmarkSupport(GraphView<MainFrame, ?> host) {
        this.host = host;
    }

    @Override
    public void writeHtml(PrintWriter s, File imageFile) {
        List<TimelineMarker> bookmarks = getViewType().getBookmarks();
        HistoryGraph<?> history = host.getGraph();
        // The list is written only when bookmarks exist and the graph shows or prints them; each
        // entry has a color swatch, dashed for a dashed stroke, and its time relative to the graph
        // offset.
        if (!bookmarks.isEmpty() && (history.isShowBookmarks() || history.isPrintBookmarks())) {
            s.print("<p><b>Bookmarks:</b><br /><br />");
            for (TimelineMarker bookmark : bookmarks) {
                Color color = bookmark.getColor();
                ColorSwatch bullet = new ColorSwatch(color, null);
                if (bookmark.getStroke().getDashArray() != null) {
                    bullet.setDashed(true);
                }

                bullet.writeHtml(s, imageFile);
                s.print("at ");
                s.print(history.formatTime(bookmark.getPosition() - history.getTimeOffset()));
                s.print(": ");
                s.print(bookmark.getText());
                s.println("<br />");
            }
            s.print("</p>");
        }
    }

    @Override
    public String getToolTip(int x) {
        HistoryGraph<?> history = host.getGraph();
        double scale = history.getScale();
        // Example: scale 10, left inset 20, x 50 and offset 1000 give time 1300 and a delta of 30,
        // so bookmarks between 1270 and 1330 are candidates.
        int index = (int) ((x - history.getLeftInset()) * scale) + history.getTimeOffset();
        // pick by +/- 3 pixels
        int delta = (int) (3 * scale);
        List<TimelineMarker> candidates = getViewType().getBookmarksBetween(index - delta, index + delta);
        if (!candidates.isEmpty()) {
            TimelineMarker bookmark = findClosest(candidates, index);
            return bookmark.getText();
        } else {
            return null;
        }
    }

    private TimelineMarker findClosest(List<TimelineMarker> bookmarks, int index) {
        TimelineMarker result = null;
        // Ties keep the earliest candidate in list order, because only a strictly smaller distance
        // replaces it; an empty list gives null.
        int min = Integer.MAX_VALUE;

        for (TimelineMarker bookmark : bookmarks) {
            int distance = Math.abs(bookmark.getPosition() - index);
            if (distance < min) {
                min = distance;
                result = bookmark;
            }
        }

        return result;
    }

    @Override
    public TimelineMarker getBookmarkAt(int x, int pixelTolerance) {
        HistoryGraph<?> l = host.getGraph();
        int index = l.toTime(x);

        int delta = (int) (pixelTolerance * l.getScale());
        // getBookmarks adds the graph's time offset to both ends of the range before querying the
        // session.
        List<TimelineMarker> candidates = getBookmarks(index - delta, index + delta);

        if (!candidates.isEmpty()) {
            return findClosest(candidates, index);
        }

        return null;
    }

    @Override
    public List getBookmarks(int start, int end) {
        int base = host.getGraph().getTimeOffset();
        return getViewType().getBookmarksBetween(start + base, end + base);
    }

    @Override
    public void addBookmarkAt(int index) {
        HistoryGraph<?> l = host.getGraph();
        // Bookmarks are stored in absolute time, so the graph offset is added to the converted
        // position; new ones are of the interactive kind.
        int time = l.toTime(index) + l.getTimeOffset();

        TimelineMarker label = new TimelineMarker(BookmarkType.INTERACTIVE, time);
        addBookmark(label);
    }

    private SessionPanel getViewType() {
        return host.getMainFrame().getSessionPanel();
    }

    private MainFrame getFrontend() {
        return host.getMainFrame();
    }

    @Override
    public void addBookmark(TimelineMarker label) {
        getViewType().addBookmark(label, host);
    }

    @Override
    public void removeBookmark(TimelineMarker bookmark) {
        getFrontend().getSessionPanel().removeBookmark(bookmark, host);
    }

    @Override
    public boolean canAddBookmark(int index) {
        // Allowed only for positive positions whose absolute time is still before the session's
        // current time.
        return index > 0 && index + host.getGraph().getTimeOffset() < getViewType().getCurrentTime();
    }

    @Override
    public void editBookmark(TimelineMarker bookmark) {
        // The dialog is created on first use and reused afterwards.
        if (bookmarkDialog == null) {
            bookmarkDialog = new BookmarkDialog(host.getDialogOwner());
        }

        bookmarkDialog.setBookmark(bookmark);
        bookmarkDialog.setVisible(true);
        // Only a confirmed edit is passed to the main frame as an update.
        if (!bookmarkDialog.isCanceled()) {
            host.getMainFrame().updateBookmark(bookmark, host);
        }
    }

    @Override
    public String formatDistance(int distance) {
        // The pixel distance is divided by the graph's millisecond scale factor, e.g. 100 pixels
        // at a factor of 0.5 gives 200, which DurationFormat then formats.
        long time = (long) (distance / ((Double) host.getGraph().getScaleFactors().get(ScaleUnit.MILLISECONDS)).doubleValue());
        return DurationFormat.format(time, host.getMainFrame());
    }
}
