/*
 * Runnable that LoadSnapshotTask passes to runInBackground; it calls startExport on the task's
 * panel.
 */
package com.zendeno.frontend;

class LoadCompleteTask implements Runnable {
  final LoadSnapshotTask task;

  LoadCompleteTask(LoadSnapshotTask task) {
    this.task = task;
  }

  @Override
  public void run() {
    this.task.panel.startExport();
  }
}
