package com.welneria.framework.gui.menu;

import com.welneria.framework.gui.toolbar.ToolBarBuilder;

/**
 * The tool bar of a view laid out in levels: main and edit actions first, then the view's own
 * entries, help at the end. The levels are the groups of a {@link ToolBarBuilder}.
 */
public class LayoutLevels extends ToolBarBuilder {

  public static final Integer MAIN = LEADING;
  public static final Integer PRIMARY = MAIN;
  public static final Integer EDIT_LEVEL = 150;
  public static final Integer ACTIONS_LEVEL = PRIORITY_NORMAL + 10;
  public static final Integer TOOLBAR = PRIORITY_NORMAL;
  public static final Integer VIEW_LEVEL = PRIORITY_NORMAL + 50;
  public static final Integer VIEW = PRIORITY_NORMAL + 50;
  public static final Integer GROUP_MODE = 255;
  public static final Integer SECONDARY = 280;
  public static final Integer HELP_LEVEL = TRAILING;

  public LayoutLevels(boolean smallButtons) {
    super(smallButtons);
  }

  public LayoutLevels() {
    super();
  }

  /** Opens a level: its entries are set off by a separator from those before. */
  public void startLevel(Integer level) {
    addSeparator(level);
  }
}
