package com.welneria.framework.gui.menu;

import com.welneria.framework.gui.ToolbarAction;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JToolBar;

/**
 * Collects the buttons and components of a tool bar in ordered groups: a lower group key comes
 * first. Actions are turned into buttons when they are added. A separator marker flags the entry
 * that follows it to be preceded by a separator.
 */
public class ButtonList {

  public static final Integer LEADING = 100;
  public static final Integer LEFT = LEADING;
  public static final Integer GROUP_LEFT = LEADING;
  public static final Integer PLACEMENT_LEFT = LEADING;
  public static final Integer LEFT_INDEX = LEADING;
  public static final Integer GROUP_MAIN = 110;
  public static final Integer MAIN_GROUP = GROUP_MAIN;
  public static final Integer SESSION_GROUP = 120;
  public static final Integer GROUP_RECORD = 130;
  public static final Integer RECORDING_GROUP = GROUP_RECORD;
  public static final Integer GROUP_RESET = 140;
  public static final Integer GROUP_EDIT = 150;
  public static final Integer SPACER_GROUP = 160;
  public static final Integer MOVE_GROUP = 170;

  public static final Integer DEFAULT_GROUP = 200;
  public static final Integer GROUP = DEFAULT_GROUP;
  public static final Integer INDEX = DEFAULT_GROUP;
  public static final Integer POSITION = DEFAULT_GROUP;
  public static final Integer DEFAULT_POSITION = DEFAULT_GROUP;
  public static final Integer GROUP_GENERAL = DEFAULT_GROUP;
  public static final Integer DEFAULT_SECTION = DEFAULT_GROUP;
  public static final Integer BUTTON_GROUP = DEFAULT_GROUP;
  public static final Integer ACTION_GROUP = 210;
  public static final Integer GROUP_TABLE = 220;
  public static final Integer ANALYSIS_SECTION = 230;
  public static final Integer PROBE_GROUP = 240;
  public static final Integer VIEW_GROUP = 250;
  public static final Integer GROUP_VIEW = VIEW_GROUP;
  public static final Integer GROUP_TREE_MAP = 260;
  public static final Integer OPTIONS_GROUP = 270;

  public static final Integer TRAILING = 300;
  public static final Integer RIGHT = TRAILING;
  public static final Integer GROUP_RIGHT = TRAILING;
  public static final Integer PLACEMENT_RIGHT = TRAILING;
  public static final Integer END = TRAILING;
  public static final Integer GROUP_HELP = 400;

  /** Marker for a separator before the next entry. */
  private static final Object SEPARATOR_MARKER = new Object();
  /** Client property that flags an entry to be preceded by a separator. */
  public static final String SPACER = "spacer";

  private final TreeMap<Integer, LinkedList<Object>> groups = new TreeMap<>();
  private final boolean smallButtons;

  public ButtonList(boolean smallButtons) {
    this.smallButtons = smallButtons;
  }

  public ButtonList() {
    this(true);
  }

  private AbstractButton createButton(Action action) {
    if (action instanceof ToolbarAction toolbarAction) {
      return toolbarAction.createButton(smallButtons);
    }
    return new JButton(action);
  }

  private LinkedList<Object> getGroup(Integer group) {
    return groups.computeIfAbsent(group, k -> new LinkedList<>());
  }

  public AbstractButton add(Action action, Integer group) {
    return addAction(action, group);
  }

  public <T extends JComponent> T add(T component, Integer group) {
    if (component != null) {
      getGroup(group).addLast(component);
    }
    return component;
  }

  /** Adds a separator to the given group. */
  public void add(Integer group) {
    addSeparator(group);
  }

  public <T extends JComponent> T append(T component, Integer group) {
    return add(component, group);
  }

  public AbstractButton addAction(Action action, Integer group) {
    return add(createButton(action), group);
  }

  public <T extends JComponent> T addAction(T component, Integer group) {
    return add(component, group);
  }

  public AbstractButton addButton(Action action, Integer group) {
    return addAction(action, group);
  }

  public <T extends JComponent> T addButton(T component, Integer group) {
    return add(component, group);
  }

  /** Adds a button that opens the menu of the action. */
  public AbstractButton addSubmenu(Action action, Integer group) {
    return addAction(action, group);
  }

  public <T extends JComponent> T addItem(T component, Integer group) {
    return add(component, group);
  }

  public <T extends JComponent> T addComponent(T component, Integer group) {
    return add(component, group);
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

  public void addButtons(AbstractButton[] buttons, Integer group) {
    for (AbstractButton button : buttons) {
      add(button, group);
    }
  }

  public void addButtons(Collection<? extends AbstractButton> buttons, Integer group) {
    for (AbstractButton button : buttons) {
      add(button, group);
    }
  }

  /** Puts the action's button at the start of the group. */
  public AbstractButton insert(Action action, Integer group) {
    return insert(createButton(action), group);
  }

  /** Puts the component at the start of the group. */
  public <T extends JComponent> T insert(T component, Integer group) {
    if (component != null) {
      getGroup(group).addFirst(component);
    }
    return component;
  }

  public void addSeparator(Integer group) {
    getGroup(group).addLast(SEPARATOR_MARKER);
  }

  /** Puts a separator at the start of the group. */
  public void insertSeparator(Integer group) {
    getGroup(group).addFirst(SEPARATOR_MARKER);
  }

  /** Opens a group: its entries are set off by a separator from those before. */
  public void addGroup(Integer group) {
    addSeparator(group);
  }

  public void addSpacer(Integer group) {
    addSeparator(group);
  }

  public void addGap(Integer group) {
    addSeparator(group);
  }

  public void addSpacing(Integer group) {
    addSeparator(group);
  }

  /** All components in order; one that follows a separator marker is flagged with SPACER. */
  public List<JComponent> getComponents() {
    List<JComponent> components = new ArrayList<>();
    boolean spacer = false;
    for (LinkedList<Object> group : groups.values()) {
      for (Object obj : group) {
        if (obj == SEPARATOR_MARKER) {
          spacer = true;
        } else {
          JComponent component = (JComponent)obj;
          component.putClientProperty(SPACER, spacer ? Boolean.TRUE : null);
          spacer = false;
          components.add(component);
        }
      }
    }
    return components;
  }

  public void populateToolBar(JToolBar toolBar) {
    for (JComponent component : getComponents()) {
      if (component.getClientProperty(SPACER) != null && component.getClientProperty("preventSpacer") == null
          && toolBar.getComponentCount() > 0) {
        toolBar.addSeparator();
      }
      toolBar.add(component);
    }
  }

  /** The entries laid out in a row. */
  public JComponent getComponent() {
    return createHorizontalBar();
  }

  public Box createHorizontalBar() {
    Box box = Box.createHorizontalBox();
    for (JComponent component : getComponents()) {
      if (component.getClientProperty(SPACER) != null && box.getComponentCount() > 0) {
        box.add(Box.createHorizontalStrut(10));
      }
      box.add((Component)component);
    }
    return box;
  }
}
