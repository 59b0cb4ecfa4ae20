package com.welneria.framework.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Makes the small standard buttons of the dialogs: the "..." browse button beside a text field, its
 * square variant, and buttons in the tool bar style.
 */
public class ButtonFactory {

  private static final String BROWSE_TEXT = "...";
  private static final int FIELD_GAP = 4;

  private ButtonFactory() {
  }

  /** The height of a text field, so that a button beside it lines up. */
  private static int fieldHeight() {
    return new JTextField().getPreferredSize().height;
  }

  /** A "..." button as high as a text field. */
  public static JButton createBrowseButton() {
    JButton button = new JButton(BROWSE_TEXT);
    Dimension size = button.getPreferredSize();
    size.height = fieldHeight();
    button.setPreferredSize(size);
    button.setMinimumSize(size);
    button.setMaximumSize(size);
    return button;
  }

  /** A "..." button as wide as it is high, as high as a text field. */
  public static JButton createSquareButton() {
    JButton button = new JButton(BROWSE_TEXT);
    int height = fieldHeight();
    Dimension size = new Dimension(height, height);
    button.setMargin(new java.awt.Insets(0, 0, 0, 0));
    button.setPreferredSize(size);
    button.setMinimumSize(size);
    button.setMaximumSize(size);
    return button;
  }

  public static JButton createChooserButton() {
    return createBrowseButton();
  }

  public static JButton createButton() {
    return createBrowseButton();
  }

  public static JButton create() {
    return createBrowseButton();
  }

  /** A button for the action in the tool bar style, large or standard size. */
  public static JButton createButton(Action action, boolean large) {
    if (action instanceof ToolbarAction toolbarAction) {
      return toolbarAction.createButton(large);
    }
    JButton button = new JButton(action);
    configureButton(button, large);
    return button;
  }

  /** Gives a button the tool bar look, large or standard size. */
  public static void configureButton(AbstractButton button, boolean large) {
    ToolbarAction.applySize(large, button);
  }

  /** Gives a button the tool bar look in the standard size and returns it. */
  public static <T extends AbstractButton> T style(T button) {
    ToolbarAction.applyStandardSize(button);
    return button;
  }

  /** A panel with the field filling the width and the button to its right. */
  public static JPanel createButtonPanel(JComponent field, JButton button) {
    JPanel panel = new JPanel(new BorderLayout(FIELD_GAP, 0));
    panel.setOpaque(false);
    panel.add(field, BorderLayout.CENTER);
    panel.add(button, BorderLayout.EAST);
    return panel;
  }

  public static JPanel createFieldPanel(JComponent field, JButton button) {
    return createButtonPanel(field, button);
  }

  public static JPanel createFieldWithButton(JComponent field, JButton button) {
    return createButtonPanel(field, button);
  }

  /** A horizontal box of the components in order. */
  public static Box createBox(Component[] components) {
    Box box = Box.createHorizontalBox();
    for (Component component : components) {
      box.add(component);
    }
    return box;
  }
}
