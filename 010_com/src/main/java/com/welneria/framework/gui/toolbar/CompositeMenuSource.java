/*
 * Joins two MenuItemSources into one item list, the first source's items followed by the second's,
 * and caches the result. getMenuItems rebuilds the list when either source reports dirty or after
 * a setter swapped in a different source. It marks the boundary with the spacer client property,
 * so MenuBuilder.addMenuItems puts a separator there.
 */
package com.welneria.framework.gui.toolbar;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class CompositeMenuSource implements MenuItemSource {

  private MenuItemSource first, second;
  private JMenuItem[] cachedItems;

  public CompositeMenuSource(MenuItemSource first, MenuItemSource second) {
    this.first = first;
    this.second = second;
  }

  public MenuItemSource getFirst() {
    return first;
  }

  public void setFirst(MenuItemSource first) {
    // Only a different source drops the cache; setting the same one again keeps it.
    if (this.first != first) {
      cachedItems = null;
    }
    this.first = first;
  }

  public MenuItemSource getSecond() {
    return second;
  }

  public void setSecond(MenuItemSource second) {
    if (this.second != second) {
      cachedItems = null;
    }
    this.second = second;
  }

  @Override
  public boolean isDirty() {
    return (first != null && first.isDirty()) || (second != null && second.isDirty());
  }

  @Override
  public JMenuItem[] getMenuItems() {
    if (isDirty() || cachedItems == null) {
      if (first == null && second == null) {
        cachedItems = new JMenuItem[0];
      } else if (first == null) {
        // With one source missing, the other source's own array is cached and returned, not a
        // copy.
        cachedItems = second.getMenuItems();
      } else if (second == null) {
        cachedItems = first.getMenuItems();
      } else {
        JMenuItem[] firstItems = first.getMenuItems();
        JMenuItem[] secondItems = second.getMenuItems();

        // Flag the first menu item of the second menu to be preceded by a spacer
        if (firstItems.length > 0 && secondItems.length > 0) {
          secondItems[0].putClientProperty("spacer", Boolean.TRUE);
        }

        // For example, 3 first items and 2 second items give 5 entries, and index 3 carries the
        // spacer flag.
        cachedItems = new JMenuItem[firstItems.length+secondItems.length];
        System.arraycopy(firstItems, 0, cachedItems, 0, firstItems.length);
        System.arraycopy(secondItems, 0, cachedItems, firstItems.length, secondItems.length);
      }
      
      // Trim preceding separators
      if (cachedItems.length > 0) {
        // Clearing the flag on the first item keeps a menu from starting with a separator; with
        // one source missing, this writes to that source's own item.
        cachedItems[0].putClientProperty("spacer", null);
      }
    }

    return cachedItems;
  }

  public void populateMenu(JMenu menu) {
    MenuBuilder.addMenuItems(menu, this);
  }

}
