/*
 * Runnable queued by SnapshotView.load while the view is active; it turns the active flag off.
 */
package com.zendeno.frontend;

class ClearLoadingTask implements Runnable {
  final SnapshotView panel;

  ClearLoadingTask(SnapshotView panel) {
    this.panel = panel;
  }

  @Override
  public void run() {
    this.panel.setActive(false);
  }
}
