/*
 * Mouse listener for the selection list dialog: a double click while a list row is selected calls
 * the dialog's cancel.
 */
package com.welneria.framework.gui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ListDoubleClickAdapter extends MouseAdapter {

    final SelectionListDialog owner;

    ListDoubleClickAdapter(final SelectionListDialog owner) {
        this.owner = owner;
    }

    @Override
    public void mouseClicked(final MouseEvent e) {
        if (e.getClickCount() == 2 && owner.list.getSelectedIndex() > -1)
            owner.cancel();
    }
}
