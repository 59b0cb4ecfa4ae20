/*
 * Connects window events to OkCancelDialog hooks: closing calls onWindowClosing(). Activation
 * calls onFirstActivated() only the first time, tracked through the dialog's activatedOnce flag.
 */
package com.welneria.framework.gui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class OkCancelDialogWindowListener extends WindowAdapter {
  final OkCancelDialog owner;

  OkCancelDialogWindowListener(OkCancelDialog owner) {
    super();
    this.owner = owner;
  }

  @Override
  public void windowClosing(WindowEvent e) {
    owner.onWindowClosing();
  }

  @Override
  public void windowActivated(WindowEvent e) {
    if (!owner.activatedOnce) {
      owner.activatedOnce = true;
      owner.onFirstActivated();
    }
  }
}
