/*
 * CPU hotspot response over an agent connection, where the hotspots are the direct children of the
 * root node kept by ProfilingBase. readFrom reads a total time after the base fields.
 */
package com.zendeno.core.comm.data;

import com.zendeno.api.platform.data.CpuHotspots;
import com.zendeno.api.platform.structures.ProfilingValue;
import com.zendeno.core.comm.internal.AgentCommThread;
import com.zendeno.agent.util.CommandReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CpuHotspotsData extends ProfilingBase implements CpuHotspots {
    private long totalTime;

    public CpuHotspotsData(AgentCommThread internalConnection) {
        super(internalConnection);
    }

    public com.zendeno.core.heap.ReferenceList getHotspotRoot() {
        return getRootNode();
    }

    public List<ProfilingValue> getHotspots() {
        List<ProfilingValue> result = new ArrayList<>();
        getHotspotRoot().childIterator();
        // Only the root's immediate children are collected, in iterator order; deeper nodes are
        // not flattened into the list.
        for (Iterator<com.zendeno.core.heap.ReferenceList> it = getHotspotRoot().childIterator(); it.hasNext();) {
            com.zendeno.core.heap.ReferenceList callTreeNode2 = it.next();
            result.add(callTreeNode2);
        }
        return result;
    }

    protected boolean isTimeBased() {
        return false;
    }

    public long getTotalTime() {
        return totalTime;
    }

    public void readFrom(CommandReader reader) throws IOException {
        super.readFrom(reader);
        // The total time sits after everything super.readFrom consumes, so the base fields must be
        // read first.
        totalTime = reader.readLong();
    }
}
