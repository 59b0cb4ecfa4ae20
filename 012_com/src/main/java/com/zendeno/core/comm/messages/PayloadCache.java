/*
 * Reads a frame message and collects its GC entries into gcObjects, then exposes that set and the
 * parent's unique frames as HeapValue sets.
 */
package com.zendeno.core.comm.messages;

import com.zendeno.api.platform.data.RecordedHeapUsage;
import com.zendeno.api.platform.structures.HeapValue;
import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.platform.HeapValueSet;
import com.zendeno.core.data.ClassHeapStats;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class PayloadCache extends AbstractFrameMessage implements RecordedHeapUsage {

    private Set<ClassHeapStats> gcObjects = new HashSet<ClassHeapStats>();

    public PayloadCache() {
    }

    public Set<ClassHeapStats> getGcObjects() {
        return gcObjects;
    }

    public void readFrom(DataReader r) throws IOException {
        super.readFrom(r);
        // gcObjects is not cleared before reading, so a second readFrom adds to the entries
        // already held.
        readFrames(r, gcObjects);
    }

    /**
     * Each call wraps the current set in a new HeapValueSet.
     */
    public Set<HeapValue> getHeapValuesGC() {
        return new HeapValueSet(getGcObjects());
    }

    public Set<HeapValue> getHeapValuesLive() {
        return new HeapValueSet(getUniqueFrames());
    }
}
