/*
 * Swing action labelled "Edit" that uses the list editor's edit key stroke and icon. When it
 * fires, it calls the panel's editSelection, so what it edits depends on the bookmark panel's
 * current selection.
 */
package com.zendeno.frontend.bookmarks.actions;

import com.zendeno.frontend.views.data.bookmarks.BookmarkPanel;
import com.sylanex.ui.widgets.BaseAction;
import com.sylanex.widgets.ButtonIcons;
import com.sylanex.widgets.ListEditorPanel;

import java.awt.event.ActionEvent;

public class EditBookmarkAction extends BaseAction
{
  private BookmarkPanel panel;

  public EditBookmarkAction(BookmarkPanel panel)
  {
    this.panel = panel;
    putValue(NAME, "Edit");
    putValue(SHORT_DESCRIPTION, "Edit bookmark");
    putValue(ACCELERATOR_KEY, ListEditorPanel.EDIT_KEY_STROKE);
    putValue(SMALL_ICON, ButtonIcons.EDIT);
  }

  @Override
  public void actionPerformed(ActionEvent e)
  {
    panel.editSelection();
  }
}
