package com.welneria.framework.gui.hover;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.ListModel;
import javax.swing.SwingUtilities;

/**
 * Handles list mouse motion events for hovering.
 *
 */
class ListMotionAdapter extends MouseMotionAdapter {
    final ListHoverHandler handler;

    ListMotionAdapter(ListHoverHandler handler) {
        this.handler = handler;
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        //not active
        if (!handler.enabled) {
            return;
        }

        //get the hovered index
        Point p = new Point(e.getPoint());
        SwingUtilities.convertPointToScreen(p, handler.list);
        handler.screenPoint = p;

        int index = handler.list.locationToIndex(e.getPoint());

        //hide the popup when the hovered index changes or nothing is hovered
        if (handler.hoveredIndex != index || index == -1) {
            handler.dismiss();
            handler.showTimer.stop();
        }

        //check bounds for the last index
        ListModel model = handler.list.getModel();
        // Below the last cell, locationToIndex still returns the last index, so the cell bounds
        // are checked.
        if (index != -1 && model != null && index == model.getSize() - 1) {
            if (!handler.list.getCellBounds(index, index).contains(e.getX(), e.getY())) {
                index = -1;
            }
        }

        //force-reset if index == -1
        if (index == -1) {
            handler.hoveredIndex = index;
            return;
        }

        //if same index, ignore
        if (index == handler.hoveredIndex) {
            return;
        }

        //otherwise, update the index and check overflow
        handler.hoveredIndex = index;

        handler.updatePopupSize();

        if (ListHoverHandler.hasOverflow(handler.overflow, handler.orientation)) {
            handler.showTimer.restart();
        }
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        if (handler.enabled) {
            handler.dismiss();
            handler.showTimer.stop();
        }
    }
}
