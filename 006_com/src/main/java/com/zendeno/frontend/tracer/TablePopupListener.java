/*
 * Shows the owning view's popup menu on the table, and first selects the row under the pointer. It
 * listens to press, release and click because the popup trigger comes on different events on
 * different platforms.
 */
package com.zendeno.frontend.tracer;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;

/**
 * Listener for bringing up a popup menu
 */
class TablePopupListener extends MouseAdapter {
    final JTable table;
    final TracerView owner;

    TablePopupListener(TracerView owner, JTable table) {
        this.owner = owner;
        this.table = table;
    }

    @Override
    public void mousePressed(MouseEvent e) {
        showPopupMenu(e);
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        showPopupMenu(e);
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        showPopupMenu(e);
    }

    private void showPopupMenu(MouseEvent e) {
        // Events that are not the popup trigger are ignored.
        if (!e.isPopupTrigger())
            return;

        int x = e.getX();
        int y = e.getY();
        // A popup can't be placed on a component that is not showing, so nothing is done then.
        if (!table.isShowing())
            return;

        // Figure out row
        Point p = new Point(x, y);
        // Returns -1 when the point is below the last row.
        int row = table.rowAtPoint(p);
        if (row > -1) {
            // Cleared first so the row under the pointer becomes the only selection.
            table.clearSelection();
            table.getSelectionModel().setSelectionInterval(row, row);
        }
        // The menu is shown whether or not a row was hit
        owner.popupMenu.show(table, x, y);
    }
}
