package com.zendeno.frontend.comparison.model;

import com.zendeno.core.comm.settings.AggregationSettings;
import com.zendeno.core.model.CallTreeNode;
import com.zendeno.core.model.CallTreeNode.NodeData;
import com.zendeno.frontend.comparison.ComparisonWindow;
import com.zendeno.frontend.comparison.view.ComparisonHost;
import com.zendeno.frontend.comparison.view.ComparisonTab;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

//----------------------------------------------------------------------------------------------------------------------

/**
 * Base class for comparisons of call trees.
 */
public abstract class ComparisonTree extends ComparisonTab {

    //#################################################################################################################
    // Instance data
    //#################################################################################################################

    /** The call tree of the first snapshot. */
    private ComparisonContext firstContext;

    /** The call tree of the second snapshot. */
    private ComparisonContext secondContext;

    /** The aggregation settings. */
    private AggregationSettings aggregationLevel;

    //#################################################################################################################
    // Constructor
    //#################################################################################################################

    /**
     * Creates a new {@code ComparisonTree}.
     *
     * @param host    {@inheritDoc}
     * @param context The comparison window to which this tree will be added.
     */
    protected
    ComparisonTree(ComparisonHost host, ComparisonWindow context) {
        super(host, context);
    }

    /**
     * {@inheritDoc}
     */
    public void
    openHelp() {
        super.openHelp();

        Map propertyMap = getInfo().getPropertyMap();

        aggregationLevel = (AggregationSettings)getProperty("aggregationLevel", propertyMap);
    }

    //#################################################################################################################
    // Getters/Setters
    //#################################################################################################################

    /**
     * Returns the aggregation level field.
     *
     * @return The aggregation settings.
     */
    public AggregationSettings
    getAggregationLevel() {
        return aggregationLevel;
    }

    /**
     * Sets the comparison context for the given position.
     *
     * @param position Either {@code 0} or {@code 1}.
     * @param context  {@link #firstContext} or {@link #secondContext}.
     */
    protected void
    setContext(int position, ComparisonContext context) {
        if (position == 0) {
            firstContext = context;
        } else if (position == 1) {
            secondContext = context;
        } else {
            throw new AssertionError(position);
        }
    }


    /**
     * Returns the first context.
     *
     * @return {@link #firstContext}.
     */
    protected ComparisonContext
    getFirstContext() {
        return firstContext;
    }


    /**
     * Returns the second context.
     *
     * @return {@link #secondContext}.
     */
    protected ComparisonContext
    getSecondContext() {
        return secondContext;
    }

    //#################################################################################################################
    // Implementation
    //#################################################################################################################

    /**
     * Compares two call trees.
     *
     * @param first      The tree of the first context.
     * @param second     The tree of the second context.
     * @param sameValues If {@code true}, only methods that exist in both contexts are
     *                   included in the result. Otherwise, all methods are included.
     * @return A list of {@link ComparisonTreeNode}s that represent the first-level
     * children of the call trees.
     */
    protected ArrayList<ComparisonTreeNode>
    buildDifferences(CallTreeNode first, CallTreeNode second, boolean sameValues) {
        // Both nodes must not be null; the first child count only sizes the result list.
        int secondSize = second.getChildCount();
        int firstSize  = first.getChildCount();

        ComparisonContext firstContext  = getFirstContext();
        ComparisonContext secondContext = getSecondContext();

        ArrayList<ComparisonTreeNode> result = new ArrayList<ComparisonTreeNode>(firstSize);

        // Used for matching nodes by their label
        Map<String,CallTreeNode.NodeData> secondChildren = new HashMap<String,CallTreeNode.NodeData>(secondSize);

        // Children of the second tree are keyed by label; with duplicate labels the last one wins,
        // and nodes without data or a label are dropped.
        for (Iterator i = second.childIterator(); i.hasNext();) {
            CallTreeNode candidate = (CallTreeNode)i.next();
            NodeData candidateData = candidate.getData();

            if (candidateData == null)
                continue;

            String candidateName = ComparisonTreeNode.buildValueText(candidateData, true, true, getAggregationLevel(), secondContext);
            if (candidateName == null)
                continue;

            secondChildren.put(candidateName, candidateData);
        }

        // Match the children of the first call tree
        for (Iterator i2 = first.childIterator(); i2.hasNext();) {
            CallTreeNode   c     = (CallTreeNode)i2.next();
            CallTreeNode.NodeData    v     = c.getData();

            if (v == null)
                continue;

            // Labels are built with line and signature included, so only nodes that match on both
            // are paired.
            String label = ComparisonTreeNode.buildValueText(v, true, true, getAggregationLevel(), firstContext);

            if (label == null)
                continue;

            // Lookup node in second call tree and store its occurrence.
            // If a node with the same label occurs multiple times, the
            // last occurrence is used for comparison.
            CallTreeNode.NodeData otherValue = (CallTreeNode.NodeData)secondChildren.get(label);

            // Omit nodes that are not contained in the second call tree
            if (sameValues) {
                if (otherValue == null)
                    continue;
            }

            // Removing the match means that, with duplicate first-tree labels, only the first one
            // is paired and later ones see null.
            if (otherValue != null)
                secondChildren.remove(label);

            // Unchanged pairs still count as used, so they are not listed again as
            // second-tree-only nodes.
            if (isUnchanged(v, otherValue))
                continue;

            result.add(createComparison(v, otherValue, firstContext));
        }

        if (!sameValues) {
            // Iterate over unused entries in other tree
            for (Iterator<NodeData> i = secondChildren.values().iterator(); i.hasNext();) {
                // Second-tree-only nodes use the second context, since they have no first-side
                // data.
                result.add(createComparison(null, i.next(), secondContext));
            }
        }

        // Result order is first-tree nodes in order, then unmatched second-tree nodes in hash map
        // order.
        return result;
    }

    /**
     * The implementation of this method can provide an additional criterium to check
     * if two nodes should not be compared, e.g. because they are equal.
     * <p/>
     * The default implementation does nothing.
     *
     * @param firstValue  {@code NodeData} object from the first profile, may be {@code null}.
     * @param secondValue {@code NodeData} object from the second profile, may be {@code null}.
     * @return This implementation always returns {@code false}.
     */
    protected boolean
    isUnchanged(CallTreeNode.NodeData firstValue, CallTreeNode.NodeData secondValue) {
        return false;
    }

    /**
     * Creates a range for the given values.
     *
     * @param firstValue  The representation of the first value.
     * @param secondValue The representation of the second value.
     * @return The created range.
     */
    protected Range
    createRange(long firstValue, long secondValue) {
        return new Range(firstValue, secondValue);
    }

    /**
     * @return {@code true} to get time averages instead of total times, or
     *         {@code false} to get total times.
     */
    protected boolean
    isAveraged() {
        return false;
    }

    /**
     * Builds a new {@link ComparisonTreeNode} for nodes of the first and second tree
     * that represent the same method.
     * @param firstValue            The first node's value.
     * @param secondValue The second node's value.
     * @param firstContext   The context of the node.
     * @return A new {@code ComparisonTreeNode}.
     */
    private ComparisonTreeNode

    createComparison(CallTreeNode.NodeData firstValue, CallTreeNode.NodeData secondValue, ComparisonContext firstContext) {
        // A missing side counts as 0; for example a node only in the first tree gives ranges from
        // its value to 0.
        Range         firstRange         = createRange(getTime(firstValue), getTime(secondValue));
        Range         secondRange = createRange(getCount(firstValue), getCount(secondValue));

        return new ComparisonTreeNode(firstValue, secondValue, firstRange, secondRange, firstContext);
    }

    /**
     * Returns the time to display or compare for a call node.
     *  @param node {@code CallTreeNode.NodeData} object or {@code null}.
     * @return The total time or average time.
     */
    private long
    getTime(NodeData node) {
        if (node == null)
            return 0;
        else if (isAveraged() && node.getCount() != 0)
            return node.getValue() / node.getCount();
        else
            return node.getValue();
    }

    /**
     * Returns the count to display or compare for a call node.
     * @param node {@code CallTreeNode.NodeData} object or {@code null}.
     * @return The count of the node, or {@code 0} for {@code null}.
     */
    private long
    getCount(NodeData node) {
        return node == null ? 0 : node.getCount();
    }
}
