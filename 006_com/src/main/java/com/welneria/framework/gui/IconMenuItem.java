package com.welneria.framework.gui;

import javax.swing.Action;

/**
 * A check box menu item for a toggle action that keeps the action's icon.
 */
public class IconMenuItem extends IconCheckBoxMenuItem {

  public IconMenuItem(Action action) {
    super(action);
  }
}
