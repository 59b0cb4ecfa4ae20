/*
 * Exposes the top level of a tree table as a flat table model: one row per direct child of the
 * tree's root, with columns taken from the view's table. Each cell value comes from running the
 * tree table's renderer on that child and indexing the row values it reports.
 */
package com.zendeno.frontend.calltree;

import com.welneria.framework.gui.treetable.TreeTable;
import com.welneria.framework.gui.treetable.TreeTableCellRenderer;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

public class TreeTableModel2 extends AbstractTableModel {

    private SortableTreeView view;

    public TreeTableModel2(SortableTreeView view) {
        this.view = view;
    }

    public JTable getTable() {
        return getTreeView().getTable();
    }

    @Override
    public int getColumnCount() {
        return getTable().getColumnCount();
    }

    @Override
    public int getRowCount() {
        // Only direct children of the root count, so nested nodes never appear as rows.
        return getRootNode().getChildCount();
    }

    private DefaultMutableTreeNode getRootNode() {
        return (DefaultMutableTreeNode) getTreeView().getModel().getRoot();
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        TreeTable treeView = getTreeView();
        TreeTableCellRenderer rend = treeView.getTreeTableRenderer();
        TreeNode tn = getRootNode().getChildAt(rowIndex);
        // The renderer is configured for the node before its row values are read; the returned
        // component is discarded.
        rend.getTreeCellRendererComponent(treeView, tn, false, false, false, rowIndex, false);
        // Values are read as an Object array and indexed by column, so columnIndex must be below
        // that array's length.
        return ((Object[]) rend.getRowValues(tn, treeView))[columnIndex];
    }

    private TreeTable getTreeView() {
        return (TreeTable) view.getTree();
    }
}
