/*
 * Holds an index with two call trees (a base tree and a child tree), filled only by read; write
 * always throws UnsupportedOperationException. After read both trees are non-null roots with id 0,
 * so callers use getPreferredTree to choose which to show.
 */
package com.zendeno.core.calltree;
import com.zendeno.core.model.CallTreeNode2;

import com.zendeno.agent.io.AgentDataInput;
import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.agent.io.AgentSerializable;

import java.io.IOException;

public class CallTreePair implements AgentSerializable
{
    private Integer index;
    private CallTreeNode2 baseTree;
    private CallTreeNode2 childTree;

    @Override
    public void read(AgentDataInput in, int version) throws IOException
    {
        index = in.readInt();
        // Each tree field is always replaced with a fresh empty root, so a reused instance never
        // keeps nodes from an earlier read.
        baseTree = new CallTreeNode2(0, (short) 0);
        // Only a flag byte of exactly 1 means children follow; any other value leaves the root
        // without children and consumes no further bytes for this tree.
        byte hasChildren = in.readByte();
        if (hasChildren == 1)
        {
            baseTree.readChildren(in, null);
        }
        childTree = new CallTreeNode2(0, (short) 0);
        hasChildren = in.readByte();
        if (hasChildren == 1)
        {
            childTree.readChildren(in, null);
        }
    }

    @Override
    public void write(AgentDataOutput out, int version) throws IOException
    {
        throw new UnsupportedOperationException();
    }

    public Integer getIndex()
    {
        return index;
    }

    public CallTreeNode2 getBaseTree()
    {
        return baseTree;
    }

    public CallTreeNode2 getChildTree()
    {
        return childTree;
    }

    @Override
    public String toString()
    {
        // Only the base tree is printed.
        return index + ":\n" + baseTree.toString() + "\n";
    }

    /**
     * Returns the child tree when it has at least one child, otherwise the base tree; for example,
     * a pair whose child flag was 0 always yields the base tree.
     */
    public CallTreeNode2 getPreferredTree()
    {
        if (childTree != null && childTree.getChildCount() > 0)
        {
            return childTree;
        }
        else
        {
            return baseTree;
        }
    }
}
