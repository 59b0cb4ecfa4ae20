package com.welneria.framework.gui.menu;

import com.welneria.framework.gui.toolbar.MenuBuilder;

/**
 * The entries of a view's left and right menus and of its popup menu, as ordered groups of a
 * {@link MenuBuilder}.
 */
public class MenuLayoutBuilder extends MenuBuilder {

  public MenuLayoutBuilder() {
    super();
  }
}
