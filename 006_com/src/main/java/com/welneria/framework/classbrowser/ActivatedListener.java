/*
 * Calls searchIfPending whenever the dialog's window is activated, and that method starts a
 * deferred search only once.
 */
package com.welneria.framework.classbrowser;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class ActivatedListener extends WindowAdapter {
    final ClassSearchDialog dialog;

    ActivatedListener(ClassSearchDialog dialog) {
        super();
        this.dialog = dialog;
    }

    @Override
    public void windowActivated(WindowEvent evt) {
        dialog.searchIfPending();
    }
}
