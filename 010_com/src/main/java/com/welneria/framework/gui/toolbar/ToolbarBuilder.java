package com.welneria.framework.gui.toolbar;

import com.welneria.framework.gui.menu.ButtonList;

import java.util.Collection;

import javax.swing.Action;
import javax.swing.JComponent;

/**
 * A tool bar laid out in rows and groups: actions, buttons and components in ordered groups, as a
 * {@link ButtonList} collects them.
 */
public class ToolbarBuilder extends ButtonList {

  public static final Integer FIRST_INDEX = LEADING;
  public static final Integer GROUP_FIRST = LEADING;
  public static final Integer GROUP_START = LEADING;
  public static final Integer MAIN = GROUP_MAIN;
  public static final Integer ROW_1 = GROUP_MAIN;
  public static final Integer ROW_2 = DEFAULT_GROUP;
  public static final Integer DEFAULT_PLACEMENT = DEFAULT_GROUP;
  public static final Integer MIDDLE_INDEX = DEFAULT_GROUP;
  public static final Integer ROW_3 = 260;
  public static final Integer VIEW_SECTION = VIEW_GROUP;
  public static final Integer ANALYSIS_SECTION = ButtonList.ANALYSIS_SECTION;
  public static final Integer EXTRA = 280;
  public static final Integer GROUP_END = 290;
  public static final Integer TRAILING_GROUP = TRAILING;
  public static final Integer TRAILING_INDEX = TRAILING;
  public static final Integer LAST_INDEX = TRAILING;
  public static final Integer END = TRAILING;

  private Integer start = DEFAULT_GROUP;

  public ToolbarBuilder(boolean smallButtons) {
    super(smallButtons);
  }

  public ToolbarBuilder() {
    super();
  }

  /** Sets the group that the entries added without a group go into. */
  public void setStart(Integer start) {
    this.start = start;
  }

  public void setInsertIndex(Integer start) {
    setStart(start);
  }

  public <T extends JComponent> T add(T component) {
    return add(component, start);
  }

  /** Starts a titled group: its entries are set off by a separator from those before. */
  public void addGroup(ToolbarGroup group, Integer section) {
    addSeparator(section);
  }

  /** Ends a group: the entries that follow are set off by a separator. */
  public void addGroupBreak(Integer group) {
    addSeparator(group);
  }

  public void addItems(Action[] actions, Integer group) {
    addActions(actions, group);
  }

  public void addItems(Collection<? extends Action> actions, Integer group) {
    addActions(actions, group);
  }
}
