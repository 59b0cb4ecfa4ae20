/*
 * Turns a request to close the wizard dialog into cancelling the wizard, which marks it finished
 * and hides it.
 */
package com.welneria.framework.wizard;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class DialogCloseListener extends WindowAdapter {
    final WizardDialog dialog;

    DialogCloseListener(WizardDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void windowClosing(WindowEvent e) {
        dialog.owner.cancel();
    }
}
