/*
 * Reads a non-variant tree response plus a trailing long total time. The top-level children of the
 * tree are exposed as CPU hotspots for the platform API.
 */
package com.zendeno.core.comm.payload;

import com.zendeno.api.platform.data.CpuHotspots;
import com.zendeno.api.platform.structures.ProfilingValue;
import com.zendeno.core.comm.PacketReader;
import com.zendeno.core.data.TimeRange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HotspotsReply extends AbstractTreeResponse implements CpuHotspots {

    private long totalTime;

    @Override
    protected boolean isVariant() {
        return false;
    }

    public TimeRange getTree2() {
        return getTree();
    }

    /**
     * Builds a new list on each call from the tree's children in iteration order, so adding to or
     * removing from the result does not change the tree.
     */
    public List<ProfilingValue> getHotspots() {
        List<ProfilingValue> list = new ArrayList<ProfilingValue>();
        getTree2().children();
        Iterator<TimeRange> iterator = getTree2().children();
        while (iterator.hasNext()) {
            list.add(iterator.next());
        }
        return list;
    }


    public long getTotalTime() {
        return totalTime;
    }



    @Override
    public void readFrom(PacketReader packetReader) throws IOException {
        super.readFrom(packetReader);
        // The total time is read after the superclass fields, so it is the last value in this
        // payload.
        totalTime = packetReader.readLong();
    }
}
