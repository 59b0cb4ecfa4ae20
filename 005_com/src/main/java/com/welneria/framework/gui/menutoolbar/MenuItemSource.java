/*
 * Declares a source of menu items, read by populateMenu and CombinedMenuItemSource.
 */
package com.welneria.framework.gui.menutoolbar;

import javax.swing.JMenuItem;

public interface MenuItemSource {

  boolean hasItems();

  JMenuItem[] getItems();

}
