/*
 * Recomputes which call-tree actions are enabled from the current tree selection and pushes the
 * result to the host view. refreshActionStates derives four flags only while tracking is enabled
 * on the main window; otherwise all stay false. applyActionStates routes the flags by the
 * interfaces the view implements. setDetailsEnabled stores the details flag, clears the model's
 * frames when disabling, then refreshes.
 */
package com.zendeno.frontend.calltree2;

import com.zendeno.core.calltree.async.AsyncTree;
import com.zendeno.core.heap2.CallTreeNode2;
import com.zendeno.core.heap2.FrameType;
import com.zendeno.core.events.TimedProfileNode;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.backtrace.view.NodeBuilder;

import java.util.Objects;

import javax.swing.tree.TreePath;

public class TreeSelectionActions extends NodeEntry
{
    /**
     * Sent to the CallTreeContext's button factory regardless of the selection.
     */
    private boolean detailsEnabled = false;

    public TreeSelectionActions(ThreadTreeModel model)
    {
        super(model);
    }

    public void setDetailsEnabled(boolean detailsEnabled)
    {
        this.detailsEnabled = detailsEnabled;
        if (!detailsEnabled)
            getModel().clearFrames();
        refreshActionStates();
    }

    public void refreshActionStates()
    {
        TreePath selection = getTree().getSelectionPath();
        boolean hasChildrenToExpand = false;
        boolean canShowExecutionLocations = false;
        boolean showIndirectExecutionSites = false;
        boolean canShowPayloads = false;
        // Assumes the host's session window is a MainWindow.
        MainWindow mainWindow = (MainWindow) getModel().getHost().getSessionWindow();
        if (mainWindow.getTrackingController().isTrackingEnabled()) {
            // Preliminary value: true only when the selected leaf is a CallTreeNode; it is
            // narrowed below.
            canShowExecutionLocations = selection != null && selection.getLastPathComponent() instanceof CallTreeNode;
            // Indirect sites apply to a selected PayloadNode whose parent is a CallTreeNode.
            showIndirectExecutionSites = selection != null && selection.getLastPathComponent() instanceof PayloadNode &&
                                             ((PayloadNode) selection.getLastPathComponent()).getParent() instanceof CallTreeNode;
            if (canShowExecutionLocations) {
                CallTreeNode node = (CallTreeNode) selection.getLastPathComponent();
                CallTreeNode2 tree = node.getRecord();
                // Since && binds tighter than ||, payloads show for a TimedProfileNode with
                // positive total time, or for an AsyncTree whose record info has a method desc of
                // class kind SYNTHETIC_NODE.
                canShowPayloads = tree instanceof TimedProfileNode && ((TimedProfileNode) tree).getTotalTime() > 0 ||
                                      tree instanceof AsyncTree && node.getRecordInfo() != null &&
                                          node.getRecordInfo().getMethodDesc() != null &&
                                          node.getRecordInfo().getMethodDesc().getClassKind() == FrameType.SYNTHETIC_NODE;
                // Needs record info that is neither finalized nor suspended, a count not equal to
                // 0L, and either no method desc or one whose class kind is not TRUNCATED_TRACES.
                canShowExecutionLocations =
                    node.getRecordInfo() != null && !node.getRecordInfo().isFinalized() &&
                        !node.getRecordInfo().isSuspended() &&
                        !Objects.equals(node.getRecordInfo().getCount(), 0L) &&
                        (node.getRecordInfo().getMethodDesc() == null ||
                             (node.getRecordInfo().getMethodDesc().getClassKind() != FrameType.TRUNCATED_TRACES));
                // Expanding requires the narrowed flag and at least one child.
                hasChildrenToExpand = canShowExecutionLocations && node.hasChildren();
            }
        }
        applyActionStates(hasChildrenToExpand, canShowExecutionLocations, showIndirectExecutionSites, canShowPayloads);
    }

    protected void applyActionStates(boolean hasChildren, boolean hasMethodInfo, boolean hasIndirectExecutionSites, boolean canShowPayloads)
    {
        CallTreeView view = getModel().getHost();

        if (view instanceof CallTreeContext) {
            CallTreeContext ctx = (CallTreeContext) view;
            ctx.getTreeActions().setEnabled(hasChildren);
            ctx.getButtonFactory().setEnabled(detailsEnabled);
            ctx.refresh();
        }
        // Not an else: a view implementing both interfaces gets both updates.
        if (view instanceof NodeBuilder) {
            ((NodeBuilder) view).getButtonPanel().updateStates(hasMethodInfo, hasIndirectExecutionSites, canShowPayloads);
        }
    }
}
