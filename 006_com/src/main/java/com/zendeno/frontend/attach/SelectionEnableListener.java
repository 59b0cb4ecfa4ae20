/*
 * Keeps the dialog's primary button enabled exactly when the table has a selected row, updating on
 * each selection change.
 */
package com.zendeno.frontend.attach;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionEnableListener implements ListSelectionListener {
    final AttachDialog owner;
    
    SelectionEnableListener(AttachDialog owner) {
        this.owner = owner;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        owner.getPrimaryButton().setEnabled(owner.table.getSelectedRow() != -1);
    }
}
