/*
 * Bookmark table column that shows each timeline marker as a colored cell and sorts markers by
 * their text. The cell value is the marker itself, so the renderer can read the marker's color and
 * stroke from it.
 */
package com.zendeno.frontend.toplevel.common.bookmarks.columns;

import com.welneria.framework.gui.Renderers;
import com.welneria.framework.gui.table.CellRenderer;
import com.zendeno.core.model.TimelineMarker;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.result.table.BaseTablePanel;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.toplevel.common.CommonViewsMessages;
import com.zendeno.frontend.toplevel.common.bookmarks.BookmarksView;

import java.awt.Color;

public class BookmarkColumn extends ObjectColumn {

    public BookmarkColumn(BaseTablePanel<FrontendFrame, TimelineMarker, BookmarksView> model) {
        super(CommonViewsMessages.getString("bookmark.column"), model);
    }

    @Override
    public Object getValue(TimelineMarker t) {
        // The renderer below casts the value to `TimelineMarker`, so this must return the marker
        // itself.
        return t;
    }

    @Override
    public ColumnType getType() {
        return ColumnType.CUSTOM;
    }

    @Override
    protected CellRenderer createRenderer() {
        return new BookmarkRenderer();
    }

    @Override
    protected int getRowFactor() {
        return -1;
    }

    @Override
    public int compare(TimelineMarker o1, TimelineMarker o2) {
        // `String.compareTo` sorts case-sensitively, so "Zed" sorts before "alpha".
        return o1.getText().compareTo(o2.getText());
    }

    private static class BookmarkRenderer extends Renderers.PaddedColorCellRenderer {

        @Override
        protected Color getBackground(Object value) {
            // The cell background is the marker's own color.
            return ((TimelineMarker) value).getColor();
        }

        @Override
        protected boolean isHighlighted(Object value) {
            // This is a reference comparison against the `DASHED_STROKE` constant. Only markers
            // holding that exact object are highlighted.
            return ((TimelineMarker) value).getStroke() == TimelineMarker.DASHED_STROKE;
        }
    }
}
