/*
 * Holds up to two call-tree nodes and picks the deeper one for display.
 */
package com.zendeno.core.model;

import com.zendeno.agent.io.DataReader;

import java.io.IOException;

/**
 * Holds a first and an optional second call tree node
 *
 */
public class SourceInfo
{
    private CallTreeNode2 first;
    private CallTreeNode2 second;


    public SourceInfo()
    {
        // default ctor
    }


    public SourceInfo(CallTreeNode2 first)
    {
        this(first, null);
    }

    public SourceInfo(CallTreeNode2 first, CallTreeNode2 second)
    {
        this.first = first;
        this.second = second;
    }

    public int readFrom(DataReader input) throws IOException
    {
        int v = input.readInt();
        first = new CallTreeNode2(0L, (short) 0);
        if (input.readByte() == 1) {
            first.readChildren(input, null);
        }
        second = new CallTreeNode2(0L, (short) 0);
        if (input.readByte() == 1) {
            second.readChildren(input, null);
        }
        return v;
    }


    public CallTreeNode2 getFirst()
    {
        return first;
    }

    public CallTreeNode2 getSecond()
    {
        return second;
    }

    public CallTreeNode2 getDeepest()
    {
        // Prefers second only when it has children.
        if (second != null && second.getChildCount() > 0)
            return second;
        return first;
    }
}
