package com.zendeno.frontend.calltree.legend;

import com.welneria.framework.gui.treetable.TreeTable;
import com.welneria.framework.gui.treetable.TreeTableCellRenderer;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * Table model taking its column count from the table of the tree table
 * and its rows from the children of the tree's root node.
 */
public class TreeTableModel2 extends AbstractTableModel {
    private AbstractTableTreePanel parent;

    public TreeTableModel2(AbstractTableTreePanel parent) {
        this.parent = parent;
    }

    public JTable getTreeView() {
        return getTreeCellRenderer().getTable();
    }

    /**
     * @see javax.swing.table.TableModel#getColumnCount()
     */
    @Override
    public int getColumnCount() {
        return getTreeView().getColumnCount();
    }

    /**
     * @see javax.swing.table.TableModel#getRowCount()
     */
    @Override
    public int getRowCount() {
        return getRootNode().getChildCount();
    }

    private DefaultMutableTreeNode getRootNode() {
        return (DefaultMutableTreeNode) getTreeCellRenderer().getModel().getRoot();
    }

    @Override
    public Object getValueAt(int row, int col) {
        TreeTable renderer = getTreeCellRenderer();
        TreeTableCellRenderer vm = renderer.getTreeTableRenderer();
        // Rows map one-to-one onto the root's direct children, so row n is child n; deeper nodes
        // never appear as rows.
        TreeNode node = getRootNode().getChildAt(row);
        // The renderer is primed for this node before its row values are read; this keeps that
        // call order.
        vm.getTreeCellRendererComponent(renderer, node, false, false, false, row, false);
        // getRowValues is cast to Object[] and indexed by col, so its length must be at least
        // getColumnCount().
        return ((Object[]) vm.getRowValues(node, renderer))[col];
    }

    /**
     * Returns the tree of the parent panel.
     */
    private TreeTable getTreeCellRenderer() {
        // The parent panel's tree must be a TreeTable, or this cast throws ClassCastException.
        return (TreeTable) parent.getTree();
    }
}
