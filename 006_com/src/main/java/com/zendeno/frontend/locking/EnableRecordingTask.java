/*
 * Runnable that switches the held view's card to "enabled" when run later.
 */
package com.zendeno.frontend.locking;

class EnableRecordingTask implements Runnable {
    final HistoryGraphView view;

    EnableRecordingTask(HistoryGraphView view) {
        this.view = view;
    }

    @Override
    public void run() {
        view.setCurrentCard("enabled");
    }


}
