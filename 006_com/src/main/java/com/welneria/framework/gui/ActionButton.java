package com.welneria.framework.gui;

import java.awt.Color;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.Icon;

/**
 * A button drawn as a hyperlink that runs its action when clicked; the icon-only variants serve as
 * the small history and clear buttons inside text fields.
 */
public class ActionButton extends HyperlinkButton {

  public static final Color LINK_COLOR = LinkButton.LINK_COLOR;
  public static final Color PRESSED_COLOR = LinkButton.PRESSED_COLOR;
  public static final Icon ADD_ICON = CommonIcons.addIcon;

  protected ActionButton() {
    super();
  }

  public ActionButton(Action action) {
    super(action);
  }

  public ActionButton(String text, Action action) {
    super(text, action);
  }

  public ActionButton(String text, ActionListener listener) {
    super(text, listener);
  }

  private static ActionButton createIconButton(Icon icon) {
    ActionButton button = new ActionButton();
    button.setIcon(icon);
    return button;
  }

  /** The button that opens the history of a text field. */
  public static ActionButton createHistoryButton() {
    return createIconButton(CommonIcons.downIcon);
  }

  /** The button that clears a text field. */
  public static ActionButton createClearButton() {
    return createIconButton(CommonIcons.removeIcon);
  }

  /** Sets the action that a click runs. */
  public void setClickAction(Action action) {
    setAction(action);
  }

  public void setShown(boolean shown) {
    setVisible(shown);
  }
}
