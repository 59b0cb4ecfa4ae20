/*
 * Synchronous call-tree message that adds no reading of its own; getCallTree only casts the
 * parent's node to PayloadTreeNode, so a node of another type fails with ClassCastException.
 */
package com.zendeno.core.data;

import com.zendeno.core.analysis.BaseConnection;
import com.zendeno.core.heap2.CallTreeNode2;
import com.zendeno.core.heap2.PayloadTreeNode;

public class CallTreeMessage extends ProfiledNodeData {

    public CallTreeMessage(BaseConnection connection)
    {
        super(connection);
    }

    public CallTreeMessage(BaseConnection connection, CallTreeNode2 profilingTree)
    {
        super(connection, profilingTree);
    }

    public PayloadTreeNode getCallTree()
    {
        return (PayloadTreeNode) getNode();
    }

    @Override
    public boolean isSynchronous()
    {
        return true;
    }
}
