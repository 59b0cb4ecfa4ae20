/*
 * Base for comparison views that match the children of two call tree nodes, one from each
 * snapshot, and turn them into DiffNode rows. Subclasses register a NodeContext for each side with
 * setContext. initialize must run before compare, because matching keys depend on the aggregation
 * level it reads. compare indexes each side's children by label, pairs them by equal label, and
 * builds a row with value and hit-count deltas for each pair or one-sided node. Subclasses can
 * override isSame, createDelta and usesAverage to drop pairs, change delta creation, or compare
 * per-hit averages.
 */
package com.zendeno.frontend.view.model;

import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.calltree.request.MethodCallRecordingType;
import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.frontend.snapshots.ComparisonFrame;
import com.zendeno.frontend.snapshots.comparison.AbstractComparisonView;
import com.zendeno.frontend.snapshots.comparison.ComparisonData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class ComparisonBase extends AbstractComparisonView {
    private NodeContext leftContext;
    private NodeContext rightContext;
    private AggregationLevel aggregation;

    protected ComparisonBase(ComparisonData data, ComparisonFrame owner) {
        super(data, owner);
    }

    @Override
    public void initialize() {
        super.initialize();
        // Until this runs, repaintOwner returns null and labels are built with a null aggregation
        // level.
        aggregation = (AggregationLevel)getOption("aggregation", getData().getEntries());
    }

    public AggregationLevel repaintOwner() {
        return aggregation;
    }

    /**
     * Side 0 is left and side 1 is right; any other value throws AssertionError.
     */
    protected void setContext(int side, NodeContext context) {
        if (side == 0) {
            this.leftContext = context;
        } else if (side == 1) {
            this.rightContext = context;
        } else {
            throw new AssertionError(side);
        }
    }

    /**
     * True only when both contexts are set and at least one side was not recorded with
     * instrumentation; two instrumentation sides are not comparable.
     */
    public boolean isComparable2() {
        return leftContext != null && rightContext != null &&
                !(leftContext.getMode() == MethodCallRecordingType.INSTRUMENTATION &&
                        rightContext.getMode() == MethodCallRecordingType.INSTRUMENTATION);
    }

    protected NodeContext getLeftContext() {
        return leftContext;
    }

    protected NodeContext getRightContext() {
        return rightContext;
    }

    protected List<DiffNode> compare(CallTreeNode2 node1, CallTreeNode2 node2, boolean retainedView) {
        final NodeContext leftContext = getLeftContext();
        final NodeContext rightContext = getRightContext();

        List<DiffNode> diffNodes = new ArrayList<>(node1.getChildCount());

        Map<String, CallTreeNode2> m1 = indexByKey(node1, leftContext);
        Map<String, CallTreeNode2> m2 = indexByKey(node2, rightContext);

        // Rows follow HashMap iteration order, not child order. Example: left children A and B
        // with right children B and C give rows A (left only) and B (pair), then C (right only); a
        // retained view gives only B.
        for (Map.Entry<String, CallTreeNode2> n1 : m1.entrySet()) {
            CallTreeNode2 myFirstNode = n1.getValue();
            String key = n1.getKey();
            CallTreeNode2 myScndNode = m2.get(key);

            if (retainedView && myScndNode == null) {
                continue;
            }

            if (myScndNode != null) {
                // Removing each match leaves only right-only nodes in m2 for the second loop.
                m2.remove(key);
            }

            if (!isSame(myFirstNode, myScndNode)) {
                // Pairs and left-only rows use the left context for labels and descriptors.
                diffNodes.add(makeDiffNode(myFirstNode, myScndNode, leftContext));
            }
        }

        if (!retainedView) {
            Collection<CallTreeNode2> nodes2 = m2.values();

            for (CallTreeNode2 node2Value : nodes2) {
                diffNodes.add(makeDiffNode(null, node2Value, rightContext));
            }
        }

        return diffNodes;
    }

    /**
     * Builds a label-to-node map of the parent's children. Nodes whose labels are equal under the
     * current aggregation level are merged into the first one seen, which changes that node: it
     * absorbs the other's values and gets the other's children appended. Null children and
     * children without a label are skipped.
     */
    private Map<String, CallTreeNode2> indexByKey(final CallTreeNode2 parentGroup, final NodeContext context) {
        Map<String, CallTreeNode2> map = new HashMap<>(parentGroup.getChildCount());

        Iterator<CallTreeNode2> nodes = parentGroup.childIterator();

        while (nodes.hasNext()) {
            CallTreeNode2 node = nodes.next();

            if (node == null) {
                continue;
            }

            String signature = DiffNode.buildLabel(node, true, true, repaintOwner(), context);

            if (signature == null) {
                continue;
            }

            CallTreeNode2 collectedNode = map.get(signature);

            if (collectedNode != null) {
                // This node is matching under the current aggregation level. We must merge them here.
                collectedNode.merge(node);

                for (int i = 0; i < node.getChildCount(); i++) {
                    collectedNode.appendChild(node.getChild(i));
                }
            } else {
                map.put(signature, node);
            }
        }

        return map;
    }

    /**
     * Returns whether a pair of nodes is left out of the comparison.
     */
    protected boolean isSame(CallTreeNode2 o1, CallTreeNode2 o2) {
        return false;
    }

    protected Delta createDelta(long value1, long value2) {
        return new Delta(value1, value2);
    }

    protected boolean usesAverage() {
        return false;
    }

    private DiffNode makeDiffNode(CallTreeNode2 myFirstNode,
                                  CallTreeNode2 myScndNode,
                                  NodeContext context) {

        // The first delta compares values or per-hit averages and the second compares hit counts;
        // a missing side counts as 0, so a left-only node with value 40 gives a delta of -40.
        final Delta firstEntry = createDelta(nodeValue(myFirstNode), nodeValue(myScndNode));
        final Delta secondEntry = createDelta(nodeWeight(myFirstNode), nodeWeight(myScndNode));

        return new DiffNode(myFirstNode, myScndNode, firstEntry, secondEntry, context);
    }

    private long nodeValue(CallTreeNode2 scndNode) {
        if (scndNode == null) {
            return 0;
        } else if (usesAverage() && scndNode.getHitCount() != 0) {
            // Integer division truncates: value 1000 over 3 hits gives 333. A zero hit count falls
            // back to the raw value.
            return scndNode.getValue() / scndNode.getHitCount();
        } else {
            return scndNode.getValue();
        }
    }

    private long nodeWeight(CallTreeNode2 scndNode) {
        return scndNode == null ? 0 : scndNode.getHitCount();
    }
}
