/*
 * Holds call and value figures for one call-tree node at three scopes: the node itself, same-key
 * nodes within its subtree, and same-key nodes anywhere in the tree. The figures are either read
 * from the stream in a fixed order or computed. When computed, loadQuickInfo first fills the
 * node's own figures, and then a traversal from the root adds up the subtree and whole-tree
 * figures. A depth counter stops nested same-key nodes from adding their totals and invocations
 * twice. The exclusive flag chooses invocations over self counts, and the summary flag chooses
 * CallTreeStats summaries over raw node values.
 */
package com.zendeno.core.probedata;

import com.zendeno.agent.io.AgentDataInput;
import com.zendeno.core.calltree.CallTreeStats;
import com.zendeno.core.model.CallTreeNode;
import com.zendeno.core.util.TreeVisitor;

import java.io.IOException;

public class MethodQuickInfoData extends ProbeData
{
    /**
     * These sum over same-key nodes inside the selected node's subtree, including the node itself.
     */
    private long subTreeNumCalls;
    private long subTreeSelfNumCalls;

    private long subTreeSelfValue;

    /**
     * These sum over every node in the tree that has the selected node's key.
     */
    private long allNumCalls;
    private long allSelfNumCalls;

    private long allSelfValue;
    private long allTotalValue;

    /**
     * These describe only the selected node.
     */
    private long thisNumCalls;
    private long thisSelfNumCalls;

    private long thisSelfValue;
    private long thisTotalValue;

    public MethodQuickInfoData()
    {
    }

    public MethodQuickInfoData(CallTreeNode root, final CallTreeNode node, final boolean exclusive, final boolean summary)
    {
        this(root, node, exclusive, summary, null);
    }

    /**
     * A null filter, as the shorter constructor passes, is handed on unchanged to
     * CallTreeStats.getSelfValue.
     */
    public MethodQuickInfoData(CallTreeNode root, final CallTreeNode node, final boolean exclusive, final boolean summary, final CallTreeStats.Filter filter)
    {
        // The node's own figures are set first; the traversal only adds to the subtree and
        // whole-tree fields.
        loadQuickInfo(node, exclusive, summary, filter);

        final long nodeKey = node.getKey();

        root.traverse(new TreeVisitor()
        {
            private boolean inNode;

            // nesting level of nodes with the same key as the selected node
            private int depth;

            public boolean enter(CallTreeNode node1)
            {
                // Set before the key check, so the selected node itself counts as part of its
                // subtree; leave clears the flag once the traversal exits it.
                if (node1 == node) inNode = true;
                if (node1.getKey() == nodeKey)
                {
                    // Only the outermost same-key node adds its total, because a nested one's
                    // total is already inside its ancestor's. Example: A(key k, total 100) calls
                    // B, which calls A2(key k, total 30); allTotalValue becomes 100, not 130.
                    if (depth == 0)
                    {
                        if (summary)
                        {
                            allTotalValue += CallTreeStats.getSummary(node1).getTotalValue();
                        }
                        else
                        {
                            allTotalValue += node1.getValue();
                        }
                    }

                    // Self values are added at every depth because they exclude children, so
                    // nothing is counted twice.
                    long selfValue = CallTreeStats.getSelfValue(node1, !summary, filter);

                    allSelfValue += selfValue;
                    if (inNode) subTreeSelfValue += selfValue;

                    // The exclusive choice is passed on only when summary mode is off.
                    long nodeCount = CallTreeStats.getSelfCount(node1, exclusive && !summary);

                    if (exclusive)
                    {
                        // In exclusive mode the whole-tree calls add invocations only at the
                        // outermost level, and the subtree calls are assigned from the selected
                        // node alone rather than summed.
                        long nodeInvocations = node1.getInvocations();
                        if (summary)
                        {
                            nodeInvocations = CallTreeStats.getSummary(node1).getNumCalls();
                        }

                        if (depth == 0) allNumCalls += nodeInvocations;
                        if (node1 == node) subTreeNumCalls = nodeInvocations;
                    }
                    else
                    {
                        // Otherwise self counts are added at every depth, for the tree and for the
                        // subtree.
                        allNumCalls += nodeCount;
                        if (inNode) subTreeNumCalls += nodeCount;
                    }

                    allSelfNumCalls += nodeCount;
                    if (inNode) subTreeSelfNumCalls += nodeCount;

                    // Incremented after the figures are added, so that descendants count as
                    // nested; leave undoes it for the same keys.
                    depth++;
                }
                // Always returns true, so every node of the tree is visited.
                return true;
            }

            public void leave(CallTreeNode node1)
            {
                if (node1 == node) inNode = false;
                if (node1.getKey() == nodeKey)
                {
                    depth--;
                }
            }

            @Override
            public void postVisit(Object o)
            {
                // The visitor receives plain objects; the cast assumes every visited node is a
                // call-tree node.
                CallTreeNode node = (CallTreeNode) o;
                leave(node);
            }

            @Override
            public boolean preVisit(Object o)
            {
                CallTreeNode node = (CallTreeNode) o;
                return enter(node);
            }
        });
    }

    private void loadQuickInfo(CallTreeNode node, boolean exclusive, boolean summary, CallTreeStats.Filter filter)
    {
        // Without summary, the raw node value, count and self count are used. With summary, total
        // and calls come from the summary and the self count comes from the node's count.
        if (!summary)
        {
            thisTotalValue = node.getValue();
            thisNumCalls = node.getCount();
            thisSelfNumCalls = CallTreeStats.getSelfCount(node, exclusive);
        }
        else
        {
            CallTreeStats.Summary summaryStats = CallTreeStats.getSummary(node);
            thisTotalValue = summaryStats.getTotalValue();
            thisNumCalls = summaryStats.getNumCalls();
            thisSelfNumCalls = node.getCount();
        }

        long selfValue = CallTreeStats.getSelfValue(node, !summary, filter);

        thisSelfValue = selfValue;
    }

    @Override
    public void readFrom(AgentDataInput in, int version) throws IOException
    {
        // The read order has to match the stream: this-node figures, then subtree figures, then
        // whole-tree figures.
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

    public long getSubTreeSelfNumCalls()
    {
        return subTreeSelfNumCalls;
    }

    public long getAllSelfNumCalls()
    {
        return allSelfNumCalls;
    }

    public long getThisSelfNumCalls()
    {
        return thisSelfNumCalls;
    }

    public long getThisTotalValue()
    {
        return thisTotalValue;
    }

    /**
     * Same value as getThisTotalValue.
     */
    public long getTotalValue()
    {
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
    public boolean isAggregated()
    {
        return false;
    }

    @Override
    public boolean isTimed()
    {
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
