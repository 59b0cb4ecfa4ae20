/*
 * Recomputes the scroll bars whenever the component it listens to is resized or shown; ScrollPane
 * attaches it to the viewport, so bar ranges follow the viewport's size.
 */
package com.welneria.framework.gui.scroll;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class ResizeListener extends ComponentAdapter {
  final ScrollPane scrollPane;

  ResizeListener(ScrollPane scrollPane) {
    this.scrollPane = scrollPane;
  }

  @Override
  public void componentResized(ComponentEvent e) {
    scrollPane.updateScrollBars();
  }

  @Override
  public void componentShown(ComponentEvent e) {
    scrollPane.updateScrollBars();
  }
}
