/*
 * Runs the progress dialog's worker on this thread, then hides the dialog on the event thread,
 * even if the worker throws.
 */
package com.welneria.framework.gui;

import javax.swing.SwingUtilities;

class RunAndHideThread extends Thread {

    final ProgressDialog owner;

    RunAndHideThread(final ProgressDialog owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        try {
            owner.worker.run();
        } finally {
            SwingUtilities.invokeLater(new HideWindowTask(this));
        }
    }

}
