/*
 * Panel that reports the baseline and baseline resize behavior of the content component a subclass
 * supplies, so layouts align the panel by that component.
 */
package com.welneria.framework.gui;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JPanel;

public abstract class ComponentPanel extends JPanel {

  protected abstract JComponent getContentComponent();

  public int getBaseline(int width, int height) {
    final JComponent component = getContentComponent();
    // The baseline is measured at the content component's preferred size, not at the width and
    // height passed in.
    return component.getBaseline(component.getPreferredSize().width, component.getPreferredSize().height);
  }

  public Component.BaselineResizeBehavior getBaselineResizeBehavior() {
    return getContentComponent().getBaselineResizeBehavior();
  }

}
