/*
 * Starts the progress dialog's work once its window has opened: the optional start action runs on
 * a new plain thread, and the worker runs on a RunAndHideThread stored in the dialog.
 */
package com.welneria.framework.gui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class OpenedWindowListener extends WindowAdapter {

    final ProgressDialog owner;

    OpenedWindowListener(final ProgressDialog owner) {
        this.owner = owner;
    }

    @Override
    public void windowOpened(final WindowEvent e) {
        if (owner.startAction != null) {
            new Thread(owner.startAction).start();
        }
        if (owner.worker != null) {
            owner.workerThread = new RunAndHideThread(owner);
            owner.workerThread.start();
        }
    }

}
