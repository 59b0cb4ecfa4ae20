/*
 * Extends the heap reply with a second set of GC heap values, read after the live values. Both
 * sets are exposed to the platform API wrapped in HeapValueSet.
 */
package com.zendeno.core.comm.payload;

import com.zendeno.api.platform.data.RecordedHeapUsage;
import com.zendeno.api.platform.structures.HeapValue;
import com.zendeno.core.comm.api.HeapValueSet;
import com.zendeno.core.comm.PacketReader;
import com.zendeno.core.data.HeapValueData;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class GcHeapUsageReply extends HeapReply implements RecordedHeapUsage {

    /**
     * Filled only by readFrom. As a HashSet it holds equal values once.
     */
    private Set<HeapValueData> gcValues = new HashSet<HeapValueData>();

    public Set<HeapValue> getHeapValuesGC() {
        return new HeapValueSet(getGcValues());
    }

    public Set<HeapValue> getHeapValuesLive() {
        return new HeapValueSet(getLiveValues());
    }


    public Set<HeapValueData> getGcValues() {
        return gcValues;
    }

    @Override
    public void readFrom(PacketReader packetReader) throws IOException {
        super.readFrom(packetReader);
        // The GC values follow everything the superclass reads, so their order in the packet is
        // fixed after the live values.
        readHeapValues(packetReader, gcValues);
    }
}
