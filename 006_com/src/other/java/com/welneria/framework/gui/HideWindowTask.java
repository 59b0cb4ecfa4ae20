/*
 * Hides the dialog owning the given RunAndHideThread, which posts this task to the event thread.
 */
package com.welneria.framework.gui;

class HideWindowTask implements Runnable {

    private final RunAndHideThread thread;

    HideWindowTask(final RunAndHideThread thread) {
        this.thread = thread;
    }

    public void run() {
        thread.owner.setVisible(false);
    }
}
