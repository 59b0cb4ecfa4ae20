/*
 * Task queued by refreshLater that runs the view's refreshSelection on the event thread.
 */
package com.zendeno.frontend.lockhistory;

class RefreshRunnable implements Runnable {
    final AbstractMonitorView view;

    RefreshRunnable(AbstractMonitorView view) {
        this.view = view;
    }

    @Override
    public void run() {
       view.refreshSelection();
    }
}
