/*
 * Toolbar separator set to vertical orientation at construction.
 */
package com.zendeno.frontend.export;

import javax.swing.JToolBar;
import javax.swing.SwingConstants;

public class VerticalToolBarSeparator extends JToolBar.Separator {
  
  public VerticalToolBarSeparator() {
    setOrientation(SwingConstants.VERTICAL);
  }
}
