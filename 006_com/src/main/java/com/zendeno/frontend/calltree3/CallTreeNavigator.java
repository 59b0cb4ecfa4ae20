package com.zendeno.frontend.calltree3;

import com.zendeno.frontend.calltree2.CallTreeNode;
import com.zendeno.frontend.views.shared.calltree.TreeView;

import javax.swing.tree.TreePath;

/**
 * Tree view tracking whether a subtree filter is active and enabling its actions to match.
 */
public class CallTreeNavigator extends TreeView {
    private boolean filterActive = false;

    public CallTreeNavigator(CallTreeModel callTree) {
        super(callTree);
    }

    public CallTreeModel getCallTreeModel() {
        return (CallTreeModel)getTreeModel();
    }

    public void setFilterActive(boolean active, boolean showMessage) {
        this.filterActive = active;

        // Only a visible change rebuilds the tree and restores expansion; actions update either
        // way.
        if (showMessage) {
            rebuildTree();
            restoreExpansion();
        }

        updateActions();
    }

    public boolean isFilterActive() {
        return filterActive;
    }

    public void updateActions() {
        boolean canFilter = false;
        TreePath selectionPath = getJTree().getSelectionPath();
        if (selectionPath != null && selectionPath.getLastPathComponent() instanceof CallTreeNode) {
            CallTreeNode leadNode = (CallTreeNode)selectionPath.getLastPathComponent();
            // Filtering is allowed for inner nodes that are not direct children of the root.
            canFilter = !leadNode.isLeaf() && leadNode.getParent() != getCallTreeModel().getRoot();
        }


        InvocationTreeView treeView = (InvocationTreeView)getCallTreeModel().getTreeOwner();
        treeView.getActions().setEnabled(canFilter);
        // The popup menu follows the filter state, not the selection.
        treeView.getPopupMenu().setEnabled(filterActive);
    }
}
