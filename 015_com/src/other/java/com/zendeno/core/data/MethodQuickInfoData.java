/*
 * Computes summary figures for one call-tree node and its method, or reads them from the stream.
 * computeValues derives the "this" figures from the selected node alone. The constructor then
 * walks the whole tree from the root, summing over every node with the same method id (the "all"
 * figures) and over such nodes inside the selected subtree (the "subTree" figures). The visitor
 * tracks whether the walk is inside the subtree and how deeply nodes of the method are nested, so
 * recursive calls are not counted twice in totals. isSampling and isSubMethod choose which node
 * measures are summed.
 */
package com.zendeno.core.data;

import com.zendeno.agent.protocol.ProtocolInputStream;
import com.zendeno.core.calltree.NodeOps;
import com.zendeno.core.model.CallTree;
import com.zendeno.core.util.TreeVisitor;

import java.io.IOException;

public class MethodQuickInfoData extends CommandResponse {
    // local data
    private long thisNumCalls;
    private long thisSelfNumCalls;
    private long thisSelfValue;
    private long thisTotalValue;

    // data for the selected subtree
    private long subTreeNumCalls;
    private long subTreeSelfNumCalls;
    private long subTreeSelfValue;

    // data stats for all method
    private long allNumCalls;
    private long allSelfNumCalls;
    private long allSelfValue;
    private long allTotalValue;

    /**
     * hotspotPredicate may be null, as the four-argument constructor passes. It is handed on to
     * NodeOps.valueOf.
     */
    public MethodQuickInfoData(CallTree rootNode, final CallTree subTree, final boolean isSampling,
                               final boolean isSubMethod, final NodeOps.PercentageRootPredicate hotspotPredicate) {
        computeValues(subTree, isSampling, isSubMethod, hotspotPredicate);
        final long methodId = subTree.getMethodId();
        rootNode.visit(new TreeVisitor() {
            // Set when the walk enters subTree and cleared when it leaves, so every descendant
            // visited in between counts as inside.
            boolean inSubTree; // whether we are inside the selected subtree
            // Greater than zero while the walk is inside an outer node of the same method. For
            // example, with A calling B calling A, the inner A is visited at depth 1.
            int matchDepth; // nesting depth of nodes of the same method

            public boolean visitNode(CallTree node) {
                if (node == subTree) {
                    inSubTree = true;
                }
                if (node.getMethodId() == methodId) {
                    // Only outermost occurrences add to the total, since a nested recursive call's
                    // time is already inside its outer node's total. For example, if A (total 100)
                    // calls A (total 40), allTotalValue is 100, not 140.
                    if (matchDepth == 0) {
                        if (isSubMethod) {
                            allTotalValue += NodeOps.sumTotals(node).getValueSum();
                        } else {
                            allTotalValue += node.getValue();
                        }
                    }
                    // Self values do not overlap, so they are summed for every occurrence, nested
                    // or not.
                    long nodeSelfValue = NodeOps.valueOf(node, !isSubMethod, hotspotPredicate);
                    allSelfValue += nodeSelfValue;
                    if (inSubTree) {
                        subTreeSelfValue += nodeSelfValue;
                    }
                    long weight = NodeOps.weightOf(node, isSampling && !isSubMethod);
                    // When sampling, call counts come from the node's call count, or from summed
                    // weights for sub-methods. Like totals, they are taken only at outermost
                    // occurrences. The subtree figure is the selected node's own count, not a sum.
                    if (isSampling) {
                        long nodeCount = node.getCallCount();
                        if (isSubMethod) {
                            nodeCount = NodeOps.sumTotals(node).getWeightSum();
                        }
                        if (matchDepth == 0) {
                            allNumCalls += nodeCount;
                        }
                        if (node == subTree) {
                            subTreeNumCalls = nodeCount;
                        }
                    } else {
                        // When not sampling, each occurrence's weight is added, nested ones
                        // included.
                        allNumCalls += weight;
                        if (inSubTree) {
                            subTreeNumCalls += weight;
                        }
                    }
                    allSelfNumCalls += weight;
                    if (inSubTree) {
                        subTreeSelfNumCalls += weight;
                    }
                    // The depth is raised after this node is processed, so the node's own checks
                    // saw only the depth of its enclosing occurrences.
                    matchDepth++;
                }
                return true;
            }

            // The method-id check mirrors the one in visitNode, so matchDepth returns to zero
            // after each outermost occurrence is left.
            public void leaveNode(CallTree node) {
                if (node == subTree) {
                    inSubTree = false;
                }
                if (node.getMethodId() == methodId) {
                    matchDepth--;
                }
            }

			// These untyped callbacks cast and forward, so every node in the tree must be a
			// CallTree.
			@Override public void postVisit( Object treeNode )
			{
				leaveNode((CallTree) treeNode);
			}

			@Override public boolean preVisit( Object treeNode )
			{
				return visitNode((CallTree) treeNode);
			}
        });
    }

    private void computeValues(CallTree subTree, boolean isSampling, boolean isSubMethod,
                               NodeOps.PercentageRootPredicate hotspotPredicate) {
        // For a sub-method node, totals and call counts are summed over its subtree. Otherwise the
        // node's own value and count are used.
        if (isSubMethod) {
            NodeOps.Totals totals = NodeOps.sumTotals(subTree);
            thisTotalValue = totals.getValueSum();
            thisNumCalls = totals.getWeightSum();
            thisSelfNumCalls = subTree.getCount();
        } else {
            thisTotalValue = subTree.getValue();
            thisNumCalls = subTree.getCount();
            thisSelfNumCalls = NodeOps.weightOf(subTree, isSampling);
        }
        thisSelfValue = NodeOps.valueOf(subTree, !isSubMethod, hotspotPredicate);
    }

    public MethodQuickInfoData() {
    }

    public MethodQuickInfoData(CallTree rootNode, CallTree subTree, boolean isSampling, boolean isSubMethod) {
        this(rootNode, subTree, isSampling, isSubMethod, null);
    }

    @Override
    public void readFrom(ProtocolInputStream iStream, int protocolVersion) throws IOException {
        // Eleven longs in a fixed order: the this group, then the subTree group, then the all
        // group. The order must match the stream as sent.
        super.readFrom(iStream, protocolVersion);
        thisNumCalls = iStream.readLong();
        thisSelfNumCalls = iStream.readLong();
        thisSelfValue = iStream.readLong();
        thisTotalValue = iStream.readLong();
        subTreeNumCalls = iStream.readLong();
        subTreeSelfNumCalls = iStream.readLong();
        subTreeSelfValue = iStream.readLong();
        allNumCalls = iStream.readLong();
        allSelfNumCalls = iStream.readLong();
        allSelfValue = iStream.readLong();
        allTotalValue = iStream.readLong();
    }

    public long getSubTreeSelfNumCalls() {
        return subTreeSelfNumCalls;
    }

    public long getSubTreeNumCalls() {
        return subTreeNumCalls;
    }

    public long getSubTreeSelfValue() {
        return subTreeSelfValue;
    }

    public long getAllNumCalls() {
        return allNumCalls;
    }

    public long getAllSelfNumCalls() {
        return allSelfNumCalls;
    }

    public long getAllSelfValue() {
        return allSelfValue;
    }

    public long getAllTotalValue() {
        return allTotalValue;
    }

    public long getThisNumCalls() {
        return thisNumCalls;
    }

    public long getThisSelfNumCalls() {
        return thisSelfNumCalls;
    }

    public long getThisSelfValue() {
        return thisSelfValue;
    }

    public long getThisTotalValue() {
        return thisTotalValue;
    }

    public long getThisTotalValueAlias() {
        return getThisTotalValue();
    }

    @Override
    public boolean isSnapshot() {
        return false;
    }

    @Override
    public boolean isRemote() {
        return false;
    }

    @Override
    public String toString() {
        return "MethodQuickInfoData{" +
                "subTreeNumCalls=" + subTreeNumCalls +
                ", subTreeSelfNumCalls=" + subTreeSelfNumCalls +
                ", subTreeSelfValue=" + subTreeSelfValue +
                ", allNumCalls=" + allNumCalls +
                ", allSelfNumCalls=" + allSelfNumCalls +
                ", allSelfValue=" + allSelfValue +
                ", allTotalValue=" + allTotalValue +
                ", thisNumCalls=" + thisNumCalls +
                ", thisSelfNumCalls=" + thisSelfNumCalls +
                ", thisSelfValue=" + thisSelfValue +
                ", thisTotalValue=" + thisTotalValue +
                '}';
    }
}
