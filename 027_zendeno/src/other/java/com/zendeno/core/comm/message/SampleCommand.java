/*
 * Profile command carrying a sampling interval and a maximum depth, both written after the base
 * profile command fields.
 */
package com.zendeno.core.comm.message;

import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.data.CallNode;

import java.io.IOException;
import java.util.List;

public class SampleCommand extends ProfileCommand
{
    private int interval, maxDepth;

    public SampleCommand(boolean inclusive, ProfileScope scope, ObjectScope selection,
            CallNode callNode, List<CallNode.NodeInfo> nodeInfos,
            boolean continuation, ClassFilter classFilter,
            boolean sync)
    {
        // With sync true the interval becomes 10000 and maxDepth 0; with sync false both are 0.
        this(inclusive, scope, selection, callNode, nodeInfos, continuation,
                classFilter, 0, sync ? 10000 : 0);
    }

    public SampleCommand(boolean inclusive, ProfileScope scope, ObjectScope selection,
            CallNode callNode, List<CallNode.NodeInfo> nodeInfos,
            boolean continuation, ClassFilter classFilter,
            int maxDepth, int interval)
    {
        super(inclusive, scope, selection, callNode, nodeInfos, continuation,
                classFilter);
        this.interval = interval;
        this.maxDepth = maxDepth;
    }

    @Override
    public void write(DataWriter out) throws IOException
    {
        super.write(out);

        // Interval precedes maxDepth on the wire, although the full constructor takes maxDepth
        // first; swapping these writes would shift both values for the reader.
        out.writeInt(interval);
        out.writeInt(maxDepth);
    }
}
