package com.welneria.framework.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JComponent;

/**
 * Panel that places a side component to the right of a main component. The
 * side component keeps its preferred width, while its height is set to the
 * preferred height of the main component.
 */
public class SideComponentPanel extends ComponentPanel {

  /**
   * Main component; the side component is sized from its preferred height.
   */
  private JComponent mainComponent;

  public SideComponentPanel(JComponent main, JComponent side) {
    mainComponent = main;
    setOpaque(false);
    setFocusable(false);
    setLayout(new BorderLayout());
    add(main, BorderLayout.CENTER);
    // The side component's height is taken from the main component once, in the constructor; later
    // changes to the main size do not update it. Min, preferred and max are all set so
    // BorderLayout keeps it at this size.
    Dimension preferredSize = side.getPreferredSize();
    preferredSize.height = main.getPreferredSize().height;
    side.setPreferredSize(preferredSize);
    side.setMaximumSize(preferredSize);
    side.setMinimumSize(preferredSize);
    add(side, BorderLayout.EAST);
  }

  @Override
  protected JComponent getContentComponent() {
    return mainComponent;
  }
}
