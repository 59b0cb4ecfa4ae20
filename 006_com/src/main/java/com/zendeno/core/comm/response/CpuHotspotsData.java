/*
 * CPU hotspot response. The base HotspotResponse reads the hotspot tree, then this class reads one
 * extra long for the total time. getHotspots flattens the root's direct children into a list.
 */
package com.zendeno.core.comm.response;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.api.platform.data.CpuHotspots;
import com.zendeno.core.comm.internal.AbstractConnection;
import com.zendeno.core.model.CallNode2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CpuHotspotsData extends HotspotResponse implements CpuHotspots {
    private long totalTime;

    public CpuHotspotsData(AbstractConnection connection) {
        super(connection);
    }

    protected boolean usePayloadTree() {
        return false;
    }

    public CallNode2 getRootNode() {
        return getHotspot();
    }

    public List getHotspots() {
        // A new list is built on each call, so callers may change it without touching the tree.
        // Only the root's direct children are included, not deeper nodes.
        List entries = new ArrayList();
        getRootNode().childIterator();
        for(Iterator iterator = getRootNode().childIterator(); iterator.hasNext(); ) {
            CallNode2 entry = (CallNode2)iterator.next();
            entries.add(entry);
        }

        return entries;
    }

    public long getTotalTime() {
        return totalTime;
    }

    public void read(DataReader dataReader, int i)
            throws IOException
    {
        super.read(dataReader, i);
        // This value is read after the base fields, so it must stay last to match the stream
        // order.
        totalTime = dataReader.readLong();
    }


}
