/*
 * Reads a timed call tree and the fields that follow it: a node id, an optional path of frame
 * locations, a partial flag, the VM start time and a time scale. After reading, payload nodes are
 * scaled unless time scaling is turned off globally, and the path is checked against the tree and
 * discarded when any step is missing. shiftVmStartTime subtracts an offset from the VM start time
 * of every payload in the tree.
 */
package com.zendeno.core.data;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.probe.payload.DeferrablePayloadInfo;
import com.zendeno.core.analysis.BaseConnection;
import com.zendeno.core.heap2.CallTreeNode2;
import com.zendeno.core.heap2.FrameLocation;
import com.zendeno.core.heap2.PayloadTreeNode;
import com.zendeno.core.util.TreeVisitor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TimedCallTreeMessage extends ProfiledNodeData {

    private long vmStartTime;
    private boolean partial;
    private int nodeId;
    private List<FrameLocation> entries;

    public TimedCallTreeMessage(BaseConnection connection)
    {
        super(connection);
    }

    public TimedCallTreeMessage(BaseConnection connection, CallTreeNode2 profilingTree)
    {
        super(connection, profilingTree);
    }

    public PayloadTreeNode getCallTree()
    {
        return (PayloadTreeNode) getNode();
    }

    public long getVmStartTime()
    {
        return vmStartTime;
    }

    public boolean isPartial2()
    {
        return partial;
    }

    @Override
    public void read(DataReader in, int version) throws IOException
    {
        super.read(in, version);
        nodeId = in.readInt();
        // After the parent's data the order is node id, path, partial flag, VM start time, scale.
        entries = readEntries(in, version);
        partial = in.readBoolean();
        vmStartTime = in.readLong();
        // Scale factor for payload times; when scaling is disabled or there is no tree it is read
        // and not used.
        int scale = in.readInt();
        if (!BaseConnection.timeScalingDisabled && getCallTree() != null) {
            getCallTree().visit(new TreeVisitor() {
                public boolean scaleNode(CallTreeNode2 node)
                {
                    // Nodes of other types are left unscaled, and the walk goes on since true is
                    // returned.
                    if (node instanceof PayloadTreeNode) {
                        PayloadTreeNode payloadTreeNode = (PayloadTreeNode) node;
                        payloadTreeNode.scaleTimes(scale);
                    }
                    return true;
                }

                @Override
                public boolean preVisit(Object o)
                {
                    return scaleNode((CallTreeNode2) o);
                }
            });
        }
        // Drop the entries if their path does not exist in the received tree
        if (entries != null) {
            CallTreeNode2 node = getCallTree();
            // Walks down from the root, one child per path step matched by key and line; a missing
            // child leaves node null and ends the loop, for example a three-step path whose second
            // step has no match stops after two steps and clears entries.
            for (int i = 0; i < entries.size() && node != null; i++) {
                FrameLocation frameLocation = entries.get(i);
                node = node.findChildByKeyLine(frameLocation);
            }
            if (node == null) {
                entries = null;
            }
        }
    }

    public List<FrameLocation> getEntries()
    {
        return entries;
    }

    public void shiftVmStartTime(final long offset)
    {
        getCallTree().visit(new TreeVisitor() {
            public boolean shiftNode(CallTreeNode2 node)
            {
                // Every node is cast to PayloadTreeNode here, whereas the scaling walk in read
                // checks the type first.
                PayloadTreeNode payloadTreeNode = (PayloadTreeNode) node;
                for (DeferrablePayloadInfo info : payloadTreeNode.getPayloadList()) {
                    info.substractVmStartTime(offset);
                }
                return true;
            }

            @Override
            public boolean preVisit(Object o)
            {
                return shiftNode((CallTreeNode2) o);
            }
        });
    }

    public static List<FrameLocation> readEntries(DataReader in, int version) throws IOException
    {
        List<FrameLocation> entries = null;
        int nEntries = in.readInt();
        // A count of zero or less gives null rather than an empty list, so callers must handle
        // null.
        if (nEntries > 0) {
            entries = new ArrayList<FrameLocation>(nEntries);
            for (int i = 0; i < nEntries; ++i) {
                FrameLocation location = new FrameLocation();
                location.read(in, version);
                entries.add(location);
            }
        }
        return entries;
    }

    @Override
    public boolean isSynchronous()
    {
        return true;
    }

    public int getNodeId()
    {
        return nodeId;
    }
}
