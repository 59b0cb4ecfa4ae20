/*
 * Forwards each tree map selection change to the owner's updateSelection, which also refreshes the
 * tree map panel's action states.
 */
package com.zendeno.frontend.heapwalker.biggest;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

/**
 * Internal class for receiving the tree selection events
 */
class SelectionRefreshListener implements TreeSelectionListener {
  final BiggestObjectsView owner;

  SelectionRefreshListener(BiggestObjectsView owner) {
    this.owner = owner;
  }

  @Override
  public void valueChanged(TreeSelectionEvent e) {
    owner.updateSelection();
  }
}
