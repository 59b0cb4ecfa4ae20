/*
 * Applies one animation step to the updater's panel; ProgressUpdater queues each step onto the
 * event thread.
 */
package com.welneria.framework.gui;

class ProgressStepper implements Runnable {
    final int value;
    final ProgressUpdater updater;

    ProgressStepper(ProgressUpdater x, int i) {
        updater = x;
        value = i;
    }

    public void run() {
        updater.panel.applyProgress(value);
    }
}
