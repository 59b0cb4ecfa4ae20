package com.welneria.framework.gui;

import javax.swing.Action;

/**
 * A submenu whose items keep their icons and show no tool tips.
 */
public class IconMenu extends ShortcutMenu {

  public IconMenu(String name) {
    super(name);
  }

  public IconMenu(Action action) {
    super(action);
  }
}
