/*
 * When the Show Services toggle changes, clears the table and reloads it, so listVms runs again
 * with or without service JVMs.
 */
package com.zendeno.frontend.attach;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ServicesToggleListener implements ActionListener {
    final AttachDialog owner;
    
    ServicesToggleListener(AttachDialog owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        owner.tableModel.clearRows();
        owner.tableModel.refresh();
    }
}
