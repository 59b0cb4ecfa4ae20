package com.welneria.framework.gui.menu;

import com.welneria.framework.gui.ComponentConfigurer;
import com.welneria.framework.gui.ToolTipFreePopupMenu;
import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.actions.ActionContainer;
import com.welneria.framework.gui.toolbar.MenuItemProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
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
 * Collects the entries of a menu or tool bar (actions, menu items, components) in ordered groups. A
 * lower group key comes first. A separator marker set into a group flags the entry that follows it
 * to be preceded by a separator; several markers in a row act as one and a marker at the start of
 * the whole list shows nothing.
 */
public class MenuBuilder implements MenuItemProvider, ActionContainer {

  // Groups in the order they appear: start, primary, default, views, secondary, end.
  public static final Integer PRIORITY_TOP = 10;
  public static final Integer TOP = PRIORITY_TOP;
  public static final Integer FIRST = PRIORITY_TOP;
  public static final Integer FIRST_GROUP = PRIORITY_TOP;
  public static final Integer GROUP_TOP = PRIORITY_TOP;
  public static final Integer GROUP_FIRST = PRIORITY_TOP;
  public static final Integer TOP_GROUP = PRIORITY_TOP;
  public static final Integer SECTION_TOP = PRIORITY_TOP;
  public static final Integer POSITION_START = PRIORITY_TOP;
  public static final Integer TOP_AREA = PRIORITY_TOP;
  public static final Integer START = PRIORITY_TOP;
  public static final Integer TOP_SECTION = PRIORITY_TOP;
  public static final Integer GROUP_GLOBAL = 20;
  public static final Integer GROUP_RECORD = 30;
  public static final Integer RECORDING_SECTION = GROUP_RECORD;
  public static final Integer GROUP_RECORDING = GROUP_RECORD;
  public static final Integer RECORDING_GROUP = GROUP_RECORD;

  public static final Integer PRIORITY_BASE = 100;
  public static final Integer PRIMARY = PRIORITY_BASE;
  public static final Integer PRIMARY_GROUP = PRIORITY_BASE;
  public static final Integer PRIMARY_SECTION = PRIORITY_BASE;
  public static final Integer GROUP_PRIMARY = PRIORITY_BASE;
  public static final Integer MAIN_GROUP = PRIORITY_BASE;
  public static final Integer MAIN_SECTION = PRIORITY_BASE;
  public static final Integer SECTION_MAIN = PRIORITY_BASE;
  public static final Integer LEFT_GROUP = PRIORITY_BASE;
  public static final Integer ROW_1 = PRIORITY_BASE;
  public static final Integer GROUP_MAIN = PRIORITY_BASE;
  public static final Integer SESSION_GROUP = 105;
  public static final Integer SECOND_GROUP = 110;
  public static final Integer NAVIGATION_GROUP = 120;
  public static final Integer NAVIGATION_SECTION = NAVIGATION_GROUP;
  public static final Integer BOOKMARK_GROUP = 130;
  public static final Integer SEARCH_GROUP = 140;
  public static final Integer GROUP_SEARCH = SEARCH_GROUP;
  public static final Integer GROUP_EDIT = 150;
  public static final Integer GROUP_CLIPBOARD = GROUP_EDIT;
  public static final Integer GROUP_SOURCE = 160;

  public static final Integer DEFAULT = 200;
  public static final Integer NORMAL = DEFAULT;
  public static final Integer GROUP = DEFAULT;
  public static final Integer SECTION = DEFAULT;
  public static final Integer ORDER = DEFAULT;
  public static final Integer DEFAULT_GROUP = DEFAULT;
  public static final Integer GROUP_DEFAULT = DEFAULT;
  public static final Integer DEFAULT_SECTION = DEFAULT;
  public static final Integer DEFAULT_POSITION = DEFAULT;
  public static final Integer SECTION_GENERAL = DEFAULT;
  public static final Integer GROUP_STANDARD = DEFAULT;
  public static final Integer GROUP_MIDDLE = DEFAULT;
  public static final Integer POSITION_MIDDLE = DEFAULT;
  public static final Integer ITEM_GROUP = DEFAULT;
  public static final Integer SEPARATOR = DEFAULT;
  public static final Integer INDEX = DEFAULT;
  public static final Integer ROW_2 = DEFAULT;
  public static final Integer DEFAULT_OPTIONS = DEFAULT;
  public static final Integer STATE_SECTION = DEFAULT;
  public static final Integer COMMON_GROUP = DEFAULT;
  public static final Integer COMMON_ACTIONS = DEFAULT;
  public static final Integer DEFAULT_ALIGN = DEFAULT;
  public static final Integer DEFAULT_FLAGS = DEFAULT;
  public static final Integer DEFAULT_GAP = DEFAULT;
  public static final Integer MENU_INDEX = DEFAULT;
  public static final Integer PANEL_INDEX = DEFAULT;
  public static final Integer POSITION_CENTER = DEFAULT;
  public static final Integer POPUP = 210;
  public static final Integer POPUP_MENU = POPUP;
  public static final Integer TOOLBAR = 220;
  public static final Integer TOOLBAR_SECTION = TOOLBAR;
  public static final Integer GROUP_TOOLBAR = TOOLBAR;
  public static final Integer TOOLBAR_AND_MENU = TOOLBAR;
  public static final Integer MENU_ONLY = 225;
  public static final Integer SHORTCUT_SLOT = 228;
  public static final Integer THIRD_GROUP = 230;
  public static final Integer ACTIONS_GROUP = 240;
  public static final Integer ACTIONS_SECTION = ACTIONS_GROUP;
  public static final Integer GROUP_ACTIONS = ACTIONS_GROUP;
  public static final Integer ACTIONS = ACTIONS_GROUP;
  public static final Integer ACTION_GROUP = ACTIONS_GROUP;
  public static final Integer ACTION_GROUP_INDEX = ACTIONS_GROUP;
  public static final Integer ACTION_POSITION = ACTIONS_GROUP;

  public static final Integer VIEW_GROUP = 250;
  public static final Integer GROUP_VIEW = VIEW_GROUP;
  public static final Integer VIEW_SECTION = VIEW_GROUP;
  public static final Integer SECTION_VIEW = VIEW_GROUP;
  public static final Integer VIEW_GROUP_INDEX = VIEW_GROUP;
  public static final Integer VIEW_POSITION = VIEW_GROUP;
  public static final Integer MODE_GROUP = 260;
  public static final Integer GROUP_MODE = MODE_GROUP;
  public static final Integer ANALYSIS_GROUP = 270;
  public static final Integer ANALYSIS_SECTION = ANALYSIS_GROUP;
  public static final Integer VIEW_SPECIFIC = 272;
  public static final Integer ROW_3 = 273;
  public static final Integer PROBE_GROUP = 274;
  public static final Integer GROUP_ALLOCATION = 275;
  public static final Integer TREE_GROUP = 280;
  public static final Integer GROUP_TREE = TREE_GROUP;
  public static final Integer TREE_ORDER = TREE_GROUP;
  public static final Integer GROUP_TREE_MAP = 285;
  public static final Integer COLUMN_ORDER = 290;
  public static final Integer GROUP_CALLS = 282;
  public static final Integer GROUP_COUNT = 284;
  public static final Integer GROUP_SUMMARY = 286;
  public static final Integer GROUP_TIME = 288;
  public static final Integer ZOOM_GROUP = 292;
  public static final Integer FILTER_GROUP = 295;
  public static final Integer FOURTH_GROUP = 298;

  public static final Integer SECONDARY = 300;
  public static final Integer SECONDARY_GROUP = SECONDARY;
  public static final Integer RIGHT = SECONDARY;
  public static final Integer SECONDARY_SECTION = SECONDARY;
  public static final Integer GROUP_SECONDARY = SECONDARY;
  public static final Integer GROUP_TERTIARY = 310;
  public static final Integer GROUP_EXTRA = 320;
  public static final Integer EXTRA_SECTION = GROUP_EXTRA;
  public static final Integer EXTRA = GROUP_EXTRA;
  public static final Integer EXPORT_SECTION = 330;
  public static final Integer GROUP_EXPORT = EXPORT_SECTION;
  public static final Integer GROUP_TOOLS = 340;
  public static final Integer WINDOW_GROUP = 350;
  public static final Integer WINDOW_SECTION = WINDOW_GROUP;
  public static final Integer GROUP_SETTINGS = 360;
  public static final Integer GROUP_HELP = 380;

  public static final Integer POSITION_END = 400;
  public static final Integer HELP_GROUP = POSITION_END;
  public static final Integer LAST_GROUP = POSITION_END;
  public static final Integer LAST_SECTION = POSITION_END;
  public static final Integer GROUP_LAST = POSITION_END;
  public static final Integer BOTTOM_SECTION = POSITION_END;
  public static final Integer GROUP_BOTTOM = POSITION_END;
  public static final Integer BOTTOM = POSITION_END;
  public static final Integer END = POSITION_END;
  public static final Integer FOOTER = POSITION_END;
  public static final Integer LAST_INDEX = POSITION_END;
  public static final Integer PLACEMENT_LAST = POSITION_END;

  /** Marker for a separator before the next entry. */
  private static final Object SEPARATOR_MARKER = new Object();
  /** Marker for a glue that pushes the following tool bar entries to the far end. */
  private static final Object GLUE_MARKER = new Object();
  /** Client property that flags a menu item to be preceded by a separator. */
  private static final String SPACER = "spacer";

  // Entries of each group in order: JMenuItem, JComponent, SEPARATOR_MARKER or GLUE_MARKER.
  private final TreeMap<Integer, LinkedList<Object>> groups = new TreeMap<>();
  private boolean dirty = false;
  private Integer order = DEFAULT;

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
    JMenuItem item = createItem(action);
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

  @Override
  public void addSeparator(Integer group) {
    getGroup(group).addLast(SEPARATOR_MARKER);
  }

  public void prependSeparator(Integer group) {
    getGroup(group).addFirst(SEPARATOR_MARKER);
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
    List<JMenuItem> items = new ArrayList<>();
    for (Object obj : getEntries()) {
      if (obj instanceof JMenuItem) {
        items.add((JMenuItem)obj);
      }
    }
    return items.toArray(new JMenuItem[0]);
  }

  /** All entries in order; an entry that follows a separator marker is flagged with SPACER. */
  private List<Object> getEntries() {
    List<Object> entries = new ArrayList<>();
    boolean spacer = false;
    for (LinkedList<Object> group : groups.values()) {
      for (Object obj : group) {
        if (obj == SEPARATOR_MARKER) {
          spacer = true;
        } else {
          if (obj instanceof JComponent) {
            ((JComponent)obj).putClientProperty(SPACER, spacer ? Boolean.TRUE : null);
          }
          if (obj != GLUE_MARKER) {
            spacer = false;
          }
          entries.add(obj);
        }
      }
    }
    dirty = false;
    return entries;
  }

  private LinkedList<Object> getGroup(Integer group) {
    dirty = true;
    return groups.computeIfAbsent(group == null ? order : group, k -> new LinkedList<>());
  }

  public JPopupMenu createPopupMenu() {
    JPopupMenu menu = new ToolTipFreePopupMenu();
    fillMenu(menu);
    return menu;
  }

  public void fillMenu(JPopupMenu menu) {
    for (JMenuItem item : getMenuItems()) {
      if (item.getClientProperty(SPACER) != null && menu.getComponentCount() > 0) {
        menu.addSeparator();
      }
      menu.add(item);
    }
  }

  public void fillMenu(JMenu menu) {
    for (JMenuItem item : getMenuItems()) {
      if (item.getClientProperty(SPACER) != null && menu.getMenuComponentCount() > 0) {
        menu.addSeparator();
      }
      menu.add(item);
    }
  }

  public void fillPopupMenu(JPopupMenu menu) {
    fillMenu(menu);
  }

  public void populate(JPopupMenu menu) {
    fillMenu(menu);
  }

  public void applyTo(JPopupMenu menu) {
    fillMenu(menu);
  }

  public void applyTo(JMenu menu) {
    fillMenu(menu);
  }

  public void populatePopup(JPopupMenu menu) {
    fillMenu(menu);
  }

  public void populateMenu(JMenu menu) {
    fillMenu(menu);
  }

  /** Fills a tool bar: menu items and actions show as buttons, components as they are. */
  public void fillToolBar(JToolBar toolBar) {
    for (Object obj : getEntries()) {
      if (obj == GLUE_MARKER) {
        toolBar.add(Box.createHorizontalGlue());
        continue;
      }
      JComponent component = (JComponent)obj;
      if (component.getClientProperty(SPACER) != null && toolBar.getComponentCount() > 0) {
        toolBar.addSeparator();
      }
      if (component instanceof JMenuItem && !(component instanceof JMenu)
          && ((JMenuItem)component).getAction() != null) {
        AbstractButton button = toolBar.add(((JMenuItem)component).getAction());
        button.setName(component.getName());
      } else {
        toolBar.add(component);
      }
    }
  }

  private JMenuItem createItem(Action action) {
    JMenuItem item;
    // A ToolbarAction makes its own menu item and names it; any other Action is wrapped in a plain
    // JMenuItem.
    if (action instanceof ToolbarAction toolbarAction) {
      item = toolbarAction.createMenuEntry();
      toolbarAction.setComponentName(item);
    } else {
      item = new JMenuItem(action);
    }
    return item;
  }
}
