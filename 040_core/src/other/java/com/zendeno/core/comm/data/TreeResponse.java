package com.zendeno.core.comm.data;

import com.zendeno.agent.util.CommandReader;
import com.zendeno.core.comm.internal.AgentCommThread;
import com.zendeno.core.heap.ReferenceList;
import com.zendeno.core.heap.PayloadHolder;

import java.io.IOException;

/**
 * Response containing a call tree
 */
public class TreeResponse extends AgentCommand
{
    /**
     * Creates a TreeResponse object.
     * @param comm  the parent communication thread
     */
    public TreeResponse(AgentCommThread comm)
    {
        this.comm = comm;
    }

    /**
     * Returns the call tree, or null if none was sent.
     * @return callTree the node.
     */
    public ReferenceList getCallTree()
    {
        return callTree;
    }

    public void read(CommandReader reader)
        throws IOException
    {
        super.read(reader);
        boolean hasTree = reader.readByte() == 1;
        if (hasTree)
        {
            if (usesLegacyTree())
                callTree = new PayloadHolder();
            else
                callTree = new ReferenceList();
            callTree.read(reader, comm);
        }
    }

    /**
     * @return whether a PayloadHolder is used as the top level node
     */
    protected boolean usesLegacyTree() {
        return false;
    }

    public boolean isUnbounded()
    {
        return false;
    }

    public boolean isLocal()
    {
        return false;
    }

    private ReferenceList callTree;
    private AgentCommThread comm;
}
