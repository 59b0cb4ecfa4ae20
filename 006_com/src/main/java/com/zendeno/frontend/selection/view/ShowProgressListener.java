/*
 * Listener for AbstractSelectionPanel's 200 ms waitTimer; it calls startProgress, which starts the
 * spinner only if the wait is still active.
 */
package com.zendeno.frontend.selection.view;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ShowProgressListener implements ActionListener {
    final AbstractSelectionPanel panel;

    ShowProgressListener(AbstractSelectionPanel abstractSelectionPanel) {
        panel = abstractSelectionPanel;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        panel.startProgress();
    }
}
