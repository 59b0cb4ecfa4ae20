/*
 * Gathers call counts and values for one selected method node in three scopes: the node itself
 * ("this"), the nodes with the same method id inside the selected node's subtree ("subTree"), and
 * the nodes with that id anywhere under the root ("all"). The figures are either read as eleven
 * longs from the agent stream or computed by the tree-walking constructor. That constructor fills
 * the "this" fields through computeTotals. It then walks the whole tree once with a visitor that
 * tracks whether it is below the selected node and how deeply the method id is nested on the
 * current path.
 */
package com.zendeno.core.snapshot;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.core.tree.TreeUtils;
import com.zendeno.core.util.TreeVisitor;

import java.io.IOException;

public class MethodQuickInfoData extends ProfilingData {

    private long subTreeNumCalls;
    private long subTreeSelfNumCalls;
    private long subTreeSelfValue;
    private long allNumCalls;
    private long allSelfNumCalls;
    private long allSelfValue;
    private long allTotalValue;
    private long thisNumCalls;
    private long thisSelfNumCalls;
    private long thisSelfValue;
    private long thisTotalValue;

    public MethodQuickInfoData() {
    }

    /**
     * Passes isFlame through as useTotals, with no percentage root filter.
     */
    public MethodQuickInfoData(CallTreeNode2 root, CallTreeNode2 method, boolean countHits, boolean isFlame) {
        this(root, method, countHits, isFlame, null);
    }

    /**
     * The "all" and "subTree" fields start at zero and are only added to by the visitor, so each
     * instance covers exactly one walk.
     */
    public MethodQuickInfoData(CallTreeNode2 root, CallTreeNode2 method, boolean countHits, boolean useTotals, final TreeUtils.PercentageRootFilter percentageRootFilter) {
        computeTotals(method, countHits, useTotals, percentageRootFilter);

        final long methodKey = method.getMethodId();
        root.accept(new TreeVisitor() {
            // Set while the walk is at the selected node or below it; exit clears it when leaving
            // that node.
            boolean inMethod;
            // Number of nodes with the method id on the path above the node being entered; zero
            // means an outermost occurrence.
            int depth;

            public boolean enter(CallTreeNode2 node) {
                if (node == method) {
                    inMethod = true;
                }
                if (node.getMethodId() == methodKey) {
                    // Only an outermost occurrence adds to allTotalValue. For A calling A, with
                    // outer value 10 and inner value 4, the sum becomes 10, not 14.
                    if (depth == 0) {
                        if (useTotals) {
                            allTotalValue += TreeUtils.totals(node).getValue();
                        } else {
                            allTotalValue += node.getValue();
                        }
                    }

                    // Self values are summed at every nesting depth, unlike the total above. The
                    // subtree sum takes only the occurrences reached while inMethod is set.
                    long value = TreeUtils.value(node, !useTotals, percentageRootFilter);
                    allSelfValue += value;
                    if (inMethod) {
                        subTreeSelfValue += value;
                    }

                    // TreeUtils.weight receives countHits && !useTotals, so hit weighting is never
                    // requested in totals mode.
                    long selfHits = TreeUtils.weight(node, countHits && !useTotals);
                    // With hit counting, a node's count is its hit count, or its totals weight in
                    // totals mode. That count is added to allNumCalls only at depth zero. Without
                    // hit counting, self weights are summed at every depth.
                    if (countHits) {
                        long hits = node.getHitCount();
                        if (useTotals) {
                            hits = TreeUtils.totals(node).getWeight();
                        }
                        if (depth == 0) {
                            allNumCalls += hits;
                        }
                        // Assigned rather than added, so in hit mode subTreeNumCalls holds only
                        // the selected node's own count.
                        if (node == method) {
                            subTreeNumCalls = hits;
                        }
                    } else {
                        allNumCalls += selfHits;
                        if (inMethod) {
                            subTreeNumCalls += selfHits;
                        }
                    }
                    allSelfNumCalls += selfHits;
                    if (inMethod) {
                        subTreeSelfNumCalls += selfHits;
                    }
                    // Incremented after all sums so the current node is measured at its own depth.
                    // exit decrements for the same method id, which keeps the counter balanced.
                    depth++;
                }
                return true;
            }

            public void exit(CallTreeNode2 node) {
                if (node == method) {
                    inMethod = false;
                }
                if (node.getMethodId() == methodKey) {
                    depth--;
                }
            }

            // The walker's callbacks cast to CallTreeNode2 and forward to enter and exit. enter
            // returns true for every node.
            @Override
            public void postVisit(Object iTreeNode) {
                exit((CallTreeNode2) iTreeNode);
            }

            @Override
            public boolean preVisit(Object iTreeNode) {
                return enter((CallTreeNode2) iTreeNode);
            }

        });
    }

    /**
     * In totals mode, value and call count come from TreeUtils.totals and self calls come from
     * getCount. Otherwise, value and count are the node's own, and self calls come from
     * TreeUtils.weight. Self value is taken the same way in both modes, with the percentage filter
     * applied.
     */
    private void computeTotals(CallTreeNode2 method, boolean countHits, boolean useTotals, TreeUtils.PercentageRootFilter percentageRootFilter) {
        if (useTotals) {
            TreeUtils.Totals totals = TreeUtils.totals(method);
            thisTotalValue = totals.getValue();
            thisNumCalls = totals.getWeight();
            thisSelfNumCalls = method.getCount();
        } else {
            thisTotalValue = method.getValue();
            thisNumCalls = method.getCount();
            thisSelfNumCalls = TreeUtils.weight(method, countHits);
        }
        thisSelfValue = TreeUtils.value(method, !useTotals, percentageRootFilter);
    }

    @Override
    public void readFrom(AgentEvent in, int protocolVersion) throws IOException {
        // The wire order differs from the declaration order: the four "this" values come first,
        // then three "subTree" values, then four "all" values.
        thisNumCalls = in.readLong();
        thisSelfNumCalls = in.readLong();
        thisSelfValue = in.readLong();
        thisTotalValue = in.readLong();
        subTreeNumCalls = in.readLong();
        subTreeSelfNumCalls = in.readLong();
        subTreeSelfValue = in.readLong();
        allNumCalls = in.readLong();
        allSelfNumCalls = in.readLong();
        allSelfValue = in.readLong();
        allTotalValue = in.readLong();
    }

    public long getSubTreeSelfNumCalls() {
        return subTreeSelfNumCalls;
    }

    public long getAllSelfNumCalls() {
        return allSelfNumCalls;
    }

    public long getThisSelfNumCalls() {
        return thisSelfNumCalls;
    }

    public long getThisTotalValue() {
        return thisTotalValue;
    }

    public long getTotalValue() {
        return getThisTotalValue();

    }

    public long getThisSelfValue() {
        return thisSelfValue;
    }

    public long getThisNumCalls() {
        return thisNumCalls;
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

    public long getAllSelfValue() {
        return allSelfValue;
    }

    public long getAllTotalValue() {
        return allTotalValue;
    }

    /**
     * Unlike AbstractItemData, this reply is marked as neither a request nor expecting a response.
     */
    @Override
    public boolean expectsResponse() {
        return false;
    }

    @Override
    public boolean isRequest() {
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
