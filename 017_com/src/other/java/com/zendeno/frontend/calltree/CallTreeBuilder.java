/*
 * Builds the call-tree model for a panel by recursively collecting node data between the time
 * ranges of the start and end markers. Each level is filtered and sorted, and each entry is
 * wrapped in a node that the subclass's createNode makes. Below the top level, frames that the
 * context excludes are left out, and their callees are attached to the nearest included ancestor.
 */
package com.zendeno.frontend.calltree;

import com.zendeno.core.calls.MethodId;
import com.zendeno.core.calls.TimeRange;
import com.zendeno.frontend.comparison.tree.ComparisonBuilder;
import com.zendeno.frontend.comparison.tree.delta.NodeData;
import com.zendeno.frontend.comparison.tree.delta.TreeBuilderBase;
import com.zendeno.frontend.comparison.TreeContext;
import com.zendeno.frontend.model.options.display.DisplayMode;
import com.zendeno.frontend.model.options.display.ViewOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

abstract public class CallTreeBuilder extends TreeBuilderBase {
    /**
     * Orders by time delta, largest first. With deltas 5 and 9, n2 minus n1 is 4, so 1 is returned
     * and 9 comes first. Only the sign of the long difference is returned, because casting it to
     * int could wrap.
     */
    private static final Comparator<NodeData> BY_VALUE = new Comparator<NodeData>() {
        public int compare(NodeData n1, NodeData n2) {
            long diff = n2.getTimeValue().getDelta() - n1.getTimeValue().getDelta();
            if (diff > 0) {
                return 1;
            } else if (diff < 0) {
                return -1;
            }
            return 0;
        }
    };

    /**
     * Uses the same descending order by percent. If the difference is NaN, both tests fail and the
     * pair counts as equal.
     */
    private static final Comparator<NodeData> BY_PERCENT = new Comparator<NodeData>() {
        public int compare(NodeData n1, NodeData n2) {
            float diff = n2.getTimeValue().getPercent() - n1.getTimeValue().getPercent();
            if (diff > 0) {
                return 1;
            } else if (diff < 0) {
                return -1;
            }
            return 0;
        }
    };

    protected CallTreeBuilder(ComparisonBuilder comparisonBuilder, TreeContext context) {
        super(comparisonBuilder, context);
    }

    /**
     * If either marker is missing, the model holds only its root.
     */
    public ProfileTreeModel buildTree(CallTreePanel panel) {
        ProfileTreeModel model = new ProfileTreeModel(panel);
        if (getStartMarker() == null || getEndMarker() == null) {
            return model;
        }
        addChildren(model, (RootNode) model.getRoot(), getStartMarker().getRange(), getEndMarker().getRange());
        return model;
    }

    protected void addChildren(ProfileTreeModel model, CallTreeNode node, TimeRange from, TimeRange to) {
        if (from == null || to == null) {
            return;
        }
        ViewOptions options = model.getPanel().getViewOptions();
        // Zero-delta entries are dropped before sorting unless the options ask to show them.
        ArrayList<NodeData> elements = collectNodes(from, to, options.getCollectionMode());
        if (!options.isShowZero()) {
            Iterator<NodeData> it = elements.iterator();
            while (it.hasNext()) {
                NodeData data = it.next();
                if (data.getTimeValue().getDelta() == 0) {
                    it.remove();
                }
            }
        }
        Collections.sort(elements, comparatorFor(options.getDisplayMode()));
        Iterator<NodeData> it = elements.iterator();
        while (it.hasNext()) {
            NodeData data = it.next();
            CallTreeNode child = createNode(data, model);
            MethodId methodId = child.getMethodId();
            // An excluded method is not added to the tree. Instead, child is set to the current
            // node, so the recursion below attaches the excluded frame's callees here. They go in
            // right after the siblings already added, not merged into this level's sort. Children
            // of the root are kept even when excluded.
            if (methodId != null && !getContext().isIncluded(methodId.getSignature()) && !(node instanceof RootNode)) {
                child = node;
            } else {
                node.addChild(child);
            }
            // Recursion stops where a bound is null, because addChildren returns on a null range.
            addChildren(model, child, getBoundValue(data.getFromBound()), getBoundValue(data.getToBound()));
        }
    }

    protected abstract CallTreeNode createNode(NodeData data, ProfileTreeModel model);

    private Comparator<NodeData> comparatorFor(DisplayMode displayMode) {
        switch (displayMode) {
            case PERCENTAGES:
                return BY_PERCENT;
            case VALUES:
                return BY_VALUE;
            default:
                throw new AssertionError(displayMode);
        }
    }

    private TimeRange getBoundValue(TimeRange.RangeBound bound) {
        return bound == null ? null : bound.getValue();
    }
}
