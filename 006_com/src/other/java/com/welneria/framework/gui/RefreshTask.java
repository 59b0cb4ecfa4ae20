/*
 * Calls the progress dialog's refresh, reached through the listener that posted this task.
 */
package com.welneria.framework.gui;

class RefreshTask implements Runnable {

    private final RefreshOnChangeListener parent;

    RefreshTask(final RefreshOnChangeListener parent) {
        this.parent = parent;
    }

    public void run() {
        parent.owner.refresh();
    }
}
