/*
 * Listener for AbstractSelectionPanel's 5-second dialogTimer; it passes true, so the dialog is
 * postponed through delayTimer when progress has reached 80.
 */
package com.zendeno.frontend.selection.view;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DelayedWaitListener implements ActionListener {
    final AbstractSelectionPanel panel;

    DelayedWaitListener(AbstractSelectionPanel abstractSelectionPanel) {
        panel = abstractSelectionPanel;
    }

    @Override
    public void actionPerformed(ActionEvent arg0) {
        panel.showWaitDialogIfNeeded(true);
    }
}
