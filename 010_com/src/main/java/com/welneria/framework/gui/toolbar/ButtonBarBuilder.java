package com.welneria.framework.gui.toolbar;

import com.welneria.framework.gui.ToolbarAction;

import javax.swing.AbstractButton;
import javax.swing.JToggleButton;

/**
 * A tool bar builder that the views fill with actions and buttons by section; "insert" puts an entry
 * at the start of its section, "add" at the end.
 */
public class ButtonBarBuilder extends ToolBarBuilder {

  public static final Integer PRIORITY_FIRST = PRIORITY_HIGH;
  public static final Integer NORMAL = PRIORITY_NORMAL;
  public static final Integer LOW = PRIORITY_LOW;

  public ButtonBarBuilder(boolean smallButtons) {
    super(smallButtons);
  }

  public AbstractButton addButton(ToolbarAction action, Integer section) {
    return addAction(action, section);
  }

  public AbstractButton insertButton(ToolbarAction action, Integer section) {
    return prependAction(action, section);
  }

  public void insertButton(AbstractButton button, Integer section) {
    prependButton(button, section);
  }

  public JToggleButton addToggle(ToolbarAction action, Integer section) {
    return addToggleAction(action, section);
  }

  public JToggleButton insertToggle(ToolbarAction action, Integer section) {
    return prependToggleAction(action, section);
  }

  public void insertSeparator(Integer section) {
    prependSpacer(section);
  }
}
