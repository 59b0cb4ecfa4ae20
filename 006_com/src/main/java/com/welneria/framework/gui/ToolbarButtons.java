package com.welneria.framework.gui;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JToolBar;

/**
 * Places tool bar buttons outside a tool bar: the button keeps the focus where it is, and a wrapped
 * button is drawn as in a tool bar.
 */
public class ToolbarButtons {

  private ToolbarButtons() {
  }

  /** Readies a tool bar button for a plain panel: clicking it leaves the focus where it is. */
  public static <T extends AbstractButton> T prepare(T button) {
    button.setFocusable(false);
    button.setRolloverEnabled(true);
    return button;
  }

  public static <T extends AbstractButton> T create(T button) {
    return prepare(button);
  }

  /** Puts the button in a borderless, fixed tool bar so that it is drawn as in a tool bar. */
  public static JComponent wrapButton(AbstractButton button) {
    JToolBar toolBar = new JToolBar();
    toolBar.setFloatable(false);
    toolBar.setBorderPainted(false);
    toolBar.setOpaque(false);
    toolBar.add(prepare(button));
    return toolBar;
  }
}
