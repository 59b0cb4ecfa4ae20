/*
 * Thread that SnapshotView.startExport starts in console mode to run
 * FrontendExportApplication.runExport.
 */
package com.zendeno.frontend;

class ExportThread extends Thread {
  final SnapshotView panel;

  ExportThread(SnapshotView panel) {
    this.panel = panel;
  }

  @Override
  public void run() {
    FrontendExportApplication.runExport();
  }
}
