/*
 * Swing action labelled "Remove" that uses the list editor's delete key stroke and remove icon.
 * When it fires, it calls the panel's removeSelection, so what it removes depends on the bookmark
 * panel's current selection.
 */
package com.zendeno.frontend.bookmarks.actions;

import com.zendeno.frontend.views.data.bookmarks.BookmarkPanel;
import com.sylanex.ui.widgets.BaseAction;
import com.sylanex.widgets.ButtonIcons;
import com.sylanex.widgets.ListEditorPanel;

import java.awt.event.ActionEvent;

public class RemoveBookmarkAction extends BaseAction
{

  private BookmarkPanel panel;

  public RemoveBookmarkAction(BookmarkPanel panel)
  {
    this.panel = panel;
    putValue(NAME, "Remove");
    putValue(SHORT_DESCRIPTION, "Remove selection");
    putValue(ACCELERATOR_KEY, ListEditorPanel.DELETE_KEY_STROKE);
    putValue(SMALL_ICON, ButtonIcons.REMOVE);
  }

  @Override
  public void actionPerformed(ActionEvent event)
  {
    panel.removeSelection();
  }
}
