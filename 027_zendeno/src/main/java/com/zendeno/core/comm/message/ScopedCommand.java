package com.zendeno.core.comm.message;

import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.comm.Streamable;
import com.zendeno.core.data.CallNode;

import java.io.IOException;
import java.util.List;
import java.util.Set;

/**
 * Shared prefix of the thread-based tree commands; subclasses append their own fields after
 * super.write. Only sent, never read.
 */
public abstract class ScopedCommand implements Streamable
{
    private boolean inclusive;
    private ProfileScope scope;
    private Set<Long> filterIds;
    private CallNode callNode;
    private List<CallNode.NodeInfo> nodeInfos;
    private ThreadState threadState;

    public ScopedCommand(boolean inclusive, ProfileScope scope, Set<Long> filterIds,
            CallNode callNode, List<CallNode.NodeInfo> nodeInfos, ThreadState threadState)
    {
        this.inclusive = inclusive;
        this.scope = scope;
        this.filterIds = filterIds;
        this.callNode = callNode;
        this.nodeInfos = nodeInfos;
        this.threadState = threadState;
    }

    public void readFrom(DataReader in) throws IOException
    {
        throw new UnsupportedOperationException();
    }

    public void writeTo(DataWriter out) throws IOException
    {
        write(out);
    }

    /**
     * Wire order: inclusive flag, scope id, filter ids, call node, node infos, thread state id.
     */
    public void write(DataWriter out) throws IOException
    {
        out.writeBoolean(inclusive);
        out.writeInt(scope.getId());

        if (filterIds == null)
        {
            out.writeShort(0);
        }
        else
        {
            out.writeShort(filterIds.size());
            for (Long id : filterIds)
                out.writePointer(id);
        }

        writeNode(out, callNode, nodeInfos);

        out.writeInt(threadState.getId());
    }

    /**
     * A zero byte for no node, else a one byte and the node; then the node info count as a short
     * and the infos.
     */
    static void writeNode(DataWriter out, CallNode callNode, List<CallNode.NodeInfo> nodeInfos) throws IOException
    {
        if (callNode == null)
        {
            out.writeByte(0);
        }
        else
        {
            out.writeByte(1);
            callNode.writeTo(out);
        }

        if (nodeInfos == null)
        {
            out.writeShort(0);
        }
        else
        {
            out.writeShort(nodeInfos.size());
            for (CallNode.NodeInfo info : nodeInfos)
                info.writeTo(out);
        }
    }
}
