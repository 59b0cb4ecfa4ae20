/*
 * Tree controller that tracks whether a subtree filter is active and keeps the set-as-root and
 * show-all actions in step with it.
 */
package com.zendeno.frontend.calltree3;

import com.zendeno.frontend.calltree2.CallTreeNode;

import javax.swing.tree.TreePath;

public class CallTreeNavigator extends com.zendeno.frontend.calltree2.CallTreeController {
    private boolean filterActive = false;

    public CallTreeNavigator(CallTreeModel callTree) {
        super(callTree);
    }

    public CallTreeModel getCallTreeModel() {
        return (CallTreeModel)getModel();
    }

    /**
     * Refreshes and calls expandIfSingle only when showMessage is set. The actions are updated
     * either way.
     */
    public void setFilterActive(boolean active, boolean showMessage) {
        this.filterActive = active;

        if (showMessage) {
            refresh();
            expandIfSingle();
        }

        updateActions();
    }

    public boolean isFilterActive() {
        return filterActive;
    }

    /**
     * Set-as-root is enabled only for a selected CallTreeNode that has children and whose parent
     * is not the model root, so a direct child of the root cannot be chosen. Show-all follows the
     * filter flag.
     */
    public void updateActions() {
        boolean canFilter = false;
        TreePath selectionPath = getTree().getSelectionPath();
        if (selectionPath != null && selectionPath.getLastPathComponent() instanceof CallTreeNode) {
            CallTreeNode leadNode = (CallTreeNode)selectionPath.getLastPathComponent();
            canFilter = !leadNode.isLeaf() && leadNode.getParent() != getCallTreeModel().getRoot();
        }


        InvocationTreeView treeView = (InvocationTreeView)getCallTreeModel().getView();
        treeView.getSetAsRootAction().setEnabled(canFilter);
        treeView.getShowAllAction().setEnabled(filterActive);
    }
}
