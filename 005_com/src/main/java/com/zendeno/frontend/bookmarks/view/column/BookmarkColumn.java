/*
 * Bookmark table column that passes the whole marker as its cell value and draws it as a color
 * swatch. The nested renderer reads the marker's color and hatches the cell when its stroke is the
 * dashed stroke.
 */
package com.zendeno.frontend.bookmarks.view.column;

import com.welneria.framework.gui.TableUtils;
import com.welneria.framework.gui.quicksearch.SearchCellRenderer;
import com.zendeno.core.model.TimelineMarker;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.d.b.grid.BaseTablePanel;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.bookmarks.CommonMessages;
import com.zendeno.frontend.bookmarks.view.BookmarkTableModel;

import java.awt.Color;

public class BookmarkColumn extends AbstractColumn {

    public BookmarkColumn(BaseTablePanel<FrontendContext, TimelineMarker, BookmarkTableModel> grid) {
        super(CommonMessages.getString("bookmark.column"), grid);
    }


    @Override
    public Object getValue(TimelineMarker bookmark) {
        // The marker itself is the value because the renderer needs both its color and its stroke.
        return bookmark;
    }


    @Override
    public ColumnType getType() {
        return ColumnType.CUSTOM;
    }

    private static class BookmarkRenderer extends TableUtils.ColorCellRenderer {
        @Override
        protected Color getCellColor(Object value) {
            // The cast holds because getValue hands the renderer the TimelineMarker itself.
            TimelineMarker bookmark = (TimelineMarker) value;
            return bookmark.getColor();
        }

        @Override
        protected boolean isHatched(Object value) {
            TimelineMarker bookmark = (TimelineMarker) value;
            // This is an identity comparison against the shared DASHED_STROKE constant, so a
            // stroke that is equal but a distinct object is not hatched.
            return bookmark.getStroke() == TimelineMarker.DASHED_STROKE;
        }
    }

    @Override
    protected SearchCellRenderer createDefaultRenderer() {
        return new BookmarkRenderer();
    }


    /**
     * Orders markers by their text.
     */
    @Override
    public int compare(TimelineMarker b1, TimelineMarker b2) {
        return b1.getText().compareTo(b2.getText());
    }


    @Override
    protected int getAlignment() {
        return -1;
    }
}
