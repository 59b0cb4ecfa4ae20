/*
 * Listener on the table's row selection that recomputes action states on every change, including
 * the events fired while a selection is still being adjusted.
 */
package com.zendeno.frontend.tracer;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class RowSelectionListener implements ListSelectionListener {
    final MethodTreeTable owner;

    RowSelectionListener(MethodTreeTable owner) {
        this.owner = owner;
    }

    @Override
    public void valueChanged(ListSelectionEvent ev) {
        owner.updateActionStates();
    }
}
