package com.zendeno.core.calltree;

import com.zendeno.core.heap2.CallTreeNode2;

/**
 * Result of a call tree analysis: holds the root of the tree that the analysis computed.
 * Subclasses add what their analysis produces besides the tree.
 */
public class CallTreeBase
{
    private final CallTreeNode2 callTree;

    public CallTreeBase(CallTreeNode2 callTree)
    {
        this.callTree = callTree;
    }

    public CallTreeNode2 getCallTree()
    {
        return callTree;
    }
}
