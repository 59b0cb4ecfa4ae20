/*
 * Filters probe events by whether each event's recorded stack matches a path selected in a call
 * tree or hot spot tree. The constructor keeps the path's nodes below the root. test fetches the
 * event's frames from the events view, reverses them, and walks the nodes in step with the frames.
 * isHotSpot picks the walk: the call tree walk reads frames from the front and checks cost items
 * against the event descriptor. The hot spot walk reads frames from the back and checks the first
 * two levels against the probe name and the operations label.
 */
package com.zendeno.frontend.k.h.probe;

import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.model.SyntheticNodeType;
import com.zendeno.core.tree.ProbeNode;
import com.zendeno.frontend.calltree2.CallTreeNode;
import com.zendeno.frontend.calltree2.LabeledNodeData;
import com.zendeno.frontend.connectionleaks.view.ProbeEventsView;
import com.zendeno.frontend.filter.AbstractFilter;
import com.zendeno.frontend.calltree.legend.CostItem;
import com.zendeno.frontend.calltree.legend.ProfileRecord;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.tree.TreePath;

public abstract class AbstractTreePathFilter extends AbstractFilter<ProbeEvent> {
    private final ProbeEventsView view;
    /**
     * Selected path without its root element; empty when no path was given.
     */
    private final List<ProfileRecord> nodes;

    public AbstractTreePathFilter(TreePath treePath, ProbeEventsView view) {
        super(null);
        this.view = view;
        // skip(1) drops the root, so a path [root, X, Y] keeps [X, Y]; any remaining element that
        // is not a ProfileRecord makes the cast throw.
        nodes = treePath == null ? Collections.emptyList() : Arrays.stream(treePath.getPath()).skip(1).map(ProfileRecord.class::cast).collect(Collectors.toList());
    }

    protected abstract boolean isHotSpot();

    @Override
    public boolean test(ProbeEvent listener) {
        List<ObjectLocation> frames = view.getDataSource().getLocations(listener);
        // Collections.reverse reorders the list that getLocations returned, and both walks index
        // into this reversed order.
        Collections.reverse(frames);

        int treeDepth = nodes.size();
        int frameDepth = frames.size();

        if (isHotSpot()) {
            // Hot spot walk: r starts at the last frame and moves toward the first, one step per
            // frame-matching level; running out of frames, or reaching a node that is not a
            // CallTreeNode, fails the match.
            int r = frameDepth - 1;
            for (int i = 0; i < treeDepth; i++) {
                ProfileRecord node = nodes.get(i);
                if (r < 0 || !(node instanceof CallTreeNode)) {
                    return false;
                }

                CallTreeNode callTreeNode = (CallTreeNode) node;
                CallTreeNode2 tree = callTreeNode.getTree();

                // At the first level a ProbeNode's name, turned into a display name, must equal
                // the event descriptor's text.
                if (i == 0 && tree instanceof ProbeNode) {
                    ProbeNode rootNode = (ProbeNode) tree;
                    String name = rootNode.getName();
                    if (!view.getContainer().getProbeModel().toDisplayName(name).equals(listener.getDescriptor().toString())) {
                        return false;
                    }
                } else if (i == 1 && tree instanceof LabeledNodeData) {
                    // Negative call tree ids expect the async or deferred operations label,
                    // depending on whether the probe definition is async; other ids expect the
                    // direct operations label.
                    String label = ((LabeledNodeData) tree).getLabel();
                    String expectedLabel;
                    if (listener.isNegativeCallTreeId()) {
                        expectedLabel = (view.getContainer().getProbeModel().getProbeDef().isAsync() ? SyntheticNodeType.ASYNC_OPERATIONS : SyntheticNodeType.DEFERRED_OPERATIONS).getLabel();
                    } else {
                        expectedLabel = SyntheticNodeType.DIRECT_OPERATIONS.getLabel();
                    }
                    if (!expectedLabel.equals(label)) {
                        return false;
                    }
                } else {
                    // Any other level, including the first two when their data has another type,
                    // must match the next frame and consumes it.
                    if (!matchesFrame(callTreeNode, frames.get(r--))) {
                        return false;
                    }
                }
            }
        } else {
            // Call tree walk: r advances from the first frame. Cost items compare their
            // description with the event descriptor, call tree nodes consume one frame, and other
            // record types are passed over.
            int r = 0;
            for (int i = 0; i < treeDepth; i++) {
                ProfileRecord node = nodes.get(i);
                if (node instanceof CostItem) {
                    String description = ((CostItem) node).getDescription();
                    if (!view.getContainer().getProbeModel().toDisplayName(description).equals(listener.getDescriptor().toString())) {
                        return false;
                    }
                } else if (node instanceof CallTreeNode) {
                    // A path with more call tree nodes than the event has frames cannot match.
                    if (r >= frameDepth) {
                        return false;
                    }

                    ObjectLocation frame = frames.get(r++);
                    if (!matchesFrame((CallTreeNode) node, frame)) {
                        return false;
                    }
                }
            }
        }

        // Leftover frames are not checked, so a path shorter than the stack still matches, and an
        // empty path matches every event.
        return true;
    }

    private static boolean matchesFrame(CallTreeNode node, ObjectLocation objectLocation) {
        MethodDescriptor2 methodInfo = node.getMethodInfo();
        short indent = node.getIndent();
        // A frame matches when the method id equals the location's address and the node's indent
        // equals the location's line number.
        return methodInfo.getId() == objectLocation.getAddress() && indent == objectLocation.getLineNumber();
    }

    @Override
    public String valueText() {
        return null;
    }

    /**
     * Subclasses read this to pick their column titles.
     */
    protected List<ProfileRecord> getNodes() {
        return nodes;
    }
}
