package com.welneria.framework.gui;

import javax.swing.JComponent;

/**
 * The help icon beside a setting: a {@link HelpLabel} that shows its help text for the given
 * components.
 */
public class HelpButton extends HelpLabel {

  public HelpButton(String helpText, JComponent... components) {
    super(helpText, components);
  }
}
