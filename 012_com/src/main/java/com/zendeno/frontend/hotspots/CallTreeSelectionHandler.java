/*
 * Tree view over a CallTreeModel that keeps the owning CallTreeView's actions in step with the
 * tree selection and the show-invocations flag.
 */
package com.zendeno.frontend.hotspots;

import com.zendeno.frontend.detail.tree.NodeStats;
import com.zendeno.frontend.view.detail.tree.NodeTreeView;

import javax.swing.tree.TreePath;

public class CallTreeSelectionHandler extends NodeTreeView
{
    private boolean showInvocations = false;

    public CallTreeSelectionHandler(CallTreeModel model)
    {
        super(model);
    }

    public CallTreeModel getTreeModel()
    {
        return (CallTreeModel) getModel();
    }

    /**
     * Refreshes, expands a single root and then recomputes which actions are enabled, in that
     * order.
     */
    public void setShowInvocations(boolean showInvocations)
    {
        this.showInvocations = showInvocations;
        refresh();
        expandRootIfSingle();
        updateActions();
    }

    public boolean isShowInvocations()
    {
        return showInvocations;
    }

    public void updateActions()
    {
        TreePath parentPath = getTree().getSelectionPath();
        boolean enableCallTreeAction = false;
        if (parentPath != null && parentPath.getLastPathComponent() instanceof NodeStats)
        {
            NodeStats node = (NodeStats) parentPath.getLastPathComponent();
            // Set-as-root applies only to a node that has children and is not a direct child of
            // the model root.
            enableCallTreeAction = !node.isLeaf() && node.getParent() != getModel().getRoot();
        }

        CallTreeView view = (CallTreeView) getTreeModel().getController();

        view.getActions().setEnabled(enableCallTreeAction);
        // Show-all follows the show-invocations flag, not the selection.
        view.getStatusPanel().setEnabled(showInvocations);
    }
}
