/*
 * A single-selection tree with a hidden root that shows the filter package hierarchy and draws its
 * nodes with PackageTreeCellRenderer. It starts with an empty model, which FilterTreePanel
 * replaces each time it is shown.
 */
package com.zendeno.frontend.filters.tree;

import com.welneria.framework.gui.tree.ExtendedTree;
import com.zendeno.platform.PlatformDetector;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeSelectionModel;

public class PackageTree extends ExtendedTree {
    // ---------------------------------------------------------------------------
    // Constructors/initializers
    // ---------------------------------------------------------------------------

    public PackageTree() {
        super(new DefaultTreeModel(new DefaultMutableTreeNode()));
        // Both branches limit selection to one node; macOS uses the ExtendedTree switch, and other
        // platforms use the Swing selection mode.
        if (PlatformDetector.isMacOs())
            setMultipleSelectionAllowed(false);
        else
            setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        setRootVisible(false);
        setCellRenderer(new PackageTreeCellRenderer());
        setShowsRootHandles(true);
    }
}
