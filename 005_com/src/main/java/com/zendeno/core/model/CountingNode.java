/*
 * A call-tree node that adds counters for calls, invocations, CPU time and waits on top of the
 * inherited node data. merge combines two nodes' counters, accumulate folds another node into this
 * one, and copyCounts and copyFrom overwrite the counters. reset clears CPU time and waits only,
 * leaving calls and invocations as they are.
 */
package com.zendeno.core.model;

import java.util.Iterator;

/**
 * A call tree node that holds hit counts
 *
 */
public class CountingNode extends CallTreeNode
{
    private int calls = 0;
    private int invocations = 0;
    private long cpuTime;
    private int waits;


    public CountingNode(long methodId, short offsetInMethod)
    {
        super(methodId, offsetInMethod);
    }


    public CountingNode getParentNode2()
    {
        CallTreeNode2 parent = super.getParent();
        if (parent instanceof CountingNode)
            return (CountingNode)parent;
        return null;
    }

    @Override
    public CallTreeNode2 createNode(long methodId, short lineNumberIndex)
    {
        // getChild and childIterator cast to CountingNode; those casts hold for children made as
        // CountingNode, as this method makes them.
        return new CountingNode(methodId, lineNumberIndex);
    }


    public CountingNode getChild(ObjectLocation frame, NodeFactory factory)
    {
        return (CountingNode)super.findChildNode(frame, factory);
    }


    public void copyFrom(CountingNode other)
    {
        // Copies only calls and invocations; CPU time and waits keep their current values.
        calls = other.calls;
        invocations = other.invocations;
    }


    public void accumulate(CallTreeNode2 childNode)  // 把另一个 childNode 中的信息汇总进来
    {
        // When childNode is a CountingNode, merge has already set calls, and its calls are then
        // added again. Example: own 1, other 2 → merge gives 2, then 2 + 2 = 4. Any other node
        // type adds one call.
        merge(childNode);
        if (childNode instanceof CountingNode) {
            CountingNode otherNode = (CountingNode)childNode;
            calls += otherNode.getCalls();
        } else {
            calls++;    // 每叠一层，调用次数 +1
        }
    }

    @Override
    public void copyCounts(CallTreeNode2 other)
    {
        super.copyCounts(other);
        if (other instanceof CountingNode)
        {
            CountingNode otherNode = (CountingNode)other;
            calls = otherNode.getCalls();
            invocations = otherNode.getInvocations();
            cpuTime = otherNode.getCpuTime();
            waits = otherNode.getWaits();
        }
    }


    public void incrementInvocations()
    {
        invocations++;
    }


    public void addWaits(int c)
    {
        waits += c;
    }


    public void addCpuTime(long t)
    {
        cpuTime += t;
    }


    @Override
    public void reset()
    {
        super.reset();
        cpuTime = 0;
        waits = 0;
    }


    @Override
    public void merge(CallTreeNode2 other)
    {
        super.merge(other);

        if (other instanceof CountingNode)
        {
            CountingNode otherNode = (CountingNode)other;

            // calls takes the other node's value when above 1, else this node's value when above
            // 1, else 1. Example: 3 and 1 give 3, 3 and 5 give 5, 0 and 1 give 1. The other three
            // counters are summed.
            int newCalls = 0;
            if (calls > 1)
                newCalls = calls;
            if (otherNode.getCalls() > 1)
                newCalls = otherNode.getCalls();
            if (newCalls == 0)
                newCalls = 1;
            calls = newCalls;

            invocations += otherNode.getInvocations();
            waits += otherNode.getWaits();
            cpuTime += otherNode.getCpuTime();
        }
    }


    public int getCalls()
    {
        return calls;
    }

    public int getInvocations()
    {
        return invocations;
    }

    public long getCpuTime()
    {
        return cpuTime;
    }

    public int getWaits()
    {
        return waits;
    }


    @Override
    public Iterator<? extends CountingNode> childIterator()
    {
        return (Iterator<? extends CountingNode>)super.childIterator();
    }

    @Override
    public CallTreeNode findChildNode(ObjectLocation frame, NodeFactory factory)
    {
        return getChild(frame, factory);
    }

    @Override
    public CallTreeNode2 findChildGeneric(ObjectLocation frame, NodeFactory factory)
    {
        return getChild(frame, factory);
    }
}
