/*
 * Declares how table rows and samples map to bookmarks, formatted times and tooltip text, along
 * with adding, editing, removing and exporting bookmarks.
 */
package com.zendeno.frontend.d.b.charts;

import com.zendeno.core.model.Bookmark;

import java.io.File;
import java.io.PrintWriter;
import java.util.List;

public interface RowModel {
    
    void writeBookmarks(PrintWriter pw, File bookmarkPath);

    String formatTime(int row);

    Bookmark findBookmarkAt(int row, int column);

    List getBookmarksBetween(int row, int sampleCount);

    void addBookmarkAt(int row);

    void addBookmark(Bookmark bookmark);

    void removeBookmark(Bookmark bookmark);

    boolean isInRange(int time);

    void editBookmark(Bookmark bookmark);

    String getTooltipText(int sample);
}
