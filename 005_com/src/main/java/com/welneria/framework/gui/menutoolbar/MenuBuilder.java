/*
 * Collects menu items and spacer markers in priority buckets, then flattens them into one array
 * for menus and popup menus. Buckets run in ascending key order, so PRIORITY_LOWEST items come
 * first, and append or prepend sets the order inside a bucket. getItems concatenates the buckets,
 * turns each spacer marker into a SPACER flag on the item that follows, and drops the markers. The
 * populate methods add a separator before each flagged item unless the menu is still empty.
 */
package com.welneria.framework.gui.menutoolbar;

import com.welneria.framework.gui.DefaultPopupMenu;
import com.welneria.framework.gui.ComponentHelper;
import com.welneria.framework.gui.ToolbarAction;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.TreeMap;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class MenuBuilder implements MenuItemSource {

  public static final Integer
    PRIORITY_LOWEST = 10, PRIORITY_LOW = 100, PRIORITY_MEDIUM = 200,
    PRIORITY_HIGH = 300, PRIORITY_HIGHEST = 400;

  // Marker object used to flag spacers.
  private static final Object spacerMarker = new Object();

  public static void populateMenu(JMenu menu, MenuItemSource source) {
    for (JMenuItem item : source.getItems()) {
      if (item.getClientProperty(SpacerKeys.SPACER) != null && menu.getMenuComponentCount() > 0) {
        menu.addSeparator();
      }
      menu.add(item);
    }
  }

  public MenuBuilder() {
    // The method reference hands updateComponents to ComponentHelper along with this builder;
    // updateComponents calls updateUI on each stored item.
    ComponentHelper.registerListener(this, MenuBuilder::updateComponents);
  }

  // Objects put into the value list can be of the following types:
  // - JMenuItem
  // - spacerMarker (a marker object for spacers)
  private TreeMap<Integer, LinkedList<Object>> groupedItems = new TreeMap<>();

  private boolean dirty = false;
  private JMenuItem[] cachedItems;

  private void updateComponents() {
    for (LinkedList<Object> actions : groupedItems.values()) {
      for (Object action : actions) {
        if (action instanceof JComponent) {
          JComponent com = (JComponent)action;
          com.updateUI();
        }
      }
    }
  }

  public JMenuItem addAction(Action action, Integer group) {
    JMenuItem item = createMenuItem(action);
    addItem(item, group);
    return item;
  }

  public void addItem(JMenuItem item, Integer group) {
    if (item != null) {
      getOrCreateGroup(group).addLast(item);
    }
  }

  public JMenuItem prependAction(Action action, Integer group) {
    JMenuItem item = createMenuItem(action);
    prependItem(item, group);
    return item;
  }

  /**
   * Unlike addItem, this stores a null item too; getItems then drops it through the JMenuItem
   * instance filter.
   */
  public void prependItem(JMenuItem item, Integer group) {
    getOrCreateGroup(group).addFirst(item);
  }

  public void addSpacer(Integer group) {
    getOrCreateGroup(group).addLast(spacerMarker);
  }

  public void prependSpacer(Integer group) {
    getOrCreateGroup(group).addFirst(spacerMarker);
  }

  public void addSeparator(Integer group) {
    addSpacer(group);
  }

  @Override
  public boolean hasItems() {
    // This becomes true on the first add or prepend, since each one goes through getOrCreateGroup;
    // nothing in this class sets it back.
    return dirty;
  }

  @Override
  public JMenuItem[] getItems() {
    // The bucket lists are copied into combined, so removing markers there leaves the stored
    // markers in place for the next rebuild.
    if (dirty || cachedItems == null) {
      LinkedList<Object> combined = new LinkedList<>();
      for (LinkedList<Object> items : groupedItems.values()) {
        combined.addAll(items);
      }
      markSpacers(combined);
      cachedItems = combined.stream()
          .filter(JMenuItem.class::isInstance)
          .map(JMenuItem.class::cast)
          .toArray(JMenuItem[]::new);
    }
    return cachedItems;
  }

  private LinkedList<Object> getOrCreateGroup(Integer group) {
    dirty = true;
    return groupedItems.computeIfAbsent(group, l -> new LinkedList<>());
  }

  /**
   * A run of markers collapses into one flag: [a, S, S, b] leaves [a, b] with b flagged. Trailing
   * markers, as in [a, S], are just removed. A leading marker flags the first item, which the
   * populate methods skip while the menu is empty.
   */
  private void markSpacers(LinkedList<Object> items) {
    Iterator<Object> it = items.iterator();
    while (it.hasNext()) {
      Object item = it.next();
      // Check if this is a spacer.
      while (item == spacerMarker) {
        // Remove the marker.
        it.remove();
        // Check if there is an item after this spacer.
        if (it.hasNext()) {
          item = it.next();
          // Mark this item as a spacer.
          if (item instanceof JMenuItem) {
            ((JMenuItem)item).putClientProperty(SpacerKeys.SPACER, Boolean.TRUE);
          }
        } else {
          // Exit the loop.
          item = null;
        }
      }
    }
  }

  public JPopupMenu createPopupMenu() {
    DefaultPopupMenu menu = new DefaultPopupMenu();
    populatePopupMenu(menu);
    return menu;
  }

  public void populatePopupMenu(JPopupMenu menu) {
    for (JMenuItem item : getItems()) {
      if (item.getClientProperty(SpacerKeys.SPACER) != null && menu.getComponentCount() > 0) {
        menu.addSeparator();
      }
      menu.add(item);
    }
  }

  public void populateMenu(JMenu menu) {
    populateMenu(menu, this);
  }

  private JMenuItem createMenuItem(Action action) {
    JMenuItem item;
    // A ToolbarAction builds and names its own menu entry; any other action gets a plain JMenuItem
    // bound to it.
    if (action instanceof ToolbarAction) {
      ToolbarAction toolbarAction = (ToolbarAction)action;
      item = toolbarAction.createMenuEntry();
      toolbarAction.setComponentName(item);
    } else {
      item = new JMenuItem(action);
    }
    return item;
  }

}
