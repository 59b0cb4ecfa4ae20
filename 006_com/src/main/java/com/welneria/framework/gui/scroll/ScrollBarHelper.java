package com.welneria.framework.gui.scroll;

import javax.swing.JScrollBar;

/**
 * Shared scroll bar setup: bars never take focus and the wheel scrolls the pane.
 */
public class ScrollBarHelper {

  public static void configureScrollBars(ScrollPane scrollPane) {
    scrollPane.getVerticalBar().setFocusable(false);
    scrollPane.getHorizontalBar().setFocusable(false);
    scrollPane.addMouseWheelListener(new ScrollWheelListener(scrollPane));
  }

  /**
   * This method returns the visible scrollBar.  If both are visible, the
   * vertical one is returned.  If none are visible, null is returned. 
   * 
   * @return JScrollBar
   */
  static JScrollBar getVisibleScrollBar(ScrollPane scrollPane) {
    boolean vertVisible, horVisible;
    JScrollBar vertBar, horBar;
    
    vertBar = scrollPane.getVerticalBar();
    horBar = scrollPane.getHorizontalBar();

    vertVisible = vertBar.isVisible();
    horVisible = horBar.isVisible();
    
    // The vertical bar wins when both are shown, so the wheel scrolls vertically by default.
    return vertVisible ? vertBar : (horVisible ? horBar : null);
  }

  
}
