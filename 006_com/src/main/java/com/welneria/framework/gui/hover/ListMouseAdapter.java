/*
 * Reacts to the mouse leaving the list or pressing a button on it, on behalf of a list's hover
 * handler.
 */
package com.welneria.framework.gui.hover;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Handles list mouse events for hovering.
 *
 */
class ListMouseAdapter extends MouseAdapter {
    final ListHoverHandler handler;

    ListMouseAdapter(ListHoverHandler handler) {
        this.handler = handler;
    }

    @Override
    public void mouseExited(MouseEvent e) {
        // The pending show is always cancelled on exit, even when the popup stays open.
        handler.showTimer.stop();
        // Exit events whose point is still inside the visible area, such as moving onto the popup
        // over the list, keep the hover state; only a real exit clears the index and screen point.
        if (!handler.list.getVisibleRect().contains(e.getPoint())) {
            handler.dismiss();
            handler.hoveredIndex = -1;
            handler.screenPoint = null;
        }
    }

    @Override
    public void mousePressed(MouseEvent e) {
        if (handler.popup != null && handler.popup.isShown()) {
            // A press can change the cell's selection, so a visible popup is repainted to match.
            handler.popup.repaint();
        }
    }
}
