/*
 * Tree response that holds CPU hotspots: each direct child of the root call tree is one hotspot.
 * readFrom reads the tree through the superclass, then the sample count and the total time. The
 * total time read there overwrites any total given to the constructor.
 */
package com.zendeno.core.data;

import com.zendeno.agent.protocol.ProtocolInputStream;
import com.zendeno.api.platform.data.CpuHotspots;
import com.zendeno.api.platform.structures.ProfilingValue;
import com.zendeno.core.comm.connection.AgentConnection;
import com.zendeno.core.model.CallTree;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CpuHotspotData extends TreeResponse implements CpuHotspots {
    private int sampleCount;
    private long totalTime;

    public CpuHotspotData(AgentConnection agentConnection, CallTree rootNode, long totalTime) {
        super(agentConnection, rootNode);
        this.totalTime = totalTime;
    }

    /**
     * Used when the tree, the sample count and the total time will all come from readFrom.
     */
    public CpuHotspotData(AgentConnection agentConnection) {
        super(agentConnection);
    }

    public CallTree getRootNode() {
        return getTree();
    }

    @Override
    public List<ProfilingValue> getHotspots() {
        // Copies the root's direct children into a new list in iteration order. Deeper nodes are
        // not included. The list is empty when the root has no children.
        List<ProfilingValue> result = new ArrayList<ProfilingValue>();
        Iterator iterator = getRootNode().childIterator();
        while (iterator.hasNext()) {
            CallTree node = (CallTree) iterator.next();
            result.add(node);
        }
        return result;
    }

    @Override
    public long getTotalTime() {
        return totalTime;
    }

    @Override
    public void readFrom(ProtocolInputStream iStream, int protocolVersion) throws IOException {
        super.readFrom(iStream, protocolVersion);
        // The sample count and total time follow the tree on the stream, in that order.
        sampleCount = iStream.readInt();
        totalTime = iStream.readLong();
    }

    public int getSampleCount() {
        return sampleCount;
    }
}
