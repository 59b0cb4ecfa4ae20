/*
 * Toolbar action labelled "Remove" that passes each trigger to the bookmark view's deletion of the
 * selected bookmarks. It reuses the list-edit remove action's accelerator and the shared remove
 * icon.
 */
package com.zendeno.frontend.bookmarks.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.IconLoader;
import com.welneria.framework.gui.listedit.actions.RemoveAction;
import com.zendeno.frontend.bookmarks.BookmarkView;

import java.awt.event.ActionEvent;

public class RemoveBookmarkAction extends ToolbarAction
{
  private BookmarkView bookmarkManager;


  public RemoveBookmarkAction(BookmarkView bookmarkManager)
  {
    this.bookmarkManager = bookmarkManager;
    putValue(NAME, "Remove");
    putValue(SHORT_DESCRIPTION, "Remove selection");
    putValue(ACCELERATOR_KEY, RemoveAction.acceleratorKey);
    putValue(SMALL_ICON, IconLoader.removeIcon);
  }


  @Override
  public void actionPerformed(ActionEvent actionEvent)
  {
    // The view's current selection decides which bookmarks go; the event itself carries nothing
    // used here.
    bookmarkManager.deleteSelectedBookmarks();
  }
}
