/*
 * Keeps the dialog's primary button enabled only while the list has a selection, checked again on
 * every selection change.
 */
package com.welneria.framework.gui;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class ListSelectionHandler implements ListSelectionListener {

    final SelectionListDialog owner;

    ListSelectionHandler(final SelectionListDialog owner) {
        this.owner = owner;
    }

    public void valueChanged(final ListSelectionEvent e) {
        owner.getPrimaryButton().setEnabled(owner.hasSelection());
    }
}
