/*
 * Computes call and value figures for one target node in three scopes: the node itself, the target
 * and its descendants, and every node in the tree with the target's key. The tree constructor
 * fills the node-level figures first, then walks the whole tree once with a visitor that tracks
 * whether the walk is inside the target's subtree and how deeply same-key nodes nest on the
 * current path. The no-argument constructor plus read instead takes all eleven values from a
 * stream. useStats switches between raw node values and aggregated method statistics, and
 * countMode changes how call counts are summed.
 */
package com.zendeno.core.data;

import com.zendeno.core.heap2.CallTreeNode2;
import com.zendeno.core.tree.MethodStatsUtil;
import com.zendeno.core.util.TreeVisitor;

import java.io.IOException;
import com.zendeno.agent.io.DataReader;

public class MethodQuickInfo extends ProfilingData {

    /**
     * subTree fields cover the target and its descendants, all fields cover every node with the
     * target's key, and this fields cover the target alone.
     */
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

    public MethodQuickInfo()
    {
    }

    public MethodQuickInfo(CallTreeNode2 tree, CallTreeNode2 target, final boolean countMode, final boolean useStats) {
        this(tree, target, countMode, useStats, null);
    }

    public MethodQuickInfo(CallTreeNode2 tree, final CallTreeNode2 target, final boolean countMode, final boolean useStats, MethodStatsUtil.StatsMode statsMode)
    {
        // Node-level figures are set before the walk, which only adds to the subtree and all
        // fields.
        computeStats(target, countMode, useStats, statsMode);
        final long targetKey = target.getKey();
        tree.visit(new TreeVisitor() {
            // True from the target's preVisit until its postVisit, that is while its subtree is
            // walked.
            boolean onTarget;
            // nesting depth of nodes with the target's key on the current path
            int depth;

            @Override
            public void postVisit(Object o)
            {
                exit((CallTreeNode2) o);
            }

            public boolean enter(CallTreeNode2 node) {
                if (node == target) {
                    onTarget = true;
                }
                if (node.getKey() == targetKey) {
                    // Total value is added only for the outermost same-key node on a path; for
                    // example a method calling itself, with total 100 at the outer node and 60 at
                    // the inner one, adds 100, not 160.
                    if (depth == 0) {
                        if (useStats) {
                            allTotalValue += MethodStatsUtil.getMethodStats(node).getTotalValue();
                        } else {
                            allTotalValue += node.getValue();
                        }
                    }
                    // Self values are summed at every depth, unlike the total above.
                    long methodSelfValue = MethodStatsUtil.getSelfValue(node, !useStats, statsMode);
                    allSelfValue += methodSelfValue;
                    if (onTarget) {
                        subTreeSelfValue += methodSelfValue;
                    }
                    long nodeCount = MethodStatsUtil.getSelfCount(node, countMode && !useStats);
                    // In count mode the call count (raw, or from the stats) is taken whole: for
                    // the all scope only at the outermost level, and for the subtree scope only
                    // from the target itself, set rather than added.
                    if (countMode) {
                        long countValue = node.getCount();
                        if (useStats) {
                            countValue = MethodStatsUtil.getMethodStats(node).getNumCalls();
                        }
                        if (depth == 0) {
                            allNumCalls += countValue;
                        }
                        if (node == target) {
                            subTreeNumCalls = countValue;
                        }
                    } else {
                        // Outside count mode, call counts are the summed self counts of every
                        // matching node in both scopes.
                        allNumCalls += nodeCount;
                        if (onTarget) {
                            subTreeNumCalls += nodeCount;
                        }
                    }
                    allSelfNumCalls += nodeCount;
                    if (onTarget) {
                        subTreeSelfNumCalls += nodeCount;
                    }
                    // Raised after the node's own figures are added, so the node itself still
                    // counts as outermost; exit lowers it again in postVisit.
                    depth++;
                }
                return true;
            }

            @Override
            public boolean preVisit(Object o)
            {
                return enter((CallTreeNode2) o);
            }

            public void exit(CallTreeNode2 node) {
                // Leaving the target ends the subtree scope; other nodes with the same key don't
                // reset it, because only the target itself matches here.
                if (node == target) {
                    onTarget = false;
                }
                if (node.getKey() == targetKey) {
                    depth--;
                }
            }
        });
    }

    private void computeStats(CallTreeNode2 target, boolean countMode, boolean useStats, MethodStatsUtil.StatsMode statsMode)
    {
        // With statistics, total and call count come from the aggregated method stats while the
        // self count is the node's raw count; without them, the raw value and count are used and
        // the self count comes from getSelfCount.
        if (useStats) {
            MethodStatsUtil.MethodStatsPair methodStats = MethodStatsUtil.getMethodStats(target);
            thisTotalValue = methodStats.getTotalValue();
            thisNumCalls = methodStats.getNumCalls();
            thisSelfNumCalls = target.getCount();
        } else {
            thisTotalValue = target.getValue();
            thisNumCalls = target.getCount();
            thisSelfNumCalls = MethodStatsUtil.getSelfCount(target, countMode);
        }
        // The same getSelfValue call the walk makes for the target node, with the same flags.
        thisSelfValue = MethodStatsUtil.getSelfValue(target, !useStats, statsMode);
    }

    @Override
    public void read(DataReader in, int version) throws IOException
    {
        // Stream order differs from declaration order: this scope, then subtree, then all, with
        // allTotalValue last.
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

    public long getThisTotalValue()
    {
        return thisTotalValue;
    }

    /**
     * Same value as getThisTotalValue.
     */
    public long getTotalValue() {
        return getThisTotalValue();
    }

    public long getThisSelfValue()
    {
        return thisSelfValue;
    }

    public long getThisNumCalls()
    {
        return thisNumCalls;
    }

    public long getSubTreeNumCalls()
    {
        return subTreeNumCalls;
    }

    public long getSubTreeSelfValue()
    {
        return subTreeSelfValue;
    }

    public long getAllNumCalls()
    {
        return allNumCalls;
    }

    public long getAllSelfValue()
    {
        return allSelfValue;
    }

    public long getAllTotalValue()
    {
        return allTotalValue;
    }

    @Override
    public boolean hasResult() {
        return false;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    @Override
    public String toString()
    {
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
