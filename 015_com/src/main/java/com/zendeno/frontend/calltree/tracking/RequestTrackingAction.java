/*
 * Works out which request tracking controls are enabled for the node selected in the call tree.
 * refreshState reads the selection and the session's permission and derives four flags. applyState
 * forwards them to the views that have tracking controls. setTrackingEnabled stores the enabled
 * state used for the menu item, clears the model's samples when tracking is switched off, and
 * refreshes.
 */
package com.zendeno.frontend.calltree.tracking;

import com.zendeno.core.a.calltree.AsyncTree;
import com.zendeno.core.model.NodeKind;
import com.zendeno.core.model.CallTree;
import com.zendeno.frontend.calltree.node.CountedNode;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.views.calltree.async.AsyncTrackingView;

import javax.swing.tree.TreePath;

/**
 * Updates the enabled state of the request tracking controls for the selected call tree node
 */
public class RequestTrackingAction extends TreeAction {
    /**
     * Drives only the enable menu item; the enable button follows trackingAvailable instead.
     */
    private boolean trackingEnabled = false;

    public RequestTrackingAction(ThreadTreeModel model) {
        super(model);
    }

    /**
     * @param enabled whether tracking is enabled
     */
    public void setTrackingEnabled(boolean enabled) {
        trackingEnabled = enabled;
        if (!enabled) {
            getModel().clearSamples();
        }
        refreshState();
    }

    /**
     * Derives the flags from the current selection: with nothing selected, or when the session
     * disallows tracking, all four stay false.
     */
    public void refreshState() {
        TreePath selectionPath = getTree().getSelectionPath();
        boolean trackingAvailable = false;
        boolean requestTree = false;
        boolean resetTree = false;
        boolean counterTree = false;

        if (((FrontendContext) getModel().getView().getContext()).getSessionState().isTrackingAllowed()) {
            requestTree = selectionPath != null && selectionPath.getLastPathComponent() instanceof ThreadTreeNode;
            // resetTree holds when the selected node's parent is a ThreadTreeNode, so it is
            // decided separately from requestTree.
            resetTree = selectionPath != null &&
                        selectionPath.getLastPathComponent() instanceof BaseTreeNode &&
                        ((BaseTreeNode)selectionPath.getLastPathComponent()).getParent() instanceof ThreadTreeNode;

            if (requestTree) {
                ThreadTreeNode node = (ThreadTreeNode)selectionPath.getLastPathComponent();
                CallTree callTree = node.getCallTree();
                // counterTree holds for a counted node with a positive count, or for an async tree
                // whose class is a synthetic node.
                counterTree = (callTree instanceof CountedNode && ((CountedNode)callTree).getCount() > 0) ||
                              (callTree instanceof AsyncTree && node.getNodeInfo() != null &&
                               node.getNodeInfo().getClassInfo() != null &&
                               node.getNodeInfo().getClassInfo().getClassType() == NodeKind.SYNTHETIC_NODE);

                // A node without info, a collapsed, unsupported or zero-value node, or a
                // truncated-traces node clears requestTree and leaves trackingAvailable false.
                if (node.getNodeInfo() == null || node.getNodeInfo().isCollapsed() || node.getNodeInfo().isUnsupported() ||
                    node.getNodeInfo().getValue() == 0 ||
                    (node.getNodeInfo().getClassInfo() != null && node.getNodeInfo().getClassInfo().getClassType() == NodeKind.TRUNCATED_TRACES)){
                    requestTree = false;
                }else {
                    trackingAvailable = node.isTrackable();
                }
            }
        }

        applyState(trackingAvailable, requestTree, resetTree, counterTree);
    }

    /**
     * A view may be a CallTreeContext, an AsyncTrackingView, both or neither; each matching kind
     * gets its own update, and a view of neither kind gets nothing.
     */
    protected void applyState(boolean trackingAvailable, boolean requestTree, boolean resetTree, boolean counterTree) {
        ThreadTreeView view = getModel().getView();
        if (view instanceof CallTreeContext) {
            ((CallTreeContext)view).getEnableButton().setEnabled(trackingAvailable);
            ((CallTreeContext)view).getEnableMenuItem().setEnabled(trackingEnabled);
            ((CallTreeContext)view).refreshTrackingControls();
        }
        if (view instanceof AsyncTrackingView) {
            ((AsyncTrackingView)view).getAsyncControls().applyTrackingState(requestTree, resetTree, counterTree);
        }
    }
}
