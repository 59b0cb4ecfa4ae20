package com.welneria.codeeditor.view;

import com.welneria.codeeditor.action.EditorAction;

import java.awt.Component;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Brings the editor actions of a menu up to date each time the menu opens: their enabled state,
 * and the check mark of check box items.
 */
class MenuPopupListener implements PopupMenuListener {

  public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
    for (Component component : ((JPopupMenu)e.getSource()).getComponents()) {
      if (component instanceof JMenuItem item) {
        Action action = item.getAction();
        if (action instanceof EditorAction<?> editorAction) {
          editorAction.updateState();
          if (item instanceof JCheckBoxMenuItem checkBoxItem) {
            editorAction.updateMenuItem(checkBoxItem);
          }
        }
      }
    }
  }

  public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
  }

  public void popupMenuCanceled(PopupMenuEvent e) {
  }
}
