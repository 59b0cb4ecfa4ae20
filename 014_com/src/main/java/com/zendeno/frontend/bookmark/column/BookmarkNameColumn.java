/*
 * Shows each bookmark under the heading "Bookmark". The cell value is the bookmark itself, so the
 * renderer can read its colour and marker type, and rows sort by bookmark name.
 */
package com.zendeno.frontend.bookmark.column;

import com.welneria.framework.gui.TableSupport;
import com.welneria.framework.gui.quicksearch.HighlightTableCellRenderer;
import com.zendeno.core.model.Bookmark;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.table.ColumnSortType;
import com.zendeno.frontend.table.TableView;
import com.zendeno.frontend.bookmarks.BookmarkTableModel;

import java.awt.Color;

public class BookmarkNameColumn extends BookmarkColumn {
    public BookmarkNameColumn(TableView<SessionFrame, BookmarkTableModel> bookmarkView) {
        super("Bookmark", bookmarkView);
    }

    /**
     * Returns the whole bookmark rather than one field, because BookmarkRenderer casts the cell
     * value back to Bookmark.
     */
    @Override
    public Object getValue(Bookmark bookmark) {
        return bookmark;
    }

    @Override
    protected ColumnSortType getType() {
        return ColumnSortType.CUSTOM;
    }

    @Override
    protected HighlightTableCellRenderer createRenderer() {
        return new BookmarkRenderer();
    }

    /**
     * Sorts with String.compareTo, so the order is case-sensitive and uppercase comes first:
     * "Zeta" sorts before "alpha". A null name on either side throws NullPointerException.
     */
    @Override
    public int compare(Bookmark o1, Bookmark o2) {
        return o1.getName().compareTo(o2.getName());
    }

    @Override
    protected int getRowHeightFactor() {
        return -1;
    }

    /**
     * Fills the colour swatch from the bookmark's colour. It marks the swatch highlighted only
     * when the marker type equals HIGHLIGHTED_MARKER, and it casts every element to Bookmark.
     */
    private static class BookmarkRenderer extends TableSupport.ColorSwatchRenderer {
        @Override
        protected Color getColor(Object element) {
            return ((Bookmark) element).getColor();
        }

        @Override
        protected boolean isHighlighted(Object element) {
            return ((Bookmark) element).getMarkerType() == Bookmark.HIGHLIGHTED_MARKER;
        }
    }
}
