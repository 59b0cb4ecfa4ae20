/*
 * Forwards any change event to the progress dialog's refresh, posted through invokeLater so the
 * refresh runs on the Swing event thread.
 */
package com.welneria.framework.gui;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class RefreshOnChangeListener implements ChangeListener {

    final ProgressDialog owner;

    RefreshOnChangeListener(final ProgressDialog owner) {
        this.owner = owner;
    }

    public void stateChanged(final ChangeEvent e) {
        SwingUtilities.invokeLater(new RefreshTask(this));
    }
}
