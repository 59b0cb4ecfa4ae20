/*
 * Base for bookmark table columns. It stores the column id and a context reference to the bookmark
 * panel, runs initialize() at the end of construction and makes columns unsortable.
 */
package com.zendeno.frontend.bookmarks.columns;

import com.zendeno.core.model.Bookmark;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.common.ui.columns.ColumnBase;
import com.zendeno.frontend.common.ui.columns.ContextRef;
import com.zendeno.frontend.views.panels.bookmarks.BookmarkPanel;

public abstract class AbstractBookmarkColumn
        extends ColumnBase<Bookmark> {
  private ContextRef<FrontendContext, BookmarkPanel> bookmarkSource;

  public AbstractBookmarkColumn(String id, ContextRef<FrontendContext, BookmarkPanel> bookmarkSource) {
    super(id);
    this.bookmarkSource = bookmarkSource;
    // bookmarkSource is assigned first, so anything initialize() reaches through getBookmarkSource
    // already has it.
    initialize();
  }

    @Override
    protected boolean isSortable() {
      return false;
    }

  protected ContextRef<FrontendContext, BookmarkPanel> getBookmarkSource() {
    return this.bookmarkSource;
  }
}
