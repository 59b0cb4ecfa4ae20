/*
 * Accepts probe events that belong to the call-tree or hot-spot nodes the user selected,
 * optionally limited to the thread named by a thread metric. The selected tree paths are turned
 * into node lists once, in the constructor. For each event, accepts asks the view's tracker for
 * the event's frames, reverses them, and tries every path until one matches. Subclasses choose
 * between two matching modes through requiresBacktrace.
 */
package com.zendeno.frontend.controlobject;

import com.zendeno.agent.config.filter.ThreadFilter;
import com.zendeno.agent.config.filter.ThreadNameFilter;
import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.agent.probe.structures.MetricStructure;
import com.zendeno.agent.probe.structures.ThreadStructure;
import com.zendeno.core.classes.ClassRef;
import com.zendeno.core.model.NodeRef;
import com.zendeno.core.model.OperationKind;
import com.zendeno.core.model.ProfileNode;
import com.zendeno.core.model.TreeTarget;
import com.zendeno.frontend.calltree.payload.AbstractPayloadNode;
import com.zendeno.frontend.base.views.payload.PayloadNode;
import com.zendeno.frontend.base.views.table.nested.filter.FilterBase;
import com.zendeno.frontend.ui.tree.CallTreeNode;
import com.zendeno.frontend.views.common.calltree.OperationNode;
import com.zendeno.frontend.views.probe.hotspot.ProbeModel;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.tree.TreePath;

public abstract class SelectionFilter extends FilterBase<ProbeEvent> {
    private final ProbeModel view;
    private final List<List<PayloadNode>> pathGroups;
    private final ThreadFilter threadFilter;

    protected SelectionFilter(List<TreePath> selectedPaths, ProbeModel view, MetricStructure metric,
            Runnable activationHandler) {
        super(activationHandler);
        this.view = view;
        // The first element of each tree path is dropped and the rest are cast to PayloadNode. A
        // path root to A to B becomes [A, B], and a non-PayloadNode element fails with a
        // ClassCastException here.
        pathGroups = selectedPaths.stream()
                .map(tp -> Arrays.stream(tp.getPath())
                        .skip(1).map(PayloadNode.class::cast).toList()).toList();
        // A thread filter exists only when the metric is a ThreadStructure. Any other metric, or
        // null, places no thread limit.
        if (metric instanceof ThreadStructure ts) {
            threadFilter = new ThreadNameFilter(ts.getThreadName());
        }
        else {
            threadFilter = null;
        }
    }

    protected abstract boolean requiresBacktrace();

    /**
     * Tests if the filter accepts a probe event. The following aspects of the event are tested:
     * The thread of the event, its call stack and its owner.
     *
     * @param    probeEvent - the probe event.
     *
     * @return    true - if the test succeeds, false otherwise.
     */

    @Override
    public boolean accepts(ProbeEvent probeEvent) {
        // The thread check runs before anything else, so an empty selection still honours a thread
        // metric.
        if (threadFilter != null && !threadFilter.matches(probeEvent.getThreadId())) {
            return false;
        }
        // With no selected paths every event passes, and the tracker is never consulted.
        if (pathGroups.isEmpty()) {
            return true;
        }
        List<NodeRef> trackerResult = view.getTracker().track(probeEvent);
        if (trackerResult.isEmpty() && requiresBacktrace()) {
            return false;
        }
        // The reversal is done in place, and both matching branches index into this reversed list.
        Collections.reverse(trackerResult);
        // Paths are alternatives, so one matching path is enough.
        for (List<PayloadNode> pathList : pathGroups) {
            if (matchesPath(probeEvent, pathList, trackerResult)) {
                return true;
            }
        }
        return false;
    }

    private boolean matchesPath(ProbeEvent probeEvent, List<PayloadNode> pathList, List<NodeRef> trackerResult) {
        int numPayloadNodes = pathList.size();
        int numNdxTreeNodes = trackerResult.size();

        // In this branch i starts at the end of the reversed frames and moves toward index 0. With
        // the path [class, operation, A, B] and frames [X, B', A'], node A is compared with A' and
        // B with B'. Frame X is never examined.
        if (requiresBacktrace()) {
            // Backtrace paths are matched from the innermost frame; the first two nodes may be
            // the owner class and the operation kind instead of frames.
            int i = numNdxTreeNodes - 1;
            for (int j = 0; j < numPayloadNodes; j++) {
                PayloadNode payloadNode = pathList.get(j);
                // The path fails when the frames run out and the path has more than one node, or
                // when a node is not a CallTreeNode.
                if (i < 0 && numPayloadNodes > 1 || !(payloadNode instanceof CallTreeNode ctNode)) {
                    return false;
                }
                else {
                    ProfileNode profileNode = ctNode.getProfileNode();
                    // The class check applies only to the first node and compares the resolved
                    // class name with the event descriptor's string form. A first node that is not
                    // a ClassRef is matched as a frame instead.
                    if (j == 0 && profileNode instanceof ClassRef classRef) {
                        String nodeInternalName = classRef.getClassName();
                        String nodeClassName = view.getContext().getDescriptor().resolveClass(nodeInternalName);
                        if (!nodeClassName.equals(probeEvent.getDescriptor().toString())) {
                            return false;
                        }
                    }
                    else if (j == 1 && profileNode instanceof OperationNode opNode) {
                        String operationName = opNode.getName();
                        String expectedOperationName;
                        // Events with a negative call-tree id must sit under the async or the
                        // deferred operations label, depending on the descriptor's async option.
                        // All other events must sit under the direct operations label.
                        if (probeEvent.isNegativeCallTreeId()) {
                            OperationKind operationKind =
                                    view.getContext().getDescriptor().getOptions().isAsync() ? OperationKind.ASYNC_OPERATIONS :
                                            OperationKind.DEFERRED_OPERATIONS;
                            expectedOperationName = operationKind.getLabel();
                        }
                        else {
                            expectedOperationName = OperationKind.DIRECT_OPERATIONS.getLabel();
                        }
                        if (!expectedOperationName.equals(operationName)) {
                            return false;
                        }
                    }
                    else if (!matchesFrame(ctNode, trackerResult.get(i--))) {
                        return false;
                    }
                }
            }
        }
        else {
            // Here frames are consumed from index 0 upward, one per CallTreeNode. Nodes of other
            // types are passed over, and frames beyond the path's length are not checked.
            int i = 0;
            for (int j = 0; j < numPayloadNodes; j++) {
                PayloadNode payloadNode = pathList.get(j);
                if (payloadNode instanceof AbstractPayloadNode childPayloadNode) {
                    // A payload node matches only after at least all frames but the last have been
                    // consumed. With three frames, the path [A, B, payload] reaches i = 2 and goes
                    // on to the class check, while [A, payload] has i = 1 and fails.
                    if (i < numNdxTreeNodes - 1) {
                        return false;
                    }
                    String nodeInternalName = childPayloadNode.getDescription();
                    String nodeClassName = view.getContext().getDescriptor().resolveClass(nodeInternalName);
                    if (!nodeClassName.equals(probeEvent.getDescriptor().toString())) {
                        return false;
                    }
                }
                else {
                    if (payloadNode instanceof CallTreeNode ctNode) {
                        // The path fails if it names more frames than the event has.
                        if (i >= numNdxTreeNodes) {
                            return false;
                        }
                        NodeRef ndxTreeNode = trackerResult.get(i++);
                        if (!matchesFrame(ctNode, ndxTreeNode)) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    private static boolean matchesFrame(CallTreeNode ctNode, NodeRef ndxTreeNode) {
        TreeTarget ctnodeTarget = ctNode.getTarget();
        short ctnodeIndex = ctNode.getIndex();
        // A frame matches only when both the tree target id and the node index are equal.
        return ctnodeTarget.getId() == ndxTreeNode.getId() && ctnodeIndex == ndxTreeNode.getIndex();
    }

    /**
     * Selection filters have no description.
     *
     * @return    null.
     */

    @Override
    public String getDescription() {
        return null;
    }

    protected List<List<PayloadNode>> getPathGroups() {
        return pathGroups;
    }
}
