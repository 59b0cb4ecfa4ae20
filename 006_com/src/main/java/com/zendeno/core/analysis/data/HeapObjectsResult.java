package com.zendeno.core.analysis.data;

import com.zendeno.core.heap.HeapObject;
import com.zendeno.core.snapshot.ProfilingData;

import java.util.List;

/**
 * The objects a biggest objects request found.
 */
public class HeapObjectsResult extends ProfilingData {
    private final List<HeapObject> heapObjects;

    public HeapObjectsResult(List<HeapObject> heapObjects) {
        this.heapObjects = heapObjects;
    }

    @Override
    public boolean isRequest() {
        return false;
    }

    @Override
    public boolean expectsResponse() {
        return false;
    }

    public List<HeapObject> getHeapObjects() {
        return heapObjects;
    }
}
