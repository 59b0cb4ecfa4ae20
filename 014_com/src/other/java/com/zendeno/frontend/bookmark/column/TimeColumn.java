/*
 * Time column of the bookmark table. The cell value is the bookmark timestamp multiplied by 10000,
 * shown by a DateFormats renderer tied to the owning session frame. The default width is 300 and
 * the row height factor is 2.
 */
package com.zendeno.frontend.bookmark.column;

import com.welneria.framework.gui.quicksearch.HighlightTableCellRenderer;
import com.zendeno.core.model.Bookmark;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.widgets.DurationFormatter;
import com.zendeno.frontend.table.ColumnSortType;
import com.zendeno.frontend.table.TableView;
import com.zendeno.frontend.bookmarks.BookmarkTableModel;
import com.zendeno.frontend.table.render.DateFormats;

public class TimeColumn extends BookmarkColumn {
    public TimeColumn(TableView<SessionFrame, BookmarkTableModel> bookmarkView) {
        super("Time", bookmarkView);
    }

    @Override
    public Object getValue(Bookmark bookmark) {
        // The multiplication is done in long arithmetic, so a timestamp of 5 becomes 50000.
        // Timestamps larger than Long.MAX_VALUE / 10000 overflow without any error.
        return 10000L * bookmark.getTimestamp();
    }

    @Override
    protected ColumnSortType getType() {
        return ColumnSortType.CUSTOM;
    }

    @Override
    protected HighlightTableCellRenderer createRenderer() {
        // getBookmarkSource() is already set here, because the base constructor stores the view
        // before it calls initialize().
        return new DateFormats(getBookmarkSource().getOwner(), true, true, true, DurationFormatter.DurationUnit.MILLISECONDS);
    }

    @Override
    protected int getDefaultWidth() {
        return 300;
    }

    @Override
    protected int getRowHeightFactor() {
        return 2;
    }
}
