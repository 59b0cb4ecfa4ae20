/*
 * Shows why a snapshot could not be opened, then disconnects the session.
 * SnapshotView.handleLoadMessage queues it when the snapshot is not external and the response's
 * protocol version is at most STATUS_NONE.
 */
package com.zendeno.frontend;

import com.zendeno.core.comm.response.SnapshotLoadResponse;

class LoadErrorDialogTask implements Runnable {
  final SnapshotLoadResponse loadResult;
  final ProfilingSessionController session;
  final SnapshotView panel;

  LoadErrorDialogTask(SnapshotView panel, SnapshotLoadResponse loadResult,
      ProfilingSessionController session) {
    this.panel = panel;
    this.loadResult = loadResult;
    this.session = session;
  }

  @Override
  public void run() {
    // The version picks the message: 0 asks for an older release, -1002 means the file came from a
    // newer release, and -1004 means a related version is too recent. Any other value gets a
    // generic message.
    if(this.loadResult.getProtocolVersion() == 0) {
      FrontendUtil.showMessage(this.panel.frontend.getWindowHandle(),
          "Sorry, this snapshot cannot be opened with this version of ZendeNo.\nPlease use ZendeNo 5.1.", 0);
    } else if(this.loadResult.getProtocolVersion() == -1002) {
      FrontendUtil.showMessage(this.panel.frontend.getWindowHandle(),
          "Sorry, this snapshot cannot be opened with this version of ZendeNo.\nIt has been saved with a more recent version.", 0);
    } else if(this.loadResult.getProtocolVersion() == -1004) {
      FrontendUtil.showMessage(this.panel.frontend.getWindowHandle(),
          "Sorry, this snapshot cannot be opened with this version of ZendeNo.\nThe perfino version is too recent.", 0);
    } else {
      FrontendUtil.showMessage(this.panel.frontend.getWindowHandle(),
          "An error occurred while loading the snapshot file.", 0);
    }

    // Reached after the message in every branch, so each failed load ends the session.
    this.session.disconnect();
  }
}
