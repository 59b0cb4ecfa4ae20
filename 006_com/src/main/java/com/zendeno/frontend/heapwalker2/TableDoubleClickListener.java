/*
 * Mouse listener that fires the nested view owner's use action on a double click. This happens
 * only when double click is enabled, the click is not on a tree expander, and it lands on the
 * selected row.
 */
package com.zendeno.frontend.heapwalker2;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;

class TableDoubleClickListener extends MouseAdapter {
    final JTable table;
    final NestedTableView view;

    TableDoubleClickListener(NestedTableView nestedTableView, JTable table) {
        view = nestedTableView;
        this.table = table;
    }

    @Override
    public void mouseClicked(MouseEvent evt) {
        if (evt.getClickCount() == 2) {
            if (view.isDoubleClickEnabled()) {
                if (!view.hitTestPoint(table, evt.getPoint())) {
                    int row = table.rowAtPoint(evt.getPoint());
                    // rowAtPoint gives -1 outside all rows. getSelectedRow gives the lowest
                    // selected index, so with rows 2 and 4 selected, a double click on row 4 does
                    // nothing.
                    if (row > -1 && row == table.getSelectedRow()) {
                        view.owner.fireUse();
                    }
                }
            }
        }
    }
}
