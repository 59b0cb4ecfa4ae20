/*
 * Menu action that asks the given bookmark view to edit a bookmark. Its name, tooltip, edit
 * shortcut and edit icon are set as standard Swing Action properties.
 */
package com.zendeno.frontend.bookmarks.actions;

import com.welneria.framework.gui.MenuItemIconSupport;
import com.welneria.framework.gui.TreeIcons;
import com.welneria.framework.gui.keyboard.shortcuts.EditShortcut;
import com.zendeno.frontend.views.panels.bookmarks.BookmarkView;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class EditBookmarkAction
        extends MenuItemIconSupport {
  private BookmarkView bookmarks;

  public EditBookmarkAction(BookmarkView bookmarks) {
    this.bookmarks = bookmarks;
    putValue(Action.NAME, "Edit");
    putValue(Action.SHORT_DESCRIPTION, "Edit bookmark");
    putValue(Action.ACCELERATOR_KEY, EditShortcut.KEY);
    putValue(Action.SMALL_ICON, TreeIcons.EDIT);
  }

    @Override
    public void actionPerformed(ActionEvent e) {
      // The event is ignored, and the view from the constructor must be non-null when the action
      // fires.
      this.bookmarks.editBookmark();
    }
}
