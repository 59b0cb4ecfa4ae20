/*
 * Row renderer for a tree table that keeps one search text and one matched path. For each column
 * it prepares, it turns the highlight on in that column's renderer only for the node that ends the
 * matched path. Nodes are compared by identity, and every other node gets null, so shared column
 * renderers do not carry the highlight across rows.
 */
package com.welneria.framework.gui.quicksearch;

import com.welneria.framework.gui.treetable.AbstractTreeTable;
import com.welneria.framework.gui.treetable.TreeTableRowRenderer;

import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

/**
 * Adds search highlighting to the columns of a tree table row.
 */
public class TreeSearchColumnRenderer extends TreeTableRowRenderer {
    private String searchText;
    private TreePath searchPath;
    private boolean active;

    public TreeSearchColumnRenderer(AbstractTreeTable treeTable, TreeCellRenderer treeCellRenderer) {
        super(treeTable, treeCellRenderer);
    }

    public boolean getActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setSearch(String searchText, TreePath searchPath) {
        this.searchText = searchText;
        this.searchPath = searchPath;
    }

    public void clearSearch() {
        searchText = null;
        searchPath = null;
    }

    protected void prepareColumn(Object node, TableColumn col) {
        // The cast comes before the null check, so a column renderer must be a
        // HighlightTableCellRenderer, as createCellRenderer supplies, or null.
        HighlightTableCellRenderer hr = (HighlightTableCellRenderer) col.getCellRenderer();
        if (hr != null) {
            hr.setActive(active);
            if (searchPath != null && node == searchPath.getLastPathComponent()) {
                hr.setSearchText(searchText);
            } else {
                hr.setSearchText(null);
            }
        }
    }

    @Override
    protected TableCellRenderer createCellRenderer() {
        return new HighlightTableCellRenderer();
    }
}
