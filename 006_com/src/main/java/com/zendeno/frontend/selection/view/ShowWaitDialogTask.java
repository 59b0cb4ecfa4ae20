/*
 * Runnable queued through SwingUtils.runOnEdt that opens the wait dialog, seeded with the panel's
 * pendingResult, which may be null.
 */
package com.zendeno.frontend.selection.view;

class ShowWaitDialogTask implements Runnable {
    final AbstractSelectionPanel panel;

    ShowWaitDialogTask(AbstractSelectionPanel abstractSelectionPanel) {
        panel = abstractSelectionPanel;
    }

    @Override
    public void run() {
        panel.showDialog(panel.pendingResult);
    }
}
