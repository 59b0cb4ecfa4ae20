package com.welneria.framework.gui.menu;

/**
 * A window whose tool bar follows the icon mode setting: it resizes its tool bar when the mode
 * changes.
 */
public interface IconModeListener {

  void updateToolBarSize();
}
