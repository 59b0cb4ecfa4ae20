package com.welneria.framework.gui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Repaints a dialog.
 */
class RepaintOnActivateListener extends WindowAdapter {

  /**
   * The dialog.
   */
  final AppDialog dialog;

  /**
   * Constructor.
   *
   * @param dialog The dialog.
   */
  RepaintOnActivateListener(AppDialog dialog) {
    this.dialog = dialog;
  }

  /**
   * Repaints the dialog.
   */
  @Override
  public void windowActivated(WindowEvent e) {
    // The dialog is repainted each time it is activated or opened.
    dialog.repaint();
  }

  /**
   * Repaints the dialog.
   */
  @Override
  public void windowOpened(WindowEvent e) {
    dialog.repaint();
  }
}
