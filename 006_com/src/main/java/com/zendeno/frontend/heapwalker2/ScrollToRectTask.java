/*
 * Runnable that scrolls a table so that a given rectangle becomes visible. NestedTableView queues
 * it with SwingUtilities.invokeLater after setting a selection.
 */
package com.zendeno.frontend.heapwalker2;

import java.awt.Rectangle;

import javax.swing.JTable;

class ScrollToRectTask implements Runnable {
    final JTable table;
    final Rectangle bounds;
    final NestedTableView view;

    ScrollToRectTask(NestedTableView nestedTableView, JTable table, Rectangle rectangle) {
        this.view = nestedTableView;
        this.table = table;
        bounds = rectangle;
    }

    @Override
    public void run() {
        table.scrollRectToVisible(bounds);
    }
}
