/*
 * Owns a LinkLabelPanel and reports that panel's baseline as its own.
 */
package com.welneria.framework.gui;

import javax.swing.JPanel;

public class LabelHolderPanel extends JPanel {
  private LinkLabelPanel labelPanel;

  public LabelHolderPanel() {
    labelPanel = new LinkLabelPanel();
  }

  @Override
  public int getBaseline(int width, int height) {
    // Ignores the width and height passed in: measures at the label panel's preferred width and
    // this panel's current height.
    return labelPanel.getBaseline(labelPanel.getPreferredSize().width, getHeight());
  }

  @Override
  public BaselineResizeBehavior getBaselineResizeBehavior() {
    return BaselineResizeBehavior.CENTER_OFFSET;
  }

  public LinkLabelPanel getLabelPanel() {
    return labelPanel;
  }
}
