/*
 * Passes each wheel event from the table to the table's parent container, so the enclosing
 * component can act on it; nothing happens when hovering is disabled or the table has no parent.
 */
package com.welneria.framework.gui.hover;

import java.awt.Container;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

class HoverWheelListener implements MouseWheelListener {
    final TableHoverController owner;

    HoverWheelListener(TableHoverController controller) {
        this.owner = controller;
    }

    public void mouseWheelMoved(MouseWheelEvent e) {
        if (this.owner.enabled) {
            Container parent = this.owner.table.getParent();
            if (parent != null) {
                parent.dispatchEvent(e);
            }

        }
    }
}
