package com.welneria.framework.gui;

/**
 * A popup menu whose menu items show no tool tips.
 */
public class ExtendedPopupMenu extends ToolTipFreePopupMenu {

  public ExtendedPopupMenu() {
    super();
  }
}
