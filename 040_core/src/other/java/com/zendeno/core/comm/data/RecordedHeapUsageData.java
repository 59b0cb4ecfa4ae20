/*
 * An instance-count response that reads a second set of heap value records after the base fields.
 * GC values come from that set and live values from the base class's instance counts, each wrapped
 * in a new HeapValueSet on every call.
 */
package com.zendeno.core.comm.data;

import com.zendeno.api.platform.data.RecordedHeapUsage;
import com.zendeno.api.platform.structures.HeapValue;
import com.zendeno.core.comm.connection.HeapValueSet;
import com.zendeno.core.heap.HeapValueRecord;
import com.zendeno.agent.util.CommandReader;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class RecordedHeapUsageData extends InstanceCountResponse implements RecordedHeapUsage {
    private Set<HeapValueRecord> heapValues;

    public RecordedHeapUsageData() {
        heapValues = new HashSet<HeapValueRecord>();
    }

    public Set<HeapValueRecord> getHeapValueSet() {
        return heapValues;
    }

    public void read(CommandReader reader) throws IOException {
        super.read(reader);
        // Fills heapValues only after super.read has consumed the base fields and counts; being a
        // HashSet, records that are equal collapse into one.
        readInstanceCounts(reader, heapValues);
    }

    public Set<HeapValue> getHeapValuesGC() {
        return new HeapValueSet(getHeapValueSet());
    }

    public Set<HeapValue> getHeapValuesLive() {
        return new HeapValueSet(getInstanceCounts());
    }
}
