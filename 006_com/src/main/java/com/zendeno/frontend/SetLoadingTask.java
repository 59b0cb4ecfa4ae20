/*
 * Runnable queued by SnapshotView.endLoading that sets the view active again.
 */
package com.zendeno.frontend;

class SetLoadingTask implements Runnable {
  final SnapshotView panel;

  SetLoadingTask(SnapshotView panel) {
    this.panel = panel;
  }

  @Override
  public void run() {
    this.panel.setActive(true);
  }
}
