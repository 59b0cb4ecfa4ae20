/*
 * Cancel handler of the wait dialog: it ends the wait state, re-enables the panel's actions and
 * resets the heap walker snapshot, in that order.
 */
package com.zendeno.frontend.selection.view;

class FinishWaitTask implements Runnable {
    final AbstractSelectionPanel panel;

    FinishWaitTask(AbstractSelectionPanel abstractSelectionPanel) {
        panel = abstractSelectionPanel;
    }

    @Override
    public void run() {
        panel.resetState();
        panel.setActionsEnabled(true);
        panel.refreshView();
    }
}
