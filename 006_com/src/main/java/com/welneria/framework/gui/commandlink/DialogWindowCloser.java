/*
 * Treats closing the dialog window like Cancel: the dialog clears its result and hides, so the
 * caller gets null.
 */
package com.welneria.framework.gui.commandlink;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class DialogWindowCloser extends WindowAdapter {
    final CommandLinkDialog dialog;

    DialogWindowCloser(CommandLinkDialog dialog) {
        this.dialog = dialog;
    }

    @Override public void windowClosing(WindowEvent e) {
        dialog.closeDialog();
    }
}
