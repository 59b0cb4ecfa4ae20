/*
 * Supplies menu items; isDirty tells CompositeMenuSource to rebuild its cached list.
 */
package com.welneria.framework.gui.toolbar;

import javax.swing.JMenuItem;

public interface MenuItemSource {
  
  boolean isDirty();
  
  JMenuItem[] getMenuItems();
  
}
