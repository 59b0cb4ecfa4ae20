/*
 * Presents a root call-tree node as CPU hotspots, where each direct child of the root is one
 * hotspot. The total time comes from the constructor or from the stream, where it is read after
 * the parent's fields.
 */
package com.zendeno.core.data;

import com.zendeno.agent.io.DataReader;
import com.zendeno.api.platform.data.CpuHotspots;
import com.zendeno.api.platform.structures.ProfilingValue;
import com.zendeno.core.analysis.BaseConnection;
import com.zendeno.core.heap2.CallTreeNode2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CpuHotspotData extends ProfiledNodeData implements CpuHotspots {

    private long totalTime2;

    private int hotspotCount;


    public CpuHotspotData(BaseConnection connection) {
        super(connection);
    }


    public CpuHotspotData(BaseConnection connection, CallTreeNode2 rootNode, long totalTime) {
        super(connection, rootNode);
        totalTime2 = totalTime;
    }


    public CallTreeNode2 getRootNode() {
        return getNode();
    }


    @Override
    public List<ProfilingValue> getHotspots() {
        List<ProfilingValue> result = new ArrayList<ProfilingValue>();
        // Only direct children are listed, not deeper descendants, and each call builds a new
        // list.
        Iterator iterator = getRootNode().children();
        while (iterator.hasNext()) {
            result.add((CallTreeNode2) iterator.next());
        }
        return result;
    }


    @Override
    public long getTotalTime() {
        return totalTime2;
    }


    @Override
    public void read(DataReader dataReader, int serverVersion) throws IOException {
        // The parent fields come first in the stream, so they must be read before the hotspot
        // count and total time that follow them.
        super.read(dataReader, serverVersion);

        hotspotCount = dataReader.readInt();
        totalTime2 = dataReader.readLong();
    }


    public int getHotspotCount() {
        return hotspotCount;
    }
}
