package com.welneria.framework.gui;

/**
 * A popup menu whose menu items show no tool tips.
 */
public class DropDownMenu extends ToolTipFreePopupMenu {

  public DropDownMenu() {
    super();
  }
}
