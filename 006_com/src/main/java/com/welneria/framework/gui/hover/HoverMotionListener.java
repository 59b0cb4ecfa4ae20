/*
 * Turns mouse motion over the table into hover updates on a shared TableHoverController, doing
 * nothing while it is disabled. A drag hides any popup and stops the pending hover timer. A plain
 * move stores the pointer and asks the controller to recompute the hovered cell.
 */
package com.welneria.framework.gui.hover;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.SwingUtilities;

class HoverMotionListener extends MouseMotionAdapter {
    final TableHoverController owner;

    HoverMotionListener(TableHoverController controller) {
        this.owner = controller;
    }

    public void mouseDragged(MouseEvent e) {
        if (this.owner.enabled) {
            this.owner.dismiss();
            this.owner.hoverTimer.stop();
        }
    }

    public void mouseMoved(MouseEvent e) {
        if (this.owner.enabled) {
            // The point is kept in screen coordinates so that updateHover can convert it back into
            // table space later.
            this.owner.mousePoint = new Point(e.getX(), e.getY());
            SwingUtilities.convertPointToScreen(this.owner.mousePoint, e.getComponent());
            this.owner.updateHover();
        }
    }
}
