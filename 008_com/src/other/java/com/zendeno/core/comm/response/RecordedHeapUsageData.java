/*
 * Reads recorded heap usage from a profiler input stream: the base class reads its fields first,
 * then per-class heap stats fill heapRefs. Both that set and the inherited live references are
 * exposed as HeapValue sets.
 */
package com.zendeno.core.comm.response;

import com.zendeno.agent.util.ProfilerDataInput;
import com.zendeno.api.platform.data.RecordedHeapUsage;
import com.zendeno.api.platform.structures.HeapValue;
import com.zendeno.core.comm.values.HeapValueSet;
import com.zendeno.core.data.ClassHeapStats;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class RecordedHeapUsageData extends HeapUsageBase implements RecordedHeapUsage
{
    public Set<ClassHeapStats> getHeapRefs()
    {
        return heapRefs;
    }

    @Override
    public void read(ProfilerDataInput in) throws IOException
    {
        super.read(in);
        // This must follow super.read, because the stream is consumed in order.
        readHeapRefs(in, heapRefs);
    }

    private Set<ClassHeapStats> heapRefs = new HashSet();

    @Override
    public Set<HeapValue> getHeapValuesGC()
    {
        // Each call builds a new HeapValueSet over the current heapRefs.
        return new HeapValueSet(getHeapRefs());
    }

    @Override
    public Set<HeapValue> getHeapValuesLive()
    {
        return new HeapValueSet(getLiveHeapRefs());
    }
}
