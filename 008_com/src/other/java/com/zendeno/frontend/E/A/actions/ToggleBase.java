/*
 * Concrete toggle action that hands the label and icon flags, with or without a frontend, to its
 * superclass.
 */
package com.zendeno.frontend.E.A.actions;

public class ToggleBase extends ToggleAction {

  public ToggleBase(boolean showLabel, boolean showIcon) {
    super(showLabel, showIcon);
  }

  public ToggleBase(Frontend frontend, boolean showLabel, boolean showIcon) {
    super(frontend, showLabel, showIcon);
  }
}
