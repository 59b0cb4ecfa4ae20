/*
 * Turns a double click that lands on a list cell into an activation of the owning view's
 * selection.
 */
package com.welneria.framework.gui.list.selection;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class DoubleClickListener extends MouseAdapter {

    final JListView owner;

    DoubleClickListener(JListView owner) {
        this.owner = owner;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        int clicks = e.getClickCount();
        boolean doubleClick = (clicks == 2);
        if (doubleClick) {
            int index = owner.indexAt(e.getPoint());
            // indexAt gives -1 for points outside every cell, so double clicks on empty space are
            // ignored.
            if (index >= 0) {
                owner.activateSelection();
            }
        }
    }
}
