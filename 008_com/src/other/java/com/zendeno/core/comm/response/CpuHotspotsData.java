/*
 * Adds CPU hotspot views on top of the call tree that ProfilingResponse reads. getHotspots
 * flattens the tree's iterator into a list, and a total time value is read from the stream right
 * after the parent's data.
 */
package com.zendeno.core.comm.response;

import com.zendeno.agent.util.ProfilerDataInput;
import com.zendeno.api.platform.data.CpuHotspots;
import com.zendeno.api.platform.structures.ProfilingValue;
import com.zendeno.core.comm.internal.AgentCommunicationThread;
import com.zendeno.core.model.CallTreeData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CpuHotspotsData extends ProfilingResponse implements CpuHotspots
{
    private long totalTime;

    public CpuHotspotsData(AgentCommunicationThread communicationThread)
    {
        super(communicationThread);
    }

    public CallTreeData getCallTree() {
        return getCallTreeData();
    }

    @Override
    public List<ProfilingValue> getHotspots() {
        // A fresh list is built on each call, holding every node the call tree iterator yields, in
        // iteration order.
        final List<ProfilingValue> result = new ArrayList<>();
        getCallTree().iterator();
        for (Iterator<CallTreeData> it = getCallTree().iterator(); it.hasNext();) {
            result.add(it.next());
        }
        return result;
    }

    @Override
    public long getTotalTime() {
        return totalTime;
    }

    @Override
    public void read(ProfilerDataInput in) throws IOException {
        super.read(in);
        // Must come after super.read, since this long follows the parent's fields in the stream.
        this.totalTime = in.readLong();
    }

    @Override
    protected boolean isLegacyFormat() {
        return false;
    }
}
