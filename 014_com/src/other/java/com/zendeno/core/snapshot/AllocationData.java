/*
 * Allocation hot spots read as a timed response followed by a long total size and an int count.
 * The hot spots are the children of the node returned by getStartTime, in iterator order.
 */
package com.zendeno.core.snapshot;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.agent.io.AgentDataInput;
import com.zendeno.api.platform.data.AllocationHotspots;
import com.zendeno.api.platform.structures.ProfilingValue;
import com.zendeno.core.calltree.CallTreeNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Allocation hot spots together with their total size and count.
 */
public class AllocationData extends TimedResponse implements AllocationHotspots, CountProvider {

    private long totalSize;
    private int count;

    @Override
    public long getTotalSize() {
        return totalSize;
    }

    @Override
    public void read(AgentEvent in, int modelVersion) throws IOException {
        super.read(in, modelVersion);
        totalSize = in.readLong();
        count = in.readInt();
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public boolean expectsResponse() {
        return true;
    }

    @Override
    public boolean isRequest() {
        return true;
    }

    @Override
    public List<ProfilingValue> getAllocationHotspots() {
        List<ProfilingValue> result = new ArrayList<ProfilingValue>();
        // A new list is built on each call, so adding to or removing from it leaves the tree
        // unchanged.
        Iterator<CallTreeNode> i = getStartTime().childIterator();
        while (i.hasNext()) {
            result.add(i.next());
        }
        return result;
    }
}
