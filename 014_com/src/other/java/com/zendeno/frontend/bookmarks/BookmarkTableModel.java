/*
 * Table model for the bookmark view, in which every row object is a Bookmark: convertRow casts
 * each row, and filterRows passes the list through unchanged. After the inherited columns it adds
 * a sortable and filterable main column and an info column left at its defaults.
 */
package com.zendeno.frontend.bookmarks;

import com.zendeno.core.calltree.Bookmark;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.table.SortableTableModel;
import com.zendeno.frontend.table.TableView;
import com.zendeno.frontend.ui.views.bookmarks.columns.BookmarkInfoColumn;
import com.zendeno.frontend.ui.views.bookmarks.columns.BookmarkMainColumn;

import java.util.ArrayList;
import java.util.List;

public class BookmarkTableModel extends SortableTableModel {

    public BookmarkTableModel(TableView owner) {
        super(owner);
    }

    protected Bookmark toBookmark(Object entry) {
        return (Bookmark) entry;
    }

    @Override
    protected void defineColumns(List columns) {
        super.defineColumns(columns);
        TableView<SessionFrame, BookmarkTableModel> owner = getOwner();
        columns.add(new BookmarkMainColumn(owner).setSortable(true).setFilterable(true));
        columns.add(new BookmarkInfoColumn(owner));
    }

    @Override
    public TableView<SessionFrame, BookmarkTableModel> getOwner() {
        return super.getOwner();
    }

    @Override
    protected ArrayList filterRows(ArrayList rows) {
        return rows;
    }

    @Override
    protected Object convertRow(Object row) {
        return toBookmark(row);
    }
}
