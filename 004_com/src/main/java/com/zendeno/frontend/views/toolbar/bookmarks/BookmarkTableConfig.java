/*
 * Builds the bookmark table's configuration, adding the view's edit and remove actions and a
 * separator after the items the base configuration contributes.
 */
package com.zendeno.frontend.views.toolbar.bookmarks;

import com.welneria.framework.gui.menu.ContentElement;
import com.zendeno.frontend.display.base.table.TableConfig;

public class BookmarkTableConfig extends TableConfig
{
  private BookmarksView view;

  public BookmarkTableConfig(BookmarksView view)
  {
    super(view);
    this.view = view;
    build();
  }

  @Override
  protected void populate(ContentElement tt)
  {
    super.populate(tt);

    tt.addItem(view.getEditAction(), ContentElement.PRIORITY_NORMAL);
    tt.addItem(view.getRemoveAction(), ContentElement.PRIORITY_NORMAL);
    tt.addSeparator(ContentElement.PRIORITY_NORMAL);
  }
}
