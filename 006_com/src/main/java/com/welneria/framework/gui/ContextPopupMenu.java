package com.welneria.framework.gui;

/**
 * The context menu of a view: its menu items show no tool tips.
 */
public class ContextPopupMenu extends ToolTipFreePopupMenu {

  public ContextPopupMenu() {
    super();
  }
}
