/*
 * Multiple-interval selection model for the dump list that ignores removal requests unless the
 * list has more than one selected index, so removing selection cannot leave it empty.
 */
package com.zendeno.frontend.i.threaddumps;

import javax.swing.DefaultListSelectionModel;
import javax.swing.ListSelectionModel;

class ThreadDumpSelectionModel extends DefaultListSelectionModel {

  final ThreadDumpList list;

  ThreadDumpSelectionModel(ThreadDumpList list) {
    this.list = list;
    setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
  }

  // the last selected dump cannot be deselected
  public void removeSelectionInterval(int index0, int index1) {
    if (list.getSelectedIndices().length > 1) {
      super.removeSelectionInterval(index0, index1);
    }
  }

}
