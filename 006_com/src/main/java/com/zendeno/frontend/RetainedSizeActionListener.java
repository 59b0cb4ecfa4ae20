/*
 * Listener on the dialog's remove-unreferenced box. After each toggle it re-syncs whether the
 * retained-size box is enabled.
 */
package com.zendeno.frontend;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RetainedSizeActionListener implements ActionListener {
  final HeapDumpOptionsDialog owner;

  RetainedSizeActionListener(HeapDumpOptionsDialog owner) {
    this.owner = owner;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    this.owner.updateRetainedSizesCheckbox();
  }
}
