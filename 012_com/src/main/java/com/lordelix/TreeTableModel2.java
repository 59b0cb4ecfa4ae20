/*
 * Adapts a ColumnTreeModel to a table model: a FixedHeightLayoutCache records which nodes are
 * expanded and maps each visible row to its TreePath, and each cell call resolves the row to its
 * node and asks the tree model. Expanding or collapsing updates the cache and fires row insert or
 * delete events for the node's direct children. A listener on the tree model turns node changes
 * into row updates, and insertions, removals or structure changes into full data-changed events,
 * some of them deferred to the event thread.
 */
package com.lordelix;

import javax.swing.SwingUtilities;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.tree.AbstractLayoutCache;
import javax.swing.tree.FixedHeightLayoutCache;
import javax.swing.tree.TreePath;

public class TreeTableModel2 extends AbstractTableModel {

    public int getColumnCount() {
        return treeModel.getColumnCount();
    }

    public String getColumnName(int columnIndex) {
        return treeModel.getColumnName(columnIndex);
    }

    public Class getColumnClass(int columnIndex) {
        return treeModel.getColumnClass(columnIndex);
    }

    public int getRowCount() {
        // Counts only rows the cache shows: the root if visible and the descendants of expanded
        // nodes.
        return layoutCache.getRowCount();
    }

    protected Object getNodeAt(int rowIndex) {
        // Resolves a row to its tree node; every cell method goes through here.
        return getPathForRow(rowIndex).getLastPathComponent();
    }

    public boolean isRowExpanded(int rowIndex) {
        return layoutCache.isExpanded(getPathForRow(rowIndex));
    }

    public boolean isLeafRow(int rowIndex) {
        return treeModel.isLeaf(getPathForRow(rowIndex).getLastPathComponent());
    }

    public boolean isLeafNode(Object node) {
        return treeModel.isLeaf(node);
    }

    public TreePath getPathForRow(int rowIndex) {
        return layoutCache.getPathForRow(rowIndex);
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        return treeModel.getValueAt(getNodeAt(rowIndex), columnIndex);
    }

    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return treeModel.isCellEditable(getNodeAt(rowIndex), columnIndex);
    }

    public void setValueAt(Object value, int rowIndex, int columnIndex) {
        treeModel.setValueAt(value, getNodeAt(rowIndex), columnIndex);
    }

    public void setRootVisible(boolean rootVisible) {
        layoutCache.setRootVisible(rootVisible);
    }

    protected void reload() {
        // Fires a full data change later on the event thread, after the tree model's own
        // notification has returned.
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                fireTableDataChanged();
            }
        });
    }

    public void expandPath(TreePath path) {
        // Returns without firing when nothing would change, so repeated calls send no events.
        if (layoutCache.isExpanded(path)) {
            return;
        }
        // Only direct children become new rows; a node at row 4 with 3 children reports rows 5
        // through 7 inserted.
        int newRows = treeModel.getChildCount(path.getLastPathComponent());
        // Looked up before the cache changes; expanding does not move the node's own row.
        int firstRow = getRowForPath(path);
        layoutCache.setExpandedState(path, true);
        fireTableRowsInserted(firstRow + 1, firstRow + newRows);
    }

    public void collapsePath(TreePath path) {
        if (!layoutCache.isExpanded(path)) {
            return;
        }
        // Example: collapsing a node at row 4 with 3 children reports rows 5 through 7 deleted.
        int fewerRows = treeModel.getChildCount(path.getLastPathComponent());
        int firstRow = getRowForPath(path);
        layoutCache.setExpandedState(path, false);
        fireTableRowsDeleted(firstRow + 1, firstRow + fewerRows);
    }

    public ColumnTreeModel getTreeModel() {
        return treeModel;
    }

    public int getRowForPath(TreePath treePath) {
        return layoutCache.getRowForPath(treePath);
    }

    public void setupLayoutCache() {
        // Fixed-height cache: rows share one height, and it maps rows to paths and records
        // expansion.
        layoutCache = new FixedHeightLayoutCache();
        layoutCache.setModel(treeModel);
        // The listener turns tree model events into table events; a new one is added each time
        // this method runs.
        treeModel.addTreeModelListener(new TreeModelListener() {

            public void treeNodesChanged(TreeModelEvent event) {
                // Number of shown children under the changed nodes' parent path; a non-positive
                // count means none are shown and no event fires.
                final int visible = getLayoutCache(outer).getVisibleChildCount(event.getTreePath());
                if (visible <= 0) {
                    return;
                } else {
                    // Example: a parent at row 2 with 3 visible children marks rows 3 through 5
                    // updated, computed now and fired later on the event thread.
                    final int row = outer.getRowForPath(event.getTreePath());
                    SwingUtilities.invokeLater(new Runnable() {

                        public void run() {
                            outer.fireTableRowsUpdated(row + 1, row + visible);
                        }

                        final TreeTableModel2 outer;

                        {
                            outer = TreeTableModel2.this;
                        }
                    });
                    return;
                }
            }

            public void treeNodesInserted(TreeModelEvent event) {
                outer.reload();
            }

            public void treeNodesRemoved(TreeModelEvent event) {
                outer.reload();
            }

            public void treeStructureChanged(TreeModelEvent event) {
                // Fired immediately, unlike insertions and removals, which go through reload.
                outer.fireTableDataChanged();
            }

            final TreeTableModel2 outer;

            {
                outer = TreeTableModel2.this;
            }
        });
    }

    public TreeTableModel2(ColumnTreeModel treeModel) {
        // Must be assigned first, since setupLayoutCache hands treeModel to the cache and
        // registers the listener on it.
        this.treeModel = treeModel;
        setupLayoutCache();
    }

    private ColumnTreeModel treeModel;
    private AbstractLayoutCache layoutCache;

    /**
     * Accessor through which the tree model listener reads the cache.
     */
    static AbstractLayoutCache getLayoutCache(TreeTableModel2 treeTableModel) {
        return treeTableModel.layoutCache;
    }
}
