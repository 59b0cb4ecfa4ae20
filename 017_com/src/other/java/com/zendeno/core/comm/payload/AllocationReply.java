/*
 * Reads a detail response plus a trailing long total size. It exposes the children of the detail
 * tree as allocation hotspots for the platform API.
 */
package com.zendeno.core.comm.payload;

import com.zendeno.api.platform.data.AllocationHotspots;
import com.zendeno.api.platform.structures.ProfilingValue;
import com.zendeno.core.data.TimeRange;
import com.zendeno.core.comm.PacketReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AllocationReply extends AbstractDetailResponse implements AllocationHotspots {

    private long totalSize;

    @Override
    public boolean isComposite() {
        return true;
    }

    @Override
    public boolean isCacheable() {
        return true;
    }

    public long getTotalSize() {
        return totalSize;
    }

    @Override
    public void readFrom(PacketReader packetReader) throws IOException {
        super.readFrom(packetReader);
        // The total size is read after the superclass fields, so it must be the last value in this
        // payload.
        totalSize = packetReader.readLong();
    }

    /**
     * Builds a new list on each call, copying the detail node's children in iteration order.
     * Adding to or removing from the returned list does not change the tree.
     */
    public List<ProfilingValue> getAllocationHotspots() {
        List<ProfilingValue> list = new ArrayList<ProfilingValue>();
        getDetail().children();
        Iterator<TimeRange> iterator = getDetail().children();
        while (iterator.hasNext()) {
            list.add(iterator.next());
        }
        return list;
    }
}
