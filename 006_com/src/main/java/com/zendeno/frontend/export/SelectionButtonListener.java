/*
 * Calls onActivate when the browse button fires, so each SelectionPanel subclass defines what
 * choosing does.
 */
package com.zendeno.frontend.export;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SelectionButtonListener implements ActionListener {
    final SelectionPanel panel;

    SelectionButtonListener(final SelectionPanel panel) {
        this.panel = panel;
    }

    public void actionPerformed(ActionEvent e) {
        panel.onActivate();
    }
}
