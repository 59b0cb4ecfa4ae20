package com.welneria.framework.gui;

import javax.swing.Icon;
import javax.swing.JPopupMenu;

/**
 * A button that opens its popup menu when pressed.
 */
public class SplitButton extends PopupButton {

  /** The arrow icon that marks a button with a menu. */
  public static final Icon ARROW_STYLE = SCROLL_DOWN_ICON;

  public SplitButton(String text, Icon icon, JPopupMenu menu) {
    super(text, icon, menu);
  }

  public SplitButton(Icon icon, JPopupMenu menu) {
    super(icon, menu);
  }
}
