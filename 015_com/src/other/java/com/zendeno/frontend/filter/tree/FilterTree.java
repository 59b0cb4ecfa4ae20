/*
 * A tree component for the read-only filter view. It starts with an empty model whose root is
 * hidden and uses FilterTreeCellRenderer for icons. FilterTreePanel later replaces the model.
 */
package com.zendeno.frontend.filter.tree;

import com.welneria.framework.gui.tree.BaseTree;
import com.zendeno.core.Environment;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeSelectionModel;

public class FilterTree extends BaseTree {
    
    public FilterTree() {
        super(new DefaultTreeModel(new DefaultMutableTreeNode()));
        // In offline mode selection is turned off; otherwise at most one row can be selected.
        if (Environment.offlineMode.isEnabled()) {
            setSelectionEnabled(false);
        }
        else {
            setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        }
        setRootVisible(false);
        setCellRenderer(new FilterTreeCellRenderer());
        setShowsRootHandles(true);
    }
}
