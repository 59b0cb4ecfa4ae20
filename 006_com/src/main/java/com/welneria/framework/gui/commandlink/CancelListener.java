/*
 * Relays a Cancel button press to the dialog, which clears its result and hides itself, ending the
 * modal wait.
 */
package com.welneria.framework.gui.commandlink;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CancelListener implements ActionListener {
    final CommandLinkDialog dialog;

    CancelListener(CommandLinkDialog dialog) {
        this.dialog = dialog;
    }

    @Override public void actionPerformed(ActionEvent e) {
        dialog.closeDialog();
    }
}
