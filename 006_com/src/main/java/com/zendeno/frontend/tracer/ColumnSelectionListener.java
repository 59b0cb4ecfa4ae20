/*
 * Keeps the table's column selection pinned to column 0.
 */
package com.zendeno.frontend.tracer;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class ColumnSelectionListener implements ListSelectionListener {

    final MethodTreeTable owner;

    ColumnSelectionListener(MethodTreeTable owner) {
        this.owner = owner;
    }

    @Override
    public void valueChanged(ListSelectionEvent ev) {
        if (owner.getSelectedColumn() != 0) {
            // Resetting fires this listener again, but then column 0 is selected and the check
            // ends the cycle.
            owner.getColumnModel().getSelectionModel().setSelectionInterval(0, 0);
        }
    }
}
