/*
 * Compares two call trees one level at a time for a comparison view. initialize reads the
 * aggregation level from the view parameters. A subclass stores the two snapshots' ViewContext
 * objects through setContext before buildDifferences runs, because labels depend on both the level
 * and the context. buildDifferences indexes the children of each parent by their rendered frame
 * label, pairs entries with equal labels and turns each pair, or each unmatched node, into a
 * TreeNodeInfo holding a value delta and a sample-count delta. isUnchanged, createDelta and
 * isRelativeValues are hooks a subclass may override to drop rows, change the delta math or switch
 * to per-sample values.
 */
package com.zendeno.frontend.f.b.aggregation;

import com.zendeno.core.calltree.CallTreeNode;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.recording.MethodRecordingType;
import com.zendeno.frontend.comparison.AnalysisHost;
import com.zendeno.frontend.comparison.view.Comparison;
import com.zendeno.frontend.comparison.view.ComparisonInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class DiffView extends Comparison {

    private ViewContext firstContext;
    private ViewContext secondContext;

    private AggregationLevel aggregationLevel;

    protected DiffView(ComparisonInfo info, AnalysisHost analysisHost) {
        super(info, analysisHost);
    }

	@Override
    public void initialize() {
        super.initialize();

        // The value is cast without a check, so a parameter of another type fails here with
        // ClassCastException.
        aggregationLevel = (AggregationLevel) getParameter("aggregationLevel", getInfo().getParameters());
    }

    public AggregationLevel getAggregationLevel() {
        return aggregationLevel;
    }

    /**
     * Index 0 is the first snapshot and 1 the second; any other index raises AssertionError.
     */
    protected void setContext(int index, ViewContext context) {
        if (index == 0) {
            firstContext = context;
        } else if (index == 1) {
            secondContext = context;
        } else {
            throw new AssertionError(index);
        }
    }

    /**
     * Returns false until both contexts are set, then true when either side was recorded in
     * sampling mode.
     */
    public boolean usesSampling() {
        return (firstContext != null && secondContext != null) &&
               (firstContext.getMode() == MethodRecordingType.SAMPLING || secondContext.getMode() == MethodRecordingType.SAMPLING);
    }

    protected ViewContext getFirstContext() {
        return firstContext;
    }

    protected ViewContext getSecondContext() {
        return secondContext;
    }

    /**
     * Returns one row per label under primary and, unless collectLists is set, one row per label
     * found only under fallback. With collectLists true, labels missing from the second tree are
     * skipped as well, so only matched pairs remain. Row order follows HashMap iteration and is
     * not stable.
     */
    protected ArrayList<TreeNodeInfo> buildDifferences(CallTreeNode primary, CallTreeNode fallback, boolean collectLists) {
        ViewContext c1 = getFirstContext();
        ViewContext c2 = getSecondContext();
        ArrayList<TreeNodeInfo> nodes = new ArrayList<TreeNodeInfo>(primary.getChildCount());

        Map<String, CallTreeNode> children1 = indexChildrenByLabel(primary, c1);
        Map<String, CallTreeNode> children2 = indexChildrenByLabel(fallback, c2);

        for (Map.Entry<String, CallTreeNode> e : children1.entrySet()) {
            CallTreeNode child1 = e.getValue();

            String label = e.getKey();
            CallTreeNode child2 = children2.get(label);
            if (collectLists && child2 == null) continue;
            // Removing each matched entry leaves children2 holding only second-tree labels, which
            // the loop below appends.
            if (child2 != null) children2.remove(label);

            // The default isUnchanged returns false, so every pair is kept unless a subclass
            // filters.
            if (!isUnchanged(child1, child2)) {
                nodes.add(createNodeInfo(child1, child2, c1));
            }
        }

        if (!collectLists) {
            for (CallTreeNode node : children2.values()) {
                // Nodes found only in the second tree get a null first side, so their deltas start
                // from 0; a value of 40 gives a difference of 40 and an infinite percent.
                nodes.add(createNodeInfo(null, node, c2));
            }
        }

        return nodes;
    }

    /**
     * Keys each child by its label with stripping and colouring on, so children that render alike
     * collapse into one entry. Null children and children without method info (null label) are
     * dropped.
     */
    private Map<String, CallTreeNode> indexChildrenByLabel(CallTreeNode node, ViewContext context) {
        Map<String, CallTreeNode> children = new HashMap<String, CallTreeNode>(node.getChildCount());

        Iterator iterator = node.childIterator();
        while (iterator.hasNext()) {
            CallTreeNode child1 = (CallTreeNode)iterator.next();
            if (child1 == null) continue;

            String label = TreeNodeInfo.buildLabel(child1, true, true, getAggregationLevel(), context);
            if (label == null) continue;

            CallTreeNode old = children.get(label);
            if (old != null) { // merge children that render to the same label
                // Later duplicates are folded into the first node seen by adding their totals and
                // adopting their children, so that node is changed in place.
                old.addTotals(child1);
                for (int j = 0; j < child1.getChildCount(); j++) {
                    old.addChild(child1.getChild(j));
                }
            } else {
                children.put(label, child1);
            }
        }
        return children;
    }

    protected boolean isUnchanged(CallTreeNode left, CallTreeNode ignored) {
        return false;
    }

    protected ValueDelta createDelta(long v1, long v2) {
        return new ValueDelta(v1, v2);
    }

    protected boolean isRelativeValues() {
        return false;
    }

    private TreeNodeInfo createNodeInfo(CallTreeNode primary, CallTreeNode fallback, ViewContext context) {
        ValueDelta valueDelta = createDelta(getNodeValue(primary), getNodeValue(fallback));
        ValueDelta countDelta = createDelta(getNodeCount(primary), getNodeCount(fallback));

        return new TreeNodeInfo(primary, fallback, valueDelta, countDelta, context);
    }

    /**
     * With relative values on, returns the value per sample using integer division, so a value of
     * 900 over 4 samples gives 225. A sample count of zero falls back to the raw value so nothing
     * is divided by zero.
     */
    private long getNodeValue(CallTreeNode node) {
        if (node == null) {
            return 0;
        } else if (!isRelativeValues() || node.getSampleCount() == 0) {
            return node.getValue();
        } else {
            return node.getValue() / node.getSampleCount();
        }
    }

    private long getNodeCount(CallTreeNode node) {
        return node == null ? 0 : node.getSampleCount();
    }

}
