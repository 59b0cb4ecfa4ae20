/*
 * Turns mouse wheel motion into scrolling of one bar: the vertical bar if visible, else the
 * horizontal bar, else nothing.
 */
package com.welneria.framework.gui.scroll;

import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JScrollBar;

final class ScrollWheelListener implements MouseWheelListener {
  final ScrollPane scrollPane;

  ScrollWheelListener(ScrollPane scrollPane) {
    this.scrollPane = scrollPane;
  }

  @Override
  public void mouseWheelMoved(MouseWheelEvent e) {
    // A zero amount would scroll nothing.
    if (e.getScrollAmount() == 0) return;

    JScrollBar scrollBar = ScrollBarHelper.getVisibleScrollBar(scrollPane);
    
    if (scrollBar == null) 
      return;

    // Only the sign of the rotation is used; the distance is the scroll amount in units for unit
    // scrolls, e.g. 3 units of 20 = 60 pixels, or one block for block scrolls.
    int direction = e.getWheelRotation() < 0 ? -1 : 1;
    if (e.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL) {
      scrollPane.scrollByUnits(scrollBar, direction, e.getScrollAmount());
    } else if (e.getScrollType() == MouseWheelEvent.WHEEL_BLOCK_SCROLL) {
      scrollPane.scrollByBlocks(scrollBar, direction);
    }
  }
}
