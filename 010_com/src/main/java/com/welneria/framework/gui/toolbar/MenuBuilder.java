package com.welneria.framework.gui.toolbar;

import com.welneria.framework.gui.ComponentConfigurer;
import com.welneria.framework.gui.ToolTipFreePopupMenu;
import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.actions.ActionContainer;

import java.util.Collection;
import java.util.LinkedList;
import java.util.TreeMap;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

/**
 * Collects menu items in priority groups; a lower group key comes first in the menu because the
 * TreeMap keeps the keys in ascending order. Components and glue can be added too; a menu shows
 * the items only, {@link #fillToolBar(JToolBar)} shows all entries.
 */
public class MenuBuilder implements MenuItemProvider, ActionContainer {

  public static final Integer PRIORITY_TOP = 10;
  public static final Integer PRIORITY_FIRST = PRIORITY_TOP;
  public static final Integer PRIORITY_HIGH = 100;
  public static final Integer PRIORITY_NORMAL = 200;
  public static final Integer PRIORITY_LOW = 300;
  public static final Integer PRIORITY_BOTTOM = 400;
  public static final Integer PRIORITY_LAST = PRIORITY_BOTTOM;
  public static final Integer NORMAL = PRIORITY_NORMAL;
  public static final Integer DEFAULT_GROUP = PRIORITY_NORMAL;
  public static final Integer BASE_ORDER = PRIORITY_NORMAL;

  /** Groups of the editor menus, in menu order. */
  public static final Integer GROUP_EDIT = PRIORITY_HIGH;
  public static final Integer GROUP_DEFAULT = PRIORITY_NORMAL;
  public static final Integer GROUP_SETTINGS = PRIORITY_LOW;
  public static final Integer GROUP_HELP = PRIORITY_BOTTOM;

  /** Marker to designate that the next menu item should be preceded by a spacer */
  private static final Object SEPARATOR_MARKER = new Object();
  /** Marker for a glue that pushes the following tool bar entries to the far end. */
  private static final Object GLUE_MARKER = new Object();
  
  public static void addMenuItems(JMenu menu, MenuItemSource source) {
    JMenuItem[] items = source.getMenuItems();
    for (JMenuItem item : items) {
      // Add a separator
      if (item.getClientProperty("spacer") != null && menu.getMenuComponentCount() > 0) {
        menu.addSeparator();
      }
      menu.add(item);
    }
  }
  
  public MenuBuilder() {
    ComponentConfigurer.addListener(this, MenuBuilder::refreshUI);
  }

  private void refreshUI() {
    for (LinkedList<Object> group : groups.values()) {
      for (Object obj : group) {
        if (obj instanceof JComponent) {
          ((JComponent)obj).updateUI();
        }
      }
    }
  }
  
  /**
   * Each group key maps to its entries in order: menu items, and SEPARATOR_MARKER objects that are
   * removed when the list is built.
   */
  private TreeMap<Integer, LinkedList<Object>> groups = new TreeMap<>();
  private boolean dirty = false;
  private JMenuItem[] cachedItems;
  /** The group of the entries added with a null group. */
  private Integer order = PRIORITY_NORMAL;

  /** Sets the group that the entries added without a group go into. */
  public void setOrder(Integer order) {
    this.order = order;
  }

  @Override
  public JMenuItem add(Action action, Integer group) {
    return addAction(action, group);
  }

  @Override
  public JMenuItem add(JMenuItem item, Integer group) {
    return addItem(item, group);
  }

  @Override
  public JComponent add(JComponent component, Integer group) {
    return addComponent(component, group);
  }

  public JMenuItem add(Action action) {
    return addAction(action, order);
  }

  public JMenuItem addAction(Action action, Integer group) {
    var item = createItem(action);
    addItem(item, group);
    return item;
  }

  public JMenuItem addItem(JMenuItem item, Integer group) {
    if (item != null) {
      // A null item is ignored here, but prependItem has no such check.
      getGroup(group).addLast(item);
    }
    return item;
  }

  /** Adds a check box item for a toggle action. */
  public JMenuItem addCheckItem(Action action, Integer group) {
    return addItem(new JCheckBoxMenuItem(action), group);
  }

  /** Adds a check box item for a toggle action. */
  public JMenuItem addToggleAction(Action action, Integer group) {
    if (action instanceof ToolbarAction toolbarAction) {
      JMenuItem item = toolbarAction.createMenuItem();
      toolbarAction.setComponentName(item);
      return addItem(item, group);
    }
    return addCheckItem(action, group);
  }

  public JMenu addMenu(JMenu menu, Integer group) {
    addItem(menu, group);
    return menu;
  }

  public JComponent addComponent(JComponent component, Integer group) {
    if (component instanceof JMenuItem) {
      return addItem((JMenuItem)component, group);
    }
    if (component != null) {
      getGroup(group).addLast(component);
    }
    return component;
  }

  public void addActions(Action[] actions, Integer group) {
    for (Action action : actions) {
      addAction(action, group);
    }
  }

  public void addActions(Collection<? extends Action> actions, Integer group) {
    for (Action action : actions) {
      addAction(action, group);
    }
  }
  
  public JMenuItem prependAction(Action action, Integer priority) {
    var item = createItem(action);
    prependItem(item, priority);
    return item;
  }
  
  public void prependItem(JMenuItem item, Integer group) {
    getGroup(group).addFirst(item);
  }
  
  public void addSeparator(Integer group) {
    getGroup(group).addLast(SEPARATOR_MARKER);
  }

  public void prependSeparator(Integer group) {
    getGroup(group).addFirst(SEPARATOR_MARKER);
  }

  public void insertSeparator(Integer group) {
    prependSeparator(group);
  }

  /** In a tool bar, the entries after the glue go to the far end. Menus ignore it. */
  public void addGlue(Integer group) {
    getGroup(group).addLast(GLUE_MARKER);
  }
  
  @Override
  public boolean isDirty() {
    return dirty;
  }
  
  public JMenuItem[] getItems() {
    return getMenuItems();
  }

  @Override
  public JMenuItem[] getMenuItems() {
    // The dirty flag is never cleared, so once anything has been added the list is rebuilt on
    // every call.
    if (dirty || cachedItems == null) {
      LinkedList<Object> allComps = new LinkedList<>();
      for (var group : groups.values()) {
        allComps.addAll(group);
      }
      markSpacers(allComps);
      cachedItems = allComps.stream()
          .filter(o -> o instanceof JMenuItem)
          .map(o -> (JMenuItem) o)
          .toArray(JMenuItem[]::new);
    }
    return cachedItems;
  }
  
  private LinkedList<Object> getGroup(Integer section) {
    // Every access marks the builder dirty, even one that only reads a group.
    dirty = true;
    return groups.computeIfAbsent(section == null ? order : section, k -> new LinkedList<>());
  }

  private void markSpacers(LinkedList<Object> components) {
    Object obj;
    for (var it = components.iterator(); it.hasNext();) {
        obj = it.next();
        // Several markers in a row act as one; a marker at the end flags nothing. The flag stays
        // on the item afterwards, and nothing here clears it.
        while (obj == SEPARATOR_MARKER) {
          // Remove separator marker
          it.remove();

          // Flag next menu item to be preceded by a separator
          if (it.hasNext()) {
            obj = it.next();
            if (obj instanceof JMenuItem) {
              ((JMenuItem)obj).putClientProperty("spacer", Boolean.TRUE);
            }
          } else {
            obj = null;
          }
        }
      }
  }

  public JPopupMenu createPopupMenu() {
    var menu = new ToolTipFreePopupMenu();
    populatePopup(menu);
    return menu;
  }
    
  public void populatePopup(JPopupMenu menu) {
    for (JMenuItem item : getMenuItems()) {
      // Add a separator
      if (item.getClientProperty("spacer") != null && menu.getComponentCount() > 0) {
        menu.addSeparator();
      }
      menu.add(item); 
    }
  }

  public void populateMenu(JMenu menu) {
    MenuBuilder.addMenuItems(menu, this);
  }

  public void addTo(JMenu menu) {
    populateMenu(menu);
  }

  public void addTo(JPopupMenu menu) {
    populatePopup(menu);
  }

  /** Fills a tool bar: menu items and actions show as buttons, components as they are. */
  public void fillToolBar(JToolBar toolBar) {
    boolean spacer = false;
    for (LinkedList<Object> group : groups.values()) {
      for (Object obj : group) {
        if (obj == SEPARATOR_MARKER) {
          spacer = true;
        } else if (obj == GLUE_MARKER) {
          toolBar.add(Box.createHorizontalGlue());
        } else {
          JComponent component = (JComponent)obj;
          if (spacer && toolBar.getComponentCount() > 0) {
            toolBar.addSeparator();
          }
          spacer = false;
          if (component instanceof JMenuItem && !(component instanceof JMenu)
              && ((JMenuItem)component).getAction() != null) {
            AbstractButton button = toolBar.add(((JMenuItem)component).getAction());
            button.setName(component.getName());
          } else {
            toolBar.add(component);
          }
        }
      }
    }
  }
  
  private JMenuItem createItem(Action action) {
    JMenuItem item;
    // A ToolbarAction makes its own menu item and names it; any other Action is wrapped in a plain
    // JMenuItem.
    if (action instanceof ToolbarAction actionClean) {
      item = actionClean.createMenuEntry();
      actionClean.setComponentName(item);
    } else {
      item = new JMenuItem(action);
    }
    return item;
  }

}
