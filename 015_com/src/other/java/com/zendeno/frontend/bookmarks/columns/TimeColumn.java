/*
 * Column that shows each bookmark's duration through a TimeFormat renderer in milliseconds, with
 * width 300.
 */
package com.zendeno.frontend.bookmarks.columns;

import com.welneria.framework.gui.table.CellRenderer;
import com.zendeno.core.model.Bookmark;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.common.ui.TimeScale;
import com.zendeno.frontend.common.ui.columns.ColumnType;
import com.zendeno.frontend.common.ui.columns.ContextRef;
import com.zendeno.frontend.views.panels.bookmarks.BookmarkPanel;
import com.zendeno.frontend.views.panels.format.TimeFormat;

public class TimeColumn
        extends AbstractBookmarkColumn {
  public TimeColumn(ContextRef<FrontendContext, BookmarkPanel> bookmarkSource) {
    super("Time", bookmarkSource);
  }

    @Override
    public Object getValue(Bookmark bookmark) {
      // The duration is scaled by 10000 before formatting. For example, a duration of 5 yields
      // 50000.
      return Long.valueOf(bookmark.getDuration() * 10000L);
    }

    @Override
    protected ColumnType getType() {
      return ColumnType.CUSTOM;
    }

    @Override
    protected CellRenderer createRenderer() {
      // The context is read from the bookmark source each time a renderer is created, with three
      // boolean flags all true.
      return new TimeFormat(getBookmarkSource().getContext(), true, true, true, TimeScale.Unit.MILLISECONDS);
    }

    @Override
    protected int getWidth() {
      return 300;
    }

    @Override
    protected int getAlignment() {
      return 2;
    }
}
