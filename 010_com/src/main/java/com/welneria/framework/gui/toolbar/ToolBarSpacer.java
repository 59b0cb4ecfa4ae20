package com.welneria.framework.gui.toolbar;

import com.welneria.framework.gui.GuiUtils;

import java.awt.Dimension;

import javax.swing.JComponent;

/**
 * An empty gap between tool bar entries; an expanding spacer takes up all the width left over, so
 * the entries after it go to the far end.
 */
public class ToolBarSpacer extends JComponent {

  private static final int GAP = 10;

  private boolean expanding;

  public ToolBarSpacer grow(boolean expanding) {
    this.expanding = expanding;
    revalidate();
    return this;
  }

  public ToolBarSpacer setExpanding(boolean expanding) {
    return grow(expanding);
  }

  @Override
  public Dimension getPreferredSize() {
    return new Dimension(GuiUtils.scaleInt(GAP), 1);
  }

  @Override
  public Dimension getMinimumSize() {
    return getPreferredSize();
  }

  @Override
  public Dimension getMaximumSize() {
    return expanding ? new Dimension(Short.MAX_VALUE, Short.MAX_VALUE) : getPreferredSize();
  }
}
