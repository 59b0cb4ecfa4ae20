package com.welneria.framework.gui.menu;

import com.welneria.framework.gui.toolbar.ToolbarBuilder;

import javax.swing.AbstractButton;
import javax.swing.Action;

/**
 * The tool bar of a view: actions, buttons and components in ordered groups, as a
 * {@link ToolbarBuilder} collects them.
 */
public class ToolBarBuilder extends ToolbarBuilder {

  public static final Integer GROUP_DEFAULT = DEFAULT_GROUP;
  public static final Integer PRIMARY_GROUP = LEADING;
  public static final Integer CONTROL_GROUP = GROUP_MAIN;
  public static final Integer ACTIONS_GROUP = ACTION_GROUP;
  public static final Integer FILTER_POSITION = 280;
  public static final Integer SECONDARY_GROUP = 290;
  public static final Integer END_GROUP = TRAILING;

  public ToolBarBuilder(boolean smallButtons) {
    super(smallButtons);
  }

  public ToolBarBuilder() {
    super();
  }

  /** Adds a toggle button for the action. */
  public AbstractButton addToggleAction(Action action, Integer group) {
    return addAction(action, group);
  }

  /** Puts the action's button at the start of the group. */
  public AbstractButton insertAction(Action action, Integer group) {
    return insert(action, group);
  }
}
