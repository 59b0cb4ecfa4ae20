/*
 * Listener for the 3-second delayTimer; it passes false, so showWaitDialogIfNeeded opens the
 * dialog whatever the progress, as long as the wait is still on.
 */
package com.zendeno.frontend.selection.view;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ShowDialogListener implements ActionListener {
    final AbstractSelectionPanel panel;

    ShowDialogListener(AbstractSelectionPanel abstractSelectionPanel) {
        panel = abstractSelectionPanel;
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        panel.showWaitDialogIfNeeded(false);
    }
}
