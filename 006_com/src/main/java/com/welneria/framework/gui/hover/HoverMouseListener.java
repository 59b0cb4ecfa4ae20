/*
 * Handles enter, exit and press on the table by resetting or clearing hover state in a
 * TableHoverController, and each handler does nothing while the controller is disabled.
 */
package com.welneria.framework.gui.hover;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class HoverMouseListener extends MouseAdapter {
    final TableHoverController owner;

    HoverMouseListener(TableHoverController controller) {
        this.owner = controller;
    }

    public void mouseEntered(MouseEvent e) {
        if (this.owner.enabled) {
            // Only entering the table itself resets the cell to -1, so that the next move counts
            // as a new cell in updateHover.
            if (e.getSource() == this.owner.table) {
                this.owner.row = -1;
                this.owner.column = -1;
            }

        }
    }

    public void mouseExited(MouseEvent e) {
        if (this.owner.enabled) {
            this.owner.hoverTimer.stop();
            // An exit whose point still lies in the table's visible area keeps the popup. A real
            // exit hides it and forgets the pointer.
            if (!this.owner.table.getVisibleRect().contains(e.getPoint())) {
                this.owner.dismiss();
                this.owner.mousePoint = null;
            }

        }
    }

    public void mousePressed(MouseEvent e) {
        if (this.owner.enabled) {
            if (this.owner.popup.isShown()) {
                this.owner.dismiss();
                // Recording the pressed cell makes updateHover skip rearming the popup for that
                // cell until the pointer reaches another cell.
                this.owner.pressedRow = this.owner.row;
                this.owner.pressedColumn = this.owner.column;
            }

        }
    }
}
