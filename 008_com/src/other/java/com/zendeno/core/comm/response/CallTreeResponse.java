/*
 * Reads an optional call tree from the stream after the base result fields, using the
 * communication thread given at construction as context for decoding. A flag byte of 1 means a
 * tree follows; any other value leaves getCallTree returning null. Subclasses override isExtended
 * to have ExtendedCallTreeNode instances built instead of plain CallTreeData.
 */
package com.zendeno.core.comm.response;

import com.zendeno.agent.util.ProfilerDataInput;
import com.zendeno.core.comm.internal.AgentCommunicationThread;
import com.zendeno.core.model.CallTreeData;
import com.zendeno.core.model.ExtendedCallTreeNode;

import java.io.IOException;

public class CallTreeResponse extends CommResult
{
    private AgentCommunicationThread context;
    private CallTreeData callTree;

    public CallTreeResponse(AgentCommunicationThread context)
    {
        this.context = context;
    }

    public CallTreeData getCallTree()
    {
        return callTree;
    }

    @Override
    public void read(ProfilerDataInput in) throws IOException
    {
        super.read(in);
        if (in.readByte() == 1)
        {
            if (isExtended())
                callTree = new ExtendedCallTreeNode();
            else
                callTree = new CallTreeData();
            callTree.readFrom(in, context);
        }
    }

    /**
     * Hook consulted during read; returning false here means the plain tree type is built.
     */
    protected boolean isExtended()
    {
        return false;
    }

    @Override
    public boolean isStreamed()
    {
        return false;
    }

    @Override
    public boolean isSelfContained()
    {
        return false;
    }
}
