/*
 * Runnable that SnapshotView.handleLoadMessage queues after a successful load. It calls
 * onSessionStart on each section, resets the session view, then runs LoadCompleteTask through the
 * controller's runInBackground.
 */
package com.zendeno.frontend;

class LoadSnapshotTask implements Runnable {
  final ProfilingSessionController session;
  final SnapshotView panel;

  LoadSnapshotTask(SnapshotView panel, ProfilingSessionController session) {
    this.panel = panel;
    this.session = session;
  }

  @Override
  public void run() {
    this.panel.pauseSections();
    this.panel.frontend.getSessionView()
        .reset();
    this.session.runInBackground(
        new LoadCompleteTask(this));
  }
}
