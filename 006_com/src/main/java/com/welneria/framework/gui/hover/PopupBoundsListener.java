/*
 * Rechecks the hover of a ListHoverHandler when the component this listener is registered on moves
 * or is resized. It converts the last known screen pointer into list coordinates and hands it to
 * hoverAt, so the hovered cell follows layout changes.
 */
package com.welneria.framework.gui.hover;

import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.SwingUtilities;

class PopupBoundsListener extends ComponentAdapter {
    final ListHoverHandler owner;

    PopupBoundsListener(ListHoverHandler handler) {
        this.owner = handler;
    }

    public void componentResized(ComponentEvent e) {
        onList();
    }

    public void componentMoved(ComponentEvent e) {
        if (this.owner.enabled && this.owner.screenPoint != null) {
            // Copied because convertPointFromScreen changes its argument in place, and screenPoint
            // must stay in screen space.
            Point p = new Point(this.owner.screenPoint);
            SwingUtilities.convertPointFromScreen(p, this.owner.list);
            this.owner.hoverAt(p.x, p.y);
        }
    }

    /**
     * Unlike componentMoved, the resize path also skips the update while the list is not showing.
     */
    private void onList() {
        if (this.owner.enabled && this.owner.screenPoint != null) {
            if (this.owner.list.isShowing()) {
                Point p = new Point(this.owner.screenPoint);
                SwingUtilities.convertPointFromScreen(p, this.owner.list);
                this.owner.hoverAt(p.x, p.y);
            }
        }
    }
}
