/*
 * Handles bookmark operations for one chart container by mapping pixel positions to times through
 * its ScaleController. It reads and changes the bookmarks stored on the main window's session
 * view, where times include the controller's time offset. It also writes the bookmarks as an HTML
 * paragraph for export, and edits them through one dialog that is created on first use and then
 * reused.
 */
package com.zendeno.frontend.filter;

import com.app.ui.ColorSwatchIcon;
import com.zendeno.core.model.BookmarkType;
import com.zendeno.core.model.Bookmark;
import com.zendeno.frontend.export.common.chart.BookmarkHandler;
import com.zendeno.frontend.export.common.chart.ChartContainer;
import com.zendeno.frontend.export.common.chart.ScaleController;
import com.zendeno.frontend.views.filter.bookmark.BookmarkDialog;
import com.zendeno.frontend.views.filter.format.TimeValueFormatter;
import com.zendeno.frontend.SessionViewPanel;
import com.zendeno.frontend.MainWindow;

import java.awt.Color;
import java.io.File;
import java.io.PrintWriter;
import java.util.List;

public class TimelineHandler implements BookmarkHandler {
    private ChartContainer<MainWindow, ?> view;
    /**
     * Created on first editBookmark call and reused afterwards.
     */
    private BookmarkDialog bookmarkDialog;

    public TimelineHandler(ChartContainer<MainWindow, ?> view) {
        this.view = view;
    }

    @Override
    public void exportBookmarks(PrintWriter writer, File tmpDir) {
        List<Bookmark> bookmarks = getTimeline().getBookmarks();
        ScaleController scaleController = view.getScaleController();

        // Writes nothing when there are no bookmarks or when the chart has neither a time axis nor
        // a bookmark axis.
        if (bookmarks.size() > 0 && (
                scaleController.hasTimeAxis() ||
                scaleController.hasBookmarkAxis())) {
            writer.print("<p><b>Bookmarks:</b><br /><br />");
            for (Bookmark bookmark : bookmarks) {
                Color color = bookmark.getColor();
                ColorSwatchIcon swatch = new ColorSwatchIcon(color, null);
                // A stroke with a dash array gives a striped swatch, so dashed and solid bookmarks
                // can be told apart in the export.
                if (bookmark.getStroke().getDashArray() != null) {
                    swatch.setStriped(true);
                }
                swatch.writeHtml(writer, tmpDir);
                writer.print("at ");
                writer.print(
                        scaleController.formatTime(bookmark.getTime() - scaleController.getTimeOffset()));
                writer.print(": ");
                writer.print(bookmark.getDescription());
                writer.println("<br />");
            }
            writer.print("</p>");
        }
    }

    @Override
    public String getBookmarkDescription(int x) {
        ScaleController sc = view.getScaleController();
        double u2t = sc.getTimePerPixel();
        // Uses a fixed 35 px shift rather than getTimeAt. Example: timePerPixel 2.0, x 135 and
        // offset 1000 give time (100 * 2) + 1000 = 1200 and d = 6, so bookmarks between 1194 and
        // 1206 are searched and the nearest one's description is returned, or null if none.
        int time = (int) ((x - 35) * u2t) + sc.getTimeOffset();
        int d = (int) (u2t * 3);
        List<Bookmark> bookmarks = getTimeline().getBookmarksBetween(time - d, time + d);
        return bookmarks.size() > 0 ? findNearestBookmark(bookmarks, time)
                .getDescription() : null;
    }

    /**
     * Picks the smallest absolute time difference; on a tie the first bookmark in list order is
     * kept. Returns null only for an empty list.
     */
    private Bookmark findNearestBookmark(List<Bookmark> bookmarks, int time) {
        Bookmark bookmark;
        int min = Integer.MAX_VALUE;
        bookmark = null;
        for (Bookmark b : bookmarks) {
            int d = Math.abs(b.getTime() - time);
            if (d < min) {
                min = d;
                bookmark = b;
            }
        }
        return bookmark;
    }

    @Override
    public Bookmark findBookmark(int x, int w) {
        ScaleController sc = view.getScaleController();
        int time = sc.getTimeAt(x);
        // w is a tolerance in pixels, converted to time. The offset is left out here because
        // getBookmarksInRange adds it.
        int d = (int) (w * sc.getTimePerPixel());
        List<Bookmark> bookmarks = getBookmarksInRange(time - d, time + d);
        return bookmarks.size() > 0 ? findNearestBookmark(bookmarks, time)
                : null;
    }

    @Override
    public List getBookmarksInRange(int start, int end) {
        int offset = view.getScaleController().getTimeOffset();
        return getTimeline().getBookmarksBetween(start + offset, end + offset);
    }

    @Override
    public void addBookmarkAt(int x) {
        ScaleController sc = view.getScaleController();
        // Stored time is absolute: the time at x plus the offset, with INTERACTIVE type.
        int time = sc.getTimeAt(x) + sc.getTimeOffset();
        addBookmark(new Bookmark(BookmarkType.INTERACTIVE, time));
    }

    private SessionViewPanel getTimeline() {
        return view.getMainWindow().getSessionView();
    }

    private MainWindow getFrontend() {
        return view.getMainWindow();
    }

    @Override
    public void addBookmark(Bookmark bookmark) {
        getTimeline().addBookmark(bookmark, view);
    }

    @Override
    public void removeBookmark(Bookmark bookmark) {
        getFrontend().getSessionView().removeBookmark(bookmark, view);
    }

    @Override
    public boolean isValidPosition(int x) {
        // Unlike addBookmarkAt, x is not converted through getTimeAt here; x plus the offset is
        // compared directly with the session's recorded time.
        return x > 0 && x + view.getScaleController().getTimeOffset() < getTimeline().getRecordedTime();
    }

    @Override
    public void editBookmark(Bookmark bookmark) {
        if (bookmarkDialog == null) {
            bookmarkDialog = BookmarkDialog.createDialog(view.getParentWindow());
        }
        bookmarkDialog.setBookmark(bookmark);
        bookmarkDialog.setVisible(true);
        // Read after setVisible(true) returns; the main window gets the change only when the
        // dialog was not canceled.
        if (!bookmarkDialog.isCanceled()) {
            view.getMainWindow().updateBookmark(bookmark, view);
        }
    }

    @Override
    public String formatTimeLabel(int x) {
        // x is divided by the controller's time factor and truncated to a long before it is
        // formatted with the main window's settings.
        return TimeValueFormatter
                .format((long) (x / view.getScaleController().getTimeFactor()), view.getMainWindow());
    }
}
