/*
 * Tree view for the filter package tree. The initial model holds only an empty root, which is
 * replaced later through setModel. The root stays hidden, while root handles let top-level nodes
 * expand. On macOS selection is turned off; elsewhere at most one node can be selected.
 */
package com.zendeno.frontend.filters.tree;

import com.welneria.framework.gui.quicksearch.QuickSearchJTree;
import com.zendeno.probe.SystemEnvironment;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeSelectionModel;

public class PackageTree extends QuickSearchJTree {

    public PackageTree() {
        super(new DefaultTreeModel(new DefaultMutableTreeNode()));
        if (SystemEnvironment.isMac()) {
            setSelectionEnabled(false);
        } else {
            setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        }
        setRootVisible(false);

        setCellRenderer(new PackageTreeCellRenderer());
        setShowsRootHandles(true);
    }

}
