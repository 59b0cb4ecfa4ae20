/*
 * Runnable that refreshes the chart of the owner's history-table canvas, cast to Navigator.
 */
package com.zendeno.frontend.locking;

class MonitorGraphUpdater implements Runnable {
  final HistoryGraphView owner;

  MonitorGraphUpdater(HistoryGraphView owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    ((Navigator) owner.historyTable.getCanvas()).getChart().refresh();
  }
}
