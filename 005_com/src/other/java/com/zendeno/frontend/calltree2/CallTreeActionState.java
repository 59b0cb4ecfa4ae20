/*
 * Derives action-enablement flags from the selected node of a thread tree and pushes them to the
 * owner. updateState inspects the selection and then calls applyState. applyState enables the
 * owner's settings and site filter when the owner is a CallTreeView, and updates the data-source
 * actions when the owner is a BacktraceDataSource. The site-filter flag is set separately through
 * setEnabled2, which then triggers updateState.
 */
package com.zendeno.frontend.calltree2;

import com.zendeno.core.execution.ExecutionSiteNode;
import com.zendeno.core.model.AggregatedNode;
import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.core.model.NodeKind;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.async.hotspots.BacktraceDataSource;

import javax.swing.tree.TreePath;

public class CallTreeActionState extends ThreadTreeView {

    /**
     * Starts false, so the site filter stays disabled until setEnabled2(true) is called.
     */
    private boolean siteFilterEnabled = false;

    public CallTreeActionState(ThreadTreeModel threadTreeModel) {
        super(threadTreeModel);
    }

    public void setEnabled2(boolean enabled) {
        this.siteFilterEnabled = enabled;
        // Disabling also clears the model's path entries.
        if (!enabled) {
            getModel().clearPathEntries();
        }
        updateState();
    }

    public void updateState() {

        TreePath selectionPath = getTree().getSelectionPath();

        boolean hasChildrenToExpand = false;
        boolean isCallNode = false;
        boolean isChildNode = false;
        boolean isSyntheticHotSpot = false;
        FrontendContext context = (FrontendContext)getModel().getOwner().getFrontendContext();
        // Without a connection every flag stays false.
        if (context.getConnection().isConnected()) {
            isCallNode = selectionPath != null && selectionPath.getLastPathComponent() instanceof CallTreeNode;
            isChildNode = selectionPath != null && selectionPath.getLastPathComponent() instanceof PayloadTreeNode && ((PayloadTreeNode)selectionPath.getLastPathComponent()).getParent() instanceof CallTreeNode;

            if (isCallNode) {
                CallTreeNode node = (CallTreeNode)selectionPath.getLastPathComponent();

                CallTreeNode2 tree = node.getTree();
                // Computed before the eligibility checks below, so it stays set even when
                // isCallNode is cleared.
                isSyntheticHotSpot = (tree instanceof AggregatedNode && ((AggregatedNode)tree).getMergeCount() > 0) ||
                        (tree instanceof ExecutionSiteNode && node.getMethodInfo() != null && node.getMethodInfo().getDescriptor() != null && node.getMethodInfo().getDescriptor().getKind() == NodeKind.SYNTHETIC_NODE);

                // Nodes without method info, with external or framework methods, with id 0, or
                // with truncated-trace descriptors are not treated as call nodes.
                // hasChildrenToExpand stays false for them.
                if (node.getMethodInfo() == null || node.getMethodInfo().isExternal() || node.getMethodInfo().isFramework() ||
                        node.getMethodInfo().getId() == 0 || (node.getMethodInfo().getDescriptor() != null && node.getMethodInfo().getDescriptor().getKind() == NodeKind.TRUNCATED_TRACES)) {
                    isCallNode = false;
                } else {
                    hasChildrenToExpand = node.hasChildrenToExpand();
                }
            }
        }

        applyState(hasChildrenToExpand, isCallNode, isChildNode, isSyntheticHotSpot);
    }

    protected void applyState(boolean hasChildrenToExpand, boolean isCallNode, boolean isChildNode, boolean isSyntheticHotSpot) {

        CallTreeContext ct = getModel().getOwner();

        // The two owner checks are independent, so an owner that is both types gets both updates.
        if (ct instanceof CallTreeView) {
            CallTreeView callTreeView = (CallTreeView)ct;
            callTreeView.getSettings().setEnabled(hasChildrenToExpand);
            callTreeView.getSiteFilter().setEnabled(siteFilterEnabled);
            callTreeView.refresh3();
        }

        if (ct instanceof BacktraceDataSource) {
            ((BacktraceDataSource) ct).getDataSource3().updateActions(isCallNode, isChildNode, isSyntheticHotSpot);
        }
    }
}
