/*
 * Scoped command that requests a call tree, appending a limit and a depth to the scoped fields
 * when written.
 */
package com.zendeno.core.comm.message;

import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.data.CallNode;

import java.io.IOException;
import java.util.List;
import java.util.Set;

public class TreeCommand extends ScopedCommand
{
    private int limit, depth;

    public TreeCommand(boolean inclusive, ProfileScope scope, Set<Long> filterIds,
            CallNode callNode, List<CallNode.NodeInfo> nodeInfos,
            ThreadState threadState, boolean sync)
    {
        // The sync form always sets depth to 0, and sets limit to 10000 when sync is true,
        // otherwise 0.
        this(inclusive, scope, filterIds, callNode, nodeInfos, threadState, 0,
                sync ? 10000 : 0);
    }

    public TreeCommand(boolean inclusive, ProfileScope scope, Set<Long> filterIds,
            CallNode callNode, List<CallNode.NodeInfo> nodeInfos,
            ThreadState threadState, int depth, int limit)
    {
        super(inclusive, scope, filterIds, callNode, nodeInfos, threadState);
        this.limit = limit;
        this.depth = depth;
    }

    @Override
    public void write(DataWriter out) throws IOException
    {
        super.write(out);

        // Limit is written before depth, the reverse of the constructor's parameter order, so the
        // receiver reads limit first.
        out.writeInt(limit);
        out.writeInt(depth);
    }
}
