/*
 * Hidden JTable that supplies the column geometry for the tree table. When a column is added or
 * removed, the tree table lays out again and refreshes its rows. Resize and repaint requests are
 * passed on only while the table is showing.
 */
package com.welneria.framework.gui.treetable;

import javax.swing.JTable;
import javax.swing.event.TableColumnModelEvent;

class TreeTableView extends JTable {

    final AbstractTreeTable treeTable;

    TreeTableView(AbstractTreeTable treeTable) {
        this.treeTable = treeTable;
    }

    public void columnAdded(TableColumnModelEvent e) {
        super.columnAdded(e);
        treeTable.relayoutAndRefresh();
    }

    public void columnRemoved(TableColumnModelEvent e) {
        super.columnRemoved(e);
        treeTable.relayoutAndRefresh();
    }

    protected void resizeAndRepaint() {
        if (isShowing()) {
            super.resizeAndRepaint();
        }
    }

}
