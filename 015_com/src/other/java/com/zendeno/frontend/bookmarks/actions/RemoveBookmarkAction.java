/*
 * Menu action that asks the given bookmark view to remove its selection. Its name, tooltip, delete
 * shortcut and remove icon are set as standard Swing Action properties.
 */
package com.zendeno.frontend.bookmarks.actions;

import com.welneria.framework.gui.MenuItemIconSupport;
import com.welneria.framework.gui.TreeIcons;
import com.welneria.framework.gui.keyboard.shortcuts.DeleteShortcut;
import com.zendeno.frontend.views.panels.bookmarks.BookmarkView;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class RemoveBookmarkAction
        extends MenuItemIconSupport {
  private BookmarkView bookmarks;

  public RemoveBookmarkAction(BookmarkView bookmarks) {
    this.bookmarks = bookmarks;
    putValue(Action.NAME, "Remove");
    putValue(Action.SHORT_DESCRIPTION, "Remove selection");
    putValue(Action.ACCELERATOR_KEY, DeleteShortcut.KEY);
    putValue(Action.SMALL_ICON, TreeIcons.REMOVE);
  }

    @Override
    public void actionPerformed(ActionEvent e) {
      // The event is ignored. What gets removed is decided by the view's own selection.
      this.bookmarks.removeSelected();
    }
}
