package com.welneria.framework.gui.toolbar;

/**
 * A tool bar builder that the views fill with actions and buttons by section.
 */
public class ButtonBarBuilder extends ToolBarBuilder {

  public ButtonBarBuilder(boolean smallButtons) {
    super(smallButtons);
  }
}
