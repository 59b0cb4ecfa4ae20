/*
 * Base class for bookmark table columns. It stores the column source before calling initialize()
 * and turns sorting off unless a subclass overrides isSortable(). Subclasses reach the source
 * through getBookmarks(), for example to find its owner window when they build a renderer.
 */
package com.zendeno.frontend.bookmarks.columns;

import com.zendeno.core.events.Bookmark;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.display.base.columns.AbstractColumn;
import com.zendeno.frontend.display.base.columns.ColumnSource;
import com.zendeno.frontend.views.toolbar.bookmarks.BookmarkTableModel;

public abstract class AbstractBookmarkColumn extends AbstractColumn<Bookmark> {
    private ColumnSource<MainWindow,BookmarkTableModel> bookmarks;

    public AbstractBookmarkColumn(String name, ColumnSource<MainWindow,BookmarkTableModel> bookmarks) {
        super(name);

        // Assigned before initialize() runs, so anything reached from there through getBookmarks()
        // sees this value.
        this.bookmarks = bookmarks;
        initialize();
    }

    @Override
    protected boolean isSortable() {
        return false;
    }

    protected ColumnSource<MainWindow,BookmarkTableModel> getBookmarks() {
        return bookmarks;
    }
}
