/*
 * Base class for the bookmark table's columns. Each subclass supplies a column heading and shares
 * the bookmark table view, which subclasses read through getBookmarkSource() when they build
 * renderers.
 */
package com.zendeno.frontend.bookmark.column;

import com.zendeno.core.model.Bookmark;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.table.ColumnDefinition;
import com.zendeno.frontend.table.TableView;
import com.zendeno.frontend.bookmarks.BookmarkTableModel;

public abstract class BookmarkColumn extends ColumnDefinition<Bookmark> {
    private TableView<SessionFrame, BookmarkTableModel> tableView;

    public BookmarkColumn(String name, TableView<SessionFrame, BookmarkTableModel> bookmarkView) {
        super(name);
        this.tableView = bookmarkView;
        // Runs only after the view is stored, so anything reached from initialize() already sees
        // the view.
        initialize();
    }

    @Override
    protected boolean shouldInit() {
        return false;
    }

    protected TableView<SessionFrame, BookmarkTableModel> getBookmarkSource() {
        return tableView;
    }
}
