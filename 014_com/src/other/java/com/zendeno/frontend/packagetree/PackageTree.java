/*
 * JTree for the package filter view with a hidden root, root handles and icons from
 * PackageTreeCellRenderer. When PlatformUtils reports isAix, quick search is switched off;
 * otherwise selection is limited to a single row.
 */
package com.zendeno.frontend.packagetree;

import com.welneria.framework.gui.quicksearch.ExtendedJTree;
import com.zendeno.platform.PlatformUtils;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeSelectionModel;

public class PackageTree extends ExtendedJTree {
    public PackageTree() {
        super(new DefaultTreeModel(new DefaultMutableTreeNode()));
        if (PlatformUtils.current.isAix()) {
            setQuickSearchEnabled(false);
        } else {
            setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        }
        setRootVisible(false);
        setCellRenderer(new PackageTreeCellRenderer());
        setShowsRootHandles(true);
    }
}
