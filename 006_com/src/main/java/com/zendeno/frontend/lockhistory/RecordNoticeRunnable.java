/*
 * Task that switches a history view from the record notice to the "splitPaneEnabled" card.
 */
package com.zendeno.frontend.lockhistory;

class RecordNoticeRunnable implements Runnable {
    final MonitorHistoryView view;

    RecordNoticeRunnable(MonitorHistoryView view) {
        this.view = view;
    }

    @Override
    public void run() {
       view.setCurrentCard("splitPaneEnabled");
    }
}
