package com.welneria.framework.gui;

import java.awt.Component;

import javax.swing.JLayeredPane;

public class FullSizeLayeredPane extends JLayeredPane
{
  /**
   * Every child gets the pane's full bounds regardless of layer, so layers overlay exactly.
   */
  @Override
  public void doLayout()
  {
    // just set the size of each child to our full size
    Component[] cs = getComponents();
    for (int i = 0, c = getComponentCount(); i < c; ++i)
    cs[i].setBounds(0,0, getWidth(), getHeight());
  }

}
