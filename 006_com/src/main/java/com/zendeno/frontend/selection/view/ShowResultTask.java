package com.zendeno.frontend.selection.view;

import com.zendeno.core.comm.event.ProgressAvailableEvent;

/**
 * Carries one progress event to SnapshotPendingPanel.showResult through FrontendUtil.invokeSafely,
 * so that delivery can start on any thread.
 */
class ShowResultTask implements Runnable {
    ShowResultTask(SnapshotPendingPanel snapshotPendingPanel, ProgressAvailableEvent progressAvailableEvent) {
        panel = snapshotPendingPanel;
        result = progressAvailableEvent;
    }

    @Override
    public void run() {
        panel.showResult(result);
    }

    final ProgressAvailableEvent result;
    final SnapshotPendingPanel panel;
}
