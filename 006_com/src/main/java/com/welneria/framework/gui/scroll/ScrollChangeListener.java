package com.welneria.framework.gui.scroll;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Listens to both scroll bar models: a new bar value repaints the views at the new offset and
 * notifies the pane's scroll listeners.
 */
class ScrollChangeListener implements ChangeListener {
  final ScrollPane scrollPane;

  ScrollChangeListener(ScrollPane scrollPane) {
    this.scrollPane = scrollPane;
  }

  @Override
  public void stateChanged(ChangeEvent e) {
    scrollPane.repaintAll();
    scrollPane.fireScrollChanged();
  }
}
