package com.zendeno.api.platform.data;

import com.zendeno.api.platform.structures.HeapValue;

import java.util.Set;

/**
 * Memory usage recorded by the agent: the values of the live objects and of the objects that
 * were garbage collected.
 */
public interface RecordedHeapUsage {
    /**
     * Returns one heap value per class for the garbage collected objects.
     */
    Set<HeapValue> getHeapValuesGC();

    /**
     * Returns one heap value per class for the live objects.
     */
    Set<HeapValue> getHeapValuesLive();
}
