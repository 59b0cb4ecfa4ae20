/*
 * Column whose value is the Bookmark object itself, drawn as a color cell. The renderer uses the
 * bookmark's color and enables the cell only for ACTIVE bookmarks. Bookmarks compare by name.
 */
package com.zendeno.frontend.bookmarks.columns;

import com.welneria.framework.gui.Renderers;
import com.welneria.framework.gui.table.CellRenderer;
import com.zendeno.core.model.Bookmark;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.common.ui.columns.ColumnType;
import com.zendeno.frontend.common.ui.columns.ContextRef;
import com.zendeno.frontend.views.panels.bookmarks.BookmarkPanel;

import java.awt.Color;

public class BookmarkColumn
        extends AbstractBookmarkColumn {
  public BookmarkColumn(ContextRef<FrontendContext, BookmarkPanel> bookmarkSource) {
    super("Bookmark", bookmarkSource);
  }

    @Override
    public Object getValue(Bookmark bookmark) {
      return bookmark;
    }

    @Override
    protected ColumnType getType() {
      return ColumnType.CUSTOM;
    }

    @Override
    protected CellRenderer createRenderer() {
      return new BookmarkRenderer();
    }

    @Override
    public int compare(Bookmark b1, Bookmark b2) {
      // Uses String.compareTo, so ordering is case-sensitive and a null name on b1 throws
      // NullPointerException.
      return b1.getName().compareTo(b2.getName());
    }

    @Override
    protected int getAlignment() {
      return -1;
    }

  private static class BookmarkRenderer extends Renderers.ColorRenderer {
    @Override
    protected Color getColor(Object value) {
      // The cast relies on getValue returning the Bookmark itself.
      Bookmark bookmark = (Bookmark)value;
      return bookmark.getColor();
    }

      @Override
      protected boolean isEnabled(Object value) {
        Bookmark bookmark = (Bookmark)value;
        // Any status other than ACTIVE renders the color cell as disabled.
        return (bookmark.getStatus() == Bookmark.ACTIVE);
      }
  }
}
