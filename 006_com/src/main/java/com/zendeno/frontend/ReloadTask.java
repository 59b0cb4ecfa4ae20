/*
 * Runnable queued by startExport outside console mode. It refreshes the controller's views, then
 * queues a navigator repaint.
 */
package com.zendeno.frontend;

class ReloadTask implements Runnable {
  final SnapshotView panel;

  ReloadTask(SnapshotView panel) {
    this.panel = panel;
  }

  @Override
  public void run() {
    this.panel.frontend.getSessionControl().refreshViews();
    this.panel.refreshNavigator();
  }
}
