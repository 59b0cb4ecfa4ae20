/*
 * Hotspot view over a call tree read by VariantPayload. The parent's detail node serves as the
 * root, its direct children are the hotspots, and one long total time follows the parent's data in
 * the stream.
 */
package com.zendeno.core.comm.messages;

import com.zendeno.api.platform.data.CpuHotspots;
import com.zendeno.api.platform.structures.ProfilingValue;
import com.zendeno.core.comm.DataReader;
import com.zendeno.core.model.CallTreeNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ObjectCommand extends VariantPayload implements CpuHotspots {

    private long totalTime;

    public ObjectCommand() {
    }

    public CallTreeNode getRootHotspot() {
        return getDetail();
    }

    public List<ProfilingValue> getHotspots() {
        // Builds a fresh list on each call, holding only the root's direct children, each cast to
        // CallTreeNode.
        List<ProfilingValue> result = new ArrayList<ProfilingValue>();
        getRootHotspot().childIterator();
        Iterator it = getRootHotspot().childIterator();
        while (it.hasNext()) {
            result.add((CallTreeNode) it.next());
        }
        return result;
    }

    public long getTotalTime() {
        return totalTime;
    }

    public void readFrom(DataReader r) throws IOException {
        super.readFrom(r);
        totalTime = r.readLong();
    }

    /**
     * Answers the parent's isExtended hook with false.
     */
    protected boolean isExtended() {
        return false;
    }
}
