/*
 * Runs on each tick of the dialog's one-second refresh timer and calls the table model's refresh
 * without clearing its rows.
 */
package com.zendeno.frontend.attach;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RefreshTimerListener implements ActionListener {
    final AttachDialog owner;
    
    RefreshTimerListener(AttachDialog owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        owner.tableModel.refresh();
    }
}
