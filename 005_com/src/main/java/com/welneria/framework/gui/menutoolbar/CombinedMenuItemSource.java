/*
 * Joins two menu item sources into one array, with the first source's items first, and flags the
 * second group's first item so that a separator goes between the groups. getItems caches the
 * result, the setters drop the cache when a source is replaced, and populateMenu hands this object
 * to MenuBuilder.
 */
package com.welneria.framework.gui.menutoolbar;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class CombinedMenuItemSource implements MenuItemSource {

  private MenuItemSource firstSource, secondSource;
  private JMenuItem[] cachedItems;

  public CombinedMenuItemSource(MenuItemSource first, MenuItemSource second) {
    this.firstSource = first;
    this.secondSource = second;
  }

  public MenuItemSource getFirstSource() {
    return firstSource;
  }

  public void setFirstSource(MenuItemSource firstSource) {
    if (this.firstSource != firstSource) {
      cachedItems = null;
    }
    this.firstSource = firstSource;
  }

  public MenuItemSource getSecondSource() {
    return secondSource;
  }

  public void setSecondSource(MenuItemSource secondSource) {
    if (this.secondSource != secondSource) {
      cachedItems = null;
    }
    this.secondSource = secondSource;
  }

  @Override
  public boolean hasItems() {
    return (firstSource != null && firstSource.hasItems())
           || (secondSource != null && secondSource.hasItems());
  }

  @Override
  public JMenuItem[] getItems() {
    // The cached array is reused only while neither child reports hasItems; any true answer
    // rebuilds it.
    if (!hasItems() && cachedItems != null) {
      return cachedItems;
    }
    // With one source null, the other child's array itself is returned, so the flag clearing below
    // acts on that child's first item.
    if (firstSource == null && secondSource == null) {
      cachedItems = new JMenuItem[0];
    } else if (firstSource == null) {
      cachedItems = secondSource.getItems();
    } else if (secondSource == null) {
      cachedItems = firstSource.getItems();
    } else {
      // Merge.
      JMenuItem[] firstItems = firstSource.getItems();
      JMenuItem[] secondItems = secondSource.getItems();
      if (firstItems.length > 0 && secondItems.length > 0) {
        // Add a separator before the second group.
        secondItems[0].putClientProperty(SpacerKeys.SPACER, Boolean.TRUE);
      }
      cachedItems = new JMenuItem[firstItems.length + secondItems.length];
      System.arraycopy(firstItems, 0, cachedItems, 0, firstItems.length);
      System.arraycopy(secondItems, 0, cachedItems, firstItems.length, secondItems.length);
    }

    // Do not generate a separator before the first item.
    if (cachedItems.length > 0) {
      cachedItems[0].putClientProperty(SpacerKeys.SPACER, null);
    }

    return cachedItems;
  }

  public void populateMenu(JMenu menu) {
    MenuBuilder.populateMenu(menu, this);
  }

}
