package com.welneria.framework.gui;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 * Listener keeps dialog at least a minimum size.
 */
class MinSizeListener extends ComponentAdapter {

  /**
   * The dialog.
   */
  final AppDialog dialog;

  /**
   * Constructor.
   *
   * @param dialog The dialog.
   */
  MinSizeListener(AppDialog dialog) {
    this.dialog = dialog;
  }

  /**
   * Prohibits making a window below a specified size.
   */
  @Override
  public void componentResized(ComponentEvent ce) {
    boolean adjusted = false;
    int w = dialog.getWidth();
    int h = dialog.getHeight();
    int minW = dialog.getMinWidth();
    if (w < minW) {
      adjusted = true;
      w = minW;
    }
    int minH = dialog.getMinHeight();
    if (h < minH) {
      adjusted = true;
      h = minH;
    }
    if (adjusted) {
      // One setSize call fixes both sides, and it fires just one more resize event, which needs no
      // change.
      dialog.setSize(w, h);
    }
  }
}
