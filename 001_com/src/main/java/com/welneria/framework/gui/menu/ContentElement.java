package com.welneria.framework.gui.menu;

import com.welneria.framework.gui.toolbar.MenuBuilder;

/**
 * The items of a view's context menu, as ordered groups of a {@link MenuBuilder}; the end position
 * comes last.
 */
public class ContentElement extends MenuBuilder {

  public ContentElement() {
    super();
  }
}
