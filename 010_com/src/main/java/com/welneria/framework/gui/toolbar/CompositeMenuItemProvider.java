package com.welneria.framework.gui.toolbar;

import javax.swing.JMenu;

/**
 * Joins the menu items of two providers, the first provider's items before the second's; either may
 * be null.
 */
public class CompositeMenuItemProvider extends CompositeMenuSource implements MenuItemProvider {

  public CompositeMenuItemProvider(MenuItemSource first, MenuItemSource second) {
    super(first, second);
  }

  /** Adds the joined items to the menu, a separator where the second provider's items start. */
  public void addTo(JMenu menu) {
    MenuBuilder.addMenuItems(menu, this);
  }
}
