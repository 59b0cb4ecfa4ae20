package com.welneria.framework.gui.actions;

import com.welneria.framework.gui.toolbar.MenuBuilder;

/**
 * The buttons and actions of a view's panel in the ordered sections of a {@link MenuBuilder}.
 */
public class ActionListBuilder extends MenuBuilder {

  public ActionListBuilder() {
    super();
  }
}
