/*
 * Column that shows a bookmark's time, scaled by 10000, through a time renderer bound to the
 * column source's owner window at millisecond resolution. It asks for a preferred width of 300 and
 * has sort priority 2, above the bookmark column's -1.
 */
package com.zendeno.frontend.bookmarks.columns;

import com.welneria.framework.gui.components.ButtonPanelBase;
import com.zendeno.core.events.Bookmark;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.display.base.DurationFormat;
import com.zendeno.frontend.display.base.columns.ColumnSource;
import com.zendeno.frontend.display.base.columns.SortMode;
import com.zendeno.frontend.views.toolbar.bookmarks.BookmarkTableModel;
import com.zendeno.frontend.views.toolbar.renderers.TimeRenderModel;

public class TimeColumn extends AbstractBookmarkColumn {
    public TimeColumn(ColumnSource<MainWindow,BookmarkTableModel> columnSource) {
        super(FrontendMessages.getMessage("time.column"), columnSource);
    }

    @Override
    public Object getValue(Bookmark bookmark) {
        // The L literal makes the multiplication long arithmetic, so a stored time of 3 becomes
        // 30000L and large times do not overflow an int.
        return bookmark.getTime() * 10000L;
    }

    @Override
    protected SortMode getSortMode() {
        return SortMode.CUSTOM;
    }

    @Override
    protected ButtonPanelBase createRenderer() {
        // Needs the column source that the base constructor stores before initialize(), so that
        // getOwner() has a source to read from.
        return new TimeRenderModel(getBookmarks().getOwner(), true, true, true, DurationFormat.Resolution.MILLISECONDS);
    }

    @Override
    protected int getPreferredWidth() {
        return 300;
    }

    @Override
    protected int getSortPriority() {
        return 2;
    }
}
