/*
 * Header for the hidden table's columns; when a column's width changes it repaints both itself and
 * the tree, so the drawn rows follow the new widths.
 */
package com.welneria.framework.gui.treetable;

import javax.swing.event.ChangeEvent;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

class TreeTableHeader extends JTableHeader {

    final AbstractTreeTable treeTable;

    TreeTableHeader(AbstractTreeTable treeTable, TableColumnModel columnModel) {
        super(columnModel);
        this.treeTable = treeTable;
    }

    public void columnMarginChanged(ChangeEvent e) {
        repaint();
        treeTable.repaint();
    }

}
