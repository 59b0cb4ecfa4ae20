/*
 * Applies a single progress value to the panel; the panel queues it onto the event thread.
 */
package com.welneria.framework.gui;

class ProgressApplier implements Runnable {
    final int value;
    final ProgressPanel panel;

    ProgressApplier(ProgressPanel x, int i) {
        panel = x;
        value = i;
    }

    public void run() {
        panel.applyProgress(value);
    }
}
