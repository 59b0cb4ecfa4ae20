package com.welneria.framework.gui;

import com.welneria.framework.gui.activation.WindowActivator;

import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.SwingWorker;

/**
 * Window listener that, once the window is activated and a one-second delay has passed with no
 * modal dialog open, activates the owner's top parent and then unregisters itself.
 */
class FdClosure extends WindowAdapter {
    final Window window;
    final MainWindowSupport owner;

    FdClosure(MainWindowSupport titled, Window window) {
        this.window = window;
        this.owner = titled;
    }

    @Override
    public void windowActivated(WindowEvent e) {
        // wait a second before looking for modal windows
        new SwingWorker() {
            protected Object doInBackground() throws Exception {

                // The delay runs on a worker thread, so the event thread keeps going while modal
                // windows have a chance to appear.
                Thread.sleep(1000);
                return null;
            }

            protected void done() {

                //check for any modal window shown after this main window got activated
                if (BaseDialog.getTopDialog(owner.getParentWindow()) == null) {
                    // no modal window is open
                    // activate the top-parent and stop listening
                    WindowActivator.activate(owner.topParent);
                    // The listener is removed only when no modal dialog was found, so a later
                    // activation tries again.
                    window.removeWindowListener(FdClosure.this);
                }
            }
        }.execute();
    }
}
