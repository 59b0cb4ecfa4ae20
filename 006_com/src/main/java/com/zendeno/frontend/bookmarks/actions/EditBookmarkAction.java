/*
 * Toolbar action labelled "Edit" that, when triggered, asks the bookmark view given to its
 * constructor to edit the selected bookmark.
 */
package com.zendeno.frontend.bookmarks.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.IconLoader;
import com.welneria.framework.gui.listedit.actions.EditAction;
import com.zendeno.frontend.bookmarks.BookmarkView;

import java.awt.event.ActionEvent;

public class EditBookmarkAction extends ToolbarAction
{
  private BookmarkView bookmarkManager;


  public EditBookmarkAction(BookmarkView bookmarkView)
  {
    bookmarkManager = bookmarkView;
    putValue(NAME, "Edit");
    putValue(SHORT_DESCRIPTION, "Edit bookmark");
    // Reuses the list-edit action's accelerator instead of defining a keystroke of its own.
    putValue(ACCELERATOR_KEY, EditAction.acceleratorKey);
    putValue(SMALL_ICON, IconLoader.editIcon16);
  }


  @Override
  public void actionPerformed(ActionEvent actionEvent)
  {
    bookmarkManager.editSelectedBookmark();
  }
}
