/*
 * Derives which call tree controls are enabled from the tree selection and the session state, and
 * pushes the result to the view's panel and root button factory. setActive stores the flag, resets
 * the tree model when switching off, and recomputes. updateEnabledState can also be called on its
 * own whenever the selection changes.
 */
package com.zendeno.frontend.calltree2;

import com.zendeno.agent.util.lang.ObjectUtil;
import com.zendeno.core.calltree.CallNode;
import com.zendeno.frontend.SessionFrame;

import javax.swing.tree.TreePath;

public class ButtonStateUpdater extends StatsAction {
    /**
     * Enables the root button factory in applyState; it changes only through setActive.
     */
    private boolean enabled = false;

    public ButtonStateUpdater(CallTreeModel model) {
        super(model);
    }

    public void setActive(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) {
            getTreeModel().reset();
        }
        updateEnabledState();
    }

    public void updateEnabledState() {
        TreePath treePath = getTree().getSelectionPath();
        boolean nodeExpandable = false;
        boolean selectionPresent = false;
        boolean sameLevelSelected = false;
        boolean showSourceEnabled = false;
        // All flags stay false unless the session is active, so an inactive session turns off
        // every selection-dependent control.
        if (((SessionFrame) getTreeModel().getOwnerView().getFrame()).getSessionState().isActive()) {
            selectionPresent = treePath != null && treePath.getLastPathComponent() instanceof CallTreeNode;
            // Marks a payload node whose direct parent is a call tree node.
            sameLevelSelected = treePath != null && treePath.getLastPathComponent() instanceof PayloadTreeNode &&
                    ((PayloadTreeNode) treePath.getLastPathComponent()).getParent() instanceof CallTreeNode;
            if (selectionPresent) {
                CallTreeNode node = (CallTreeNode) treePath.getLastPathComponent();
                // Show-source needs a real CallNode with a line number above 0.
                showSourceEnabled = node.getCallNode() instanceof CallNode && ((CallNode) node.getCallNode()).getLineNumber() > 0;

                // A node with no method info, or a special or hidden method, or method id 0,
                // counts as no selection and is never marked expandable.
                if (node.getMethodInfo() == null ||
                        node.getMethodInfo().isSpecial() ||
                        node.getMethodInfo().isHidden() ||
                        ObjectUtil.isEqual(node.getMethodInfo().getMethodId(), 0)) {
                    selectionPresent = false;
                } else {
                    nodeExpandable = node.isExpandableNode();
                }
            }
        }
        applyState(nodeExpandable, selectionPresent, sameLevelSelected, showSourceEnabled);
    }

    /**
     * Only nodeExpandable and the enabled field are applied here; the other flags are passed along
     * to overriding subclasses.
     */
    protected void applyState(boolean nodeExpandable, boolean selectionPresent, boolean sameLevelSelected, boolean showSourceEnabled) {
        AbstractCallTreeView view = getTreeModel().getOwnerView();
        if (view instanceof CallTreeContext) {
            CallTreeContext context = (CallTreeContext) view;
            context.getPanel().setEnabled(nodeExpandable);
            context.getRootButtonFactory().setEnabled(enabled);
            context.updateToolbar();
        }
    }
}
