/*
 * Forwards every selection change in the thread list to the owning tab, which rebuilds the stack
 * trace shown for the selected thread.
 */
package com.zendeno.frontend.i.threaddumps;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class DumpSelectionListener implements ListSelectionListener {

  final ThreadDumpTab owner;

  DumpSelectionListener(ThreadDumpTab owner) {
    this.owner = owner;
  }

  public void valueChanged(ListSelectionEvent lse) {
    owner.refreshStack();
  }

}
