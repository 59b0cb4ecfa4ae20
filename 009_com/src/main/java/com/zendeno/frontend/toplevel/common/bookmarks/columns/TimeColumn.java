/*
 * Bookmark table column that shows each marker's position as a time. It uses a time cell renderer
 * built from the owning frame's display settings, with a millisecond unit.
 */
package com.zendeno.frontend.toplevel.common.bookmarks.columns;

import com.welneria.framework.gui.table.CellRenderer;
import com.zendeno.core.model.TimelineMarker;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.result.common.TimeFormat;
import com.zendeno.frontend.result.table.BaseTablePanel;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.toplevel.common.bookmarks.BookmarksView;
import com.zendeno.frontend.toplevel.common.renderers.TimeCellRenderer;

public class TimeColumn extends ObjectColumn {

    public TimeColumn(BaseTablePanel<FrontendFrame, TimelineMarker, BookmarksView> model) {
        super(FrontendMessages.getMessage("time.column"), model);
    }

    @Override
    public Object getValue(TimelineMarker coloredLabel) {
        // The long literal makes the product a long, so an int position cannot overflow here. For
        // example, position 3 yields 30000.
        return coloredLabel.getPosition() * 10000L;
    }

    @Override
    public ColumnType getType() {
        return ColumnType.CUSTOM;
    }

    @Override
    protected CellRenderer createRenderer() {
        // The frame comes from `getModel`, which is already available because `ObjectColumn`
        // stores the panel before calling `init`.
        return new TimeCellRenderer((FrontendFrame) getModel().getFrame(),
                true, true, true, ((FrontendFrame) getModel().getFrame()).getDisplaySettings(),
                TimeFormat.Unit.MILLISECONDS);
    }

    @Override
    protected int getDefaultWidth() {
        return 300;
    }

    @Override
    protected int getRowFactor() {
        return 2;
    }
}
