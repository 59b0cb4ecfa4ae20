/*
 * Window listener for AbstractOkCancelDialog: closing the window calls owner.confirm(). On
 * activation it sets the owner's activated flag and calls onFirstActivated(), but only while that
 * flag is still false.
 */
package com.welneria.framework.gui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class AbstractDialogWindowListener extends WindowAdapter {
  final AbstractOkCancelDialog owner;

  AbstractDialogWindowListener(AbstractOkCancelDialog owner) {
    super();
    this.owner = owner;
  }

  @Override
  public void windowClosing(WindowEvent e) {
    owner.confirm();
  }

  @Override
  public void windowActivated(WindowEvent e) {
    if (!owner.activated) {
      owner.activated = true;
      owner.onFirstActivated();
    }
  }
}
