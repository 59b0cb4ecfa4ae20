/*
 * Bookmark table column that shows each marker's position as a time. It renders the scaled
 * position with a time renderer built from the panel context's time scale, in milliseconds.
 */
package com.zendeno.frontend.bookmarks.view.column;

import com.welneria.framework.gui.quicksearch.SearchCellRenderer;
import com.zendeno.core.model.TimelineMarker;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.d.display.DurationFormat;
import com.zendeno.frontend.d.b.grid.BaseTablePanel;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.bookmarks.view.BookmarkTableModel;
import com.zendeno.frontend.timeline.renderers.TimeRenderer;

public class TimeColumn extends AbstractColumn {
    public TimeColumn(BaseTablePanel<FrontendContext, TimelineMarker, BookmarkTableModel> grid) {
        super(FrontendMessages.getMessage("time.column"), grid);
    }


    @Override
    public Object getValue(TimelineMarker bookmark) {
        // Multiplies by the long 10000, so the product is computed as a long: a position of 3
        // gives 30000.
        return bookmark.getPosition() * 10000L;
    }


    @Override
    public ColumnType getType() {
        return ColumnType.CUSTOM;
    }

    @Override
    protected SearchCellRenderer createDefaultRenderer() {
        // The renderer is built on each call from the provider's current context, so the panel
        // must already have its context when the renderer is created.
        return new TimeRenderer(getProvider().getContext(), true, true, true, getProvider().getContext().getTimeScale(), DurationFormat.Unit.MILLISECONDS);
    }


    @Override
    protected int getDefaultWidth() {
        return 300;
    }


    @Override
    protected int getAlignment() {
        return 2;
    }
}
