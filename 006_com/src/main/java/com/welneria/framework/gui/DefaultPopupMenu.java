package com.welneria.framework.gui;

/**
 * The popup menu the views and buttons use: its menu items show no tool tips.
 */
public class DefaultPopupMenu extends ToolTipFreePopupMenu {

  public DefaultPopupMenu() {
    super();
  }
}
