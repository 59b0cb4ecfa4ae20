/*
 * Bridges a graph view panel and the profile data store for bookmarks. It turns pixel x
 * coordinates into times through the panel's Viewport, then looks up, adds, removes and edits
 * bookmarks in the store, and can also write them as an HTML list. Every method reads the
 * viewport, frontend and data store afresh through the panel. The only state kept is the panel
 * itself and a lazily created editor dialog. Changes sent to the store pass the panel along as the
 * source of the change.
 */
package com.zendeno.frontend.panels;

import com.shared.gui.swing.ColorFill;
import com.zendeno.core.model.Bookmark;
import com.zendeno.core.model.BookmarkType;
import com.zendeno.frontend.components.views.graph.BookmarkProvider;
import com.zendeno.frontend.components.views.graph.ViewPanel;
import com.zendeno.frontend.components.views.graph.Viewport;
import com.zendeno.frontend.ProfileDataStore;
import com.zendeno.frontend.Frontend;
import com.zendeno.frontend.ui.panels.dialogs.BookmarkEditorDialog;

import java.awt.Color;
import java.io.File;
import java.io.PrintWriter;
import java.util.List;

public class BookmarkController implements BookmarkProvider {
    private ViewPanel<Frontend,?> panel;
    /**
     * Created on the first edit and reused for every later edit.
     */
    private BookmarkEditorDialog bookmarkEditor;

    public BookmarkController(ViewPanel<Frontend,?> panel) {
        this.panel = panel;
    }

    public void writeBookmarksHtml(PrintWriter pw, File pictureDir) {
        ProfileDataStore dataStore = getDataStore();
        List bookmarks = dataStore.getBookmarks();
        Viewport pixelHandler = panel.getViewport();
        // Nothing is written, not even the heading, when there are no bookmarks or when the view
        // has neither a time axis nor a timeline.
        if (bookmarks.size() > 0 && (pixelHandler.hasTimeAxis() || pixelHandler.isTimeline())) {
            pw.print("<p><b>Bookmarks:</b><br /><br />");
            for (Bookmark bookmark : (List<Bookmark>) bookmarks) {
                Color color = bookmark.getColor();
                ColorFill fill = new ColorFill(color, null);
                if (bookmark.getStroke().getDashArray() != null) {
                    // Make dotted bookmark shades sparse
                    fill.setSparse(true);
                }
                fill.writeHtml(pw, pictureDir);
                pw.print("at ");
                // Times are shown relative to the viewport start, e.g. a bookmark at 5000 with a
                // start time of 1000 prints formatTime(4000).
                pw.print(pixelHandler.formatTime(bookmark.getTime() - pixelHandler.getStartTime()));
                pw.print(": ");
                pw.print(bookmark.getDescription());
                pw.println("<br />");
            }
            pw.print("</p>");
        }
    }
    public String getBookmarkTextAt(int xCoord) {
        Viewport pixelHandler = panel.getViewport();
        double tickIntervalPixels = pixelHandler.getMillisPerPixel();
        // Worked example: x=135 at 10 ms per pixel with a start time of 1000 gives
        // (135-35)*10+1000 = 2000 ms; the int cast drops any fraction before the start time is
        // added.
        int xCoordMS = (int) ((xCoord - 35) * tickIntervalPixels) +
                       pixelHandler.getStartTime();
        // A tolerance of three pixels, in milliseconds, so the example above searches from 1970 to
        // 2030.
        int delta = (int) (3 * tickIntervalPixels);
        ProfileDataStore dataStore = getDataStore();
        List bookmarks = dataStore.getBookmarksBetween(xCoordMS - delta, xCoordMS + delta);
        if (bookmarks.size() > 0) {
            Bookmark nearest = findNearest(bookmarks, xCoordMS);
            return nearest.getDescription();
        } else {
            return null;
        }
    }

    /**
     * Returns the bookmark whose time is closest to xCoordMS. Ties keep the earliest one in list
     * order because the comparison is strict. An empty list yields null, which is why callers
     * check the size first.
     */
    private Bookmark findNearest(List bookmarks, int xCoordMS) {
        int minDeltaFound = Integer.MAX_VALUE;
        Bookmark nearest = null;
        for (Bookmark b : (List<Bookmark>) bookmarks) {
            int delta = Math.abs(b.getTime() - xCoordMS);
            if (delta < minDeltaFound) {
                minDeltaFound = delta;
                nearest = b;
            }
        }
        return nearest;
    }

    public Bookmark findBookmarkAt(int xCoord, int deltaPixels) {
        Viewport pixelHandler = panel.getViewport();
        int xCoordMS = pixelHandler.toMillis(xCoord);
        // e.g. 4 pixels at 2.5 ms per pixel gives a 10 ms window on each side of xCoordMS.
        int deltaMS = (int) (deltaPixels * pixelHandler.getMillisPerPixel());
        List bookmarks = getBookmarksInRange(xCoordMS - deltaMS, xCoordMS + deltaMS);
        if (bookmarks.size() > 0) {
            return findNearest(bookmarks, xCoordMS);
        } else {
            return null;
        }
    }

    /**
     * Takes times relative to the viewport start and shifts both ends by the start time before
     * querying the store.
     */
    public List getBookmarksInRange(int fromMS, int toMS) {
        Viewport pixelHandler = panel.getViewport();
        int offset = pixelHandler.getStartTime();
        return getDataStore().getBookmarksBetween(fromMS + offset, toMS + offset);
    }

    public void addBookmarkAt(int xCoord) {
        Viewport pixelHandler = panel.getViewport();
        int xCoordMS = pixelHandler.toMillis(xCoord);
        // toMillis gives a time relative to the viewport start; adding the start time makes the
        // stored bookmark time absolute.
        addBookmark(new Bookmark(BookmarkType.INTERACTIVE, xCoordMS + pixelHandler.getStartTime()));
    }

    private Frontend getFrontend() {
        return panel.getFrontend();
    }

    private ProfileDataStore getDataStore() {
        return getFrontend().getDataStore();
    }

    public void addBookmark(Bookmark bookmark) {
        getDataStore().addBookmark(bookmark, panel);
    }

    public void removeBookmark(Bookmark bookmark) {
        getFrontend().getDataStore().removeBookmark(bookmark, panel);
    }

    /**
     * Tests if the specified time coordinate lies within the recorded data range.
     */
    public boolean isValidPosition(int xCoordMS) {
        // xCoordMS is relative to the viewport start. Zero or negative values are rejected, and
        // the shifted time must be strictly before the store's end time.
        return xCoordMS > 0 && xCoordMS + panel.getViewport().getStartTime() < getDataStore().getEndTime();
    }

    public void editBookmark(Bookmark bookmark) {
        if (bookmarkEditor == null) {
            bookmarkEditor = BookmarkEditorDialog.create(panel.getParentWindow());
        }
        bookmarkEditor.setBookmark(bookmark);
        bookmarkEditor.setVisible(true);
        // Listeners hear of a change only when the dialog does not report a cancel; this check
        // runs after setVisible returns.
        if (!bookmarkEditor.isCanceled()) {
            panel.getFrontend().bookmarkChanged(bookmark, panel);
        }
    }
}
