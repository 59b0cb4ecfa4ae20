package com.welneria.framework.gui.menu;

import com.welneria.framework.gui.toolbar.ToolBarBuilder;

/**
 * The tool bar of a view laid out in levels: main and edit actions first, then the view's own
 * entries, help at the end. The levels are the groups of a {@link ToolBarBuilder}.
 */
public class LayoutLevels extends ToolBarBuilder {

  public LayoutLevels(boolean smallButtons) {
    super(smallButtons);
  }

  public LayoutLevels() {
    super();
  }
}
