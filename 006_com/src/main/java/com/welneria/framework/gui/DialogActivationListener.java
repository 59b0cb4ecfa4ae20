package com.welneria.framework.gui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class DialogActivationListener extends WindowAdapter {
  /**
   * Activation clears the owner's pending bounds flag.
   */
  final OkCancelDialog owner;

  DialogActivationListener(OkCancelDialog owner) {
    super();
    this.owner = owner;
  }

  @Override
	public void windowActivated(WindowEvent e) {
    // Once the dialog is activated, stop applying the initial bounds on resize
    owner.boundsPending = false;
  }
}
