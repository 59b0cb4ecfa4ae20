/*
 * Runnable that SnapshotView.onLoaded passes to FrontendUtil.invokeSafely so the loaded snapshot
 * is applied through finishSnapshotLoad.
 */
package com.zendeno.frontend;

import com.zendeno.core.model2.ProfileData;

class ApplyLoadedSnapshotTask implements Runnable {
  final ProfileData command;
  final SnapshotView panel;

  ApplyLoadedSnapshotTask(SnapshotView panel, ProfileData command) {
    this.panel = panel;
    this.command = command;
  }

  @Override
  public void run() {
    this.panel.finishSnapshotLoad(this.command);
  }
}
