/*
 * On a double click in the table, runs the dialog's cancel checks, but only when a row is
 * selected; other click counts are ignored.
 */
package com.zendeno.frontend.attach;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class DoubleClickListener extends MouseAdapter {
    final AttachDialog owner;
    
    DoubleClickListener(AttachDialog owner) {
        this.owner = owner;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() != 2) {
            return;
        }
        int viewRow = owner.table.getSelectedRow();
        if (viewRow > -1) {
            owner.cancel(); //treat as primary button
        }
    }
}
