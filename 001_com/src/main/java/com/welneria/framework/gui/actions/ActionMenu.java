package com.welneria.framework.gui.actions;

import com.welneria.framework.gui.toolbar.MenuBuilder;

/**
 * The menu of a view: its actions and items in the ordered groups of a {@link MenuBuilder}, the
 * extra items last.
 */
public class ActionMenu extends MenuBuilder {

  public ActionMenu() {
    super();
  }
}
