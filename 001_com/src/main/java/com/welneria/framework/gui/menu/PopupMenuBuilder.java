package com.welneria.framework.gui.menu;

import javax.swing.Action;
import javax.swing.JMenuItem;

/**
 * The context menu of a view: actions and menu items in ordered groups, as a {@link MenuBuilder}
 * collects them.
 */
public class PopupMenuBuilder extends MenuBuilder {

  public static final Integer ACTION_GROUP = ACTIONS_GROUP;
  public static final Integer EDIT_GROUP = GROUP_EDIT;
  public static final Integer CONTROL_GROUP = 245;

  /** Adds a check box item for a toggle action. */
  public JMenuItem addToggleAction(Action action, Integer group) {
    return addAction(action, group);
  }

  /** Adds a separator; several in a row, or one at the start of the menu, show as none. */
  public void addSeparatorIfNeeded(Integer group) {
    addSeparator(group);
  }
}
