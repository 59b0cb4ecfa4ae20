/*
 * Runnable queued by refreshNavigator; it reselects the navigator's current item and repaints the
 * navigator.
 */
package com.zendeno.frontend;

class RepaintNavigatorTask implements Runnable {
  final SnapshotView panel;

  RepaintNavigatorTask(SnapshotView panel) {
    this.panel = panel;
  }

  @Override
  public void run() {
    this.panel.navigator.reselect();
    this.panel.navigator.repaint();
  }
}
