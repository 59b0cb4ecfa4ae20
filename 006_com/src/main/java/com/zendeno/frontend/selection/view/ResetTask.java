/*
 * Ends a wait period under the panel's lock: it clears waiting, hides the spinner, stops all three
 * timers, drops the pending event and progress, and disposes any open dialog. Nulling waitDialog
 * lets the next wait create a new dialog.
 */
package com.zendeno.frontend.selection.view;

class ResetTask implements Runnable {
    final AbstractSelectionPanel panel;

    ResetTask(AbstractSelectionPanel abstractSelectionPanel) {
        panel = abstractSelectionPanel;
    }

    @Override
    public void run() {
        synchronized (panel.lock) {
            panel.waiting = false;
            panel.progressPanel.stop();
            panel.progressPanel.setVisible(false);
            panel.waitTimer.stop();
            panel.dialogTimer.stop();
            panel.delayTimer.stop();
            panel.pendingResult = null;
            panel.progressValue = 0;
            if (panel.waitDialog != null) {
                panel.waitDialog.setVisible(false);
                panel.waitDialog.dispose();
                panel.waitDialog = null;
            }
        }
    }
}
