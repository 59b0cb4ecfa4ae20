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

  /** Further group keys of view menus and tool bars, in the same order scale. */
  public static final Integer FIRST = 10;
  public static final Integer FIRST_GROUP = 10;
  public static final Integer GROUP_FIRST = 10;
  public static final Integer GROUP_TOP = 10;
  public static final Integer POSITION_START = 10;
  public static final Integer SECTION_TOP = 10;
  public static final Integer START = 10;
  public static final Integer TOP = 10;
  public static final Integer TOP_AREA = 10;
  public static final Integer TOP_GROUP = 10;
  public static final Integer TOP_SECTION = 10;
  public static final Integer GROUP_GLOBAL = 20;
  public static final Integer GROUP_RECORD = 30;
  public static final Integer GROUP_RECORDING = 30;
  public static final Integer RECORDING_GROUP = 30;
  public static final Integer RECORDING_SECTION = 30;
  public static final Integer GROUP_MAIN = 100;
  public static final Integer GROUP_PRIMARY = 100;
  public static final Integer LEFT_GROUP = 100;
  public static final Integer MAIN_GROUP = 100;
  public static final Integer MAIN_SECTION = 100;
  public static final Integer PRIMARY = 100;
  public static final Integer PRIMARY_GROUP = 100;
  public static final Integer PRIMARY_SECTION = 100;
  public static final Integer PRIORITY_BASE = 100;
  public static final Integer ROW_1 = 100;
  public static final Integer SECTION_MAIN = 100;
  public static final Integer SESSION_GROUP = 105;
  public static final Integer SECOND_GROUP = 110;
  public static final Integer NAVIGATION_GROUP = 120;
  public static final Integer NAVIGATION_SECTION = 120;
  public static final Integer BOOKMARK_GROUP = 130;
  public static final Integer GROUP_SEARCH = 140;
  public static final Integer SEARCH_GROUP = 140;
  public static final Integer EDIT_GROUP = 150;
  public static final Integer GROUP_CLIPBOARD = 150;
  public static final Integer GROUP_SOURCE = 160;
  public static final Integer COMMON_ACTIONS = 200;
  public static final Integer COMMON_GROUP = 200;
  public static final Integer DEFAULT = 200;
  public static final Integer DEFAULT_ALIGN = 200;
  public static final Integer DEFAULT_FLAGS = 200;
  public static final Integer DEFAULT_GAP = 200;
  public static final Integer DEFAULT_OPTIONS = 200;
  public static final Integer DEFAULT_POSITION = 200;
  public static final Integer DEFAULT_SECTION = 200;
  public static final Integer GROUP = 200;
  public static final Integer GROUP_MIDDLE = 200;
  public static final Integer GROUP_STANDARD = 200;
  public static final Integer INDEX = 200;
  public static final Integer ITEM_GROUP = 200;
  public static final Integer MENU_INDEX = 200;
  public static final Integer ORDER = 200;
  public static final Integer PANEL_INDEX = 200;
  public static final Integer POSITION_CENTER = 200;
  public static final Integer POSITION_MIDDLE = 200;
  public static final Integer ROW_2 = 200;
  public static final Integer SECTION = 200;
  public static final Integer SECTION_GENERAL = 200;
  public static final Integer SEPARATOR = 200;
  public static final Integer STATE_SECTION = 200;
  public static final Integer POPUP = 210;
  public static final Integer POPUP_MENU = 210;
  public static final Integer GROUP_TOOLBAR = 220;
  public static final Integer TOOLBAR = 220;
  public static final Integer TOOLBAR_AND_MENU = 220;
  public static final Integer TOOLBAR_SECTION = 220;
  public static final Integer MENU_ONLY = 225;
  public static final Integer SHORTCUT_SLOT = 228;
  public static final Integer THIRD_GROUP = 230;
  public static final Integer ACTIONS = 240;
  public static final Integer ACTIONS_GROUP = 240;
  public static final Integer ACTIONS_SECTION = 240;
  public static final Integer ACTION_GROUP = 240;
  public static final Integer ACTION_GROUP_INDEX = 240;
  public static final Integer ACTION_POSITION = 240;
  public static final Integer GROUP_ACTIONS = 240;
  public static final Integer CONTROL_GROUP = 245;
  public static final Integer GROUP_VIEW = 250;
  public static final Integer SECTION_VIEW = 250;
  public static final Integer VIEW_GROUP = 250;
  public static final Integer VIEW_GROUP_INDEX = 250;
  public static final Integer VIEW_POSITION = 250;
  public static final Integer VIEW_SECTION = 250;
  public static final Integer GROUP_MODE = 260;
  public static final Integer MODE_GROUP = 260;
  public static final Integer ANALYSIS_GROUP = 270;
  public static final Integer ANALYSIS_SECTION = 270;
  public static final Integer VIEW_SPECIFIC = 272;
  public static final Integer ROW_3 = 273;
  public static final Integer PROBE_GROUP = 274;
  public static final Integer GROUP_ALLOCATION = 275;
  public static final Integer GROUP_TREE = 280;
  public static final Integer TREE_GROUP = 280;
  public static final Integer TREE_ORDER = 280;
  public static final Integer GROUP_CALLS = 282;
  public static final Integer GROUP_COUNT = 284;
  public static final Integer GROUP_TREE_MAP = 285;
  public static final Integer GROUP_SUMMARY = 286;
  public static final Integer GROUP_TIME = 288;
  public static final Integer COLUMN_ORDER = 290;
  public static final Integer ZOOM_GROUP = 292;
  public static final Integer FILTER_GROUP = 295;
  public static final Integer FOURTH_GROUP = 298;
  public static final Integer GROUP_SECONDARY = 300;
  public static final Integer RIGHT = 300;
  public static final Integer SECONDARY = 300;
  public static final Integer SECONDARY_GROUP = 300;
  public static final Integer SECONDARY_SECTION = 300;
  public static final Integer GROUP_TERTIARY = 310;
  public static final Integer EXTRA = 320;
  public static final Integer EXTRA_SECTION = 320;
  public static final Integer GROUP_EXTRA = 320;
  public static final Integer EXPORT_SECTION = 330;
  public static final Integer GROUP_EXPORT = 330;
  public static final Integer GROUP_TOOLS = 340;
  public static final Integer WINDOW_GROUP = 350;
  public static final Integer WINDOW_SECTION = 350;
  public static final Integer BOTTOM = 400;
  public static final Integer BOTTOM_SECTION = 400;
  public static final Integer END = 400;
  public static final Integer FOOTER = 400;
  public static final Integer GROUP_BOTTOM = 400;
  public static final Integer GROUP_LAST = 400;
  public static final Integer HELP_GROUP = 400;
  public static final Integer LAST_GROUP = 400;
  public static final Integer LAST_INDEX = 400;
  public static final Integer LAST_SECTION = 400;
  public static final Integer PLACEMENT_LAST = 400;
  public static final Integer POSITION_END = 400;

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

  public void setPriority(Integer priority) {
    setOrder(priority);
  }

  public void setInsertPosition(Integer position) {
    setOrder(position);
  }

  public void setInsertIndex(Integer index) {
    setOrder(index);
  }

  public void setIndex(Integer index) {
    setOrder(index);
  }

  public void setFlags(Integer group) {
    setOrder(group);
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

  /** Adds a separator to the given group. */
  public void add(Integer group) {
    addSeparator(group);
  }

  public JMenuItem addAction(Action action, Integer group) {
    var item = createItem(action);
    addItem(item, group);
    return item;
  }

  public JMenuItem addAction(JMenuItem item, Integer group) {
    return addItem(item, group);
  }

  public JMenuItem addItem(Action action, Integer group) {
    return addAction(action, group);
  }

  public JMenuItem addItem(JMenuItem item, Integer group) {
    if (item != null) {
      // A null item is ignored here, but prependItem has no such check.
      getGroup(group).addLast(item);
    }
    return item;
  }

  /** Adds a separator to the given group. */
  public void addItem(Integer group) {
    addSeparator(group);
  }

  public JMenuItem addMenuItem(JMenuItem item, Integer group) {
    return addItem(item, group);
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

  public JMenuItem addComponent(Action action, Integer group) {
    return addAction(action, group);
  }

  public JComponent addColumn(JComponent component, Integer group) {
    return addComponent(component, group);
  }

  public JComponent addMenuComponent(JComponent component, Integer group) {
    return addComponent(component, group);
  }

  public JMenuItem addEntry(Action action, Integer group) {
    return addAction(action, group);
  }

  public JMenuItem addEntry(JMenuItem item, Integer group) {
    return addItem(item, group);
  }

  public JComponent addEntry(JComponent component, Integer group) {
    return addComponent(component, group);
  }

  public JComponent addButton(JComponent button, Integer group) {
    return addComponent(button, group);
  }

  public JMenuItem addButton(Action action, Integer group) {
    return addAction(action, group);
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

  /** Adds a separator; several in a row, or one at the start of the menu, show as none. */
  public void addSeparatorIfNeeded(Integer group) {
    addSeparator(group);
  }

  /** Opens a group: its entries are set off by a separator from those before. */
  public void addGroup(Integer group) {
    addSeparator(group);
  }

  public void startGroup(Integer group) {
    addSeparator(group);
  }

  public void beginGroup(Integer group) {
    addSeparator(group);
  }

  public void startSection(Integer group) {
    addSeparator(group);
  }

  public void addSection(Integer group) {
    addSeparator(group);
  }

  /** Closes a group: the entries that follow are set off by a separator. */
  public void endGroup(Integer group) {
    addSeparator(group);
  }

  public void endSection(Integer group) {
    addSeparator(group);
  }

  public void addGap(Integer group) {
    addSeparator(group);
  }

  public void addSpacer(Integer group) {
    addSeparator(group);
  }

  /** Starts a new row of entries, set off by a separator from the row before. */
  public void nextRow(Integer group) {
    addSeparator(group);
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

  /** The menu items in order, a separator flag on each one that follows a separator. */
  public JMenuItem[] build() {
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

  public void fillMenu(JPopupMenu menu) {
    populatePopup(menu);
  }

  public void fillMenu(JMenu menu) {
    populateMenu(menu);
  }

  public void fillPopupMenu(JPopupMenu menu) {
    populatePopup(menu);
  }

  public void populate(JPopupMenu menu) {
    populatePopup(menu);
  }

  public void applyTo(JPopupMenu menu) {
    populatePopup(menu);
  }

  public void applyTo(JMenu menu) {
    populateMenu(menu);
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
