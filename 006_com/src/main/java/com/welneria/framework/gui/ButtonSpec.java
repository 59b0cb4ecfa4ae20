package com.welneria.framework.gui;

import javax.swing.AbstractButton;

/**
 * An action that describes a tool bar button and its menu entry: the views' actions extend it. The
 * buttons, menu items and their bindings are made by {@link ToolbarAction}.
 */
public abstract class ButtonSpec extends ToolbarAction {

  protected ButtonSpec() {
  }

  /**
   * @param name the label; an '&amp;' marks the mnemonic
   */
  protected ButtonSpec(String name) {
    setActionName(name);
  }

  /** Gives a button made outside an action the tool bar look, large or standard size. */
  public static void configure(boolean large, AbstractButton button) {
    applySize(large, button);
  }

  /** Gives a button made outside an action the tool bar look in the standard size. */
  public static void applyTo(AbstractButton button) {
    applyStandardSize(button);
  }
}
