/*
 * Pairs a set of live class statistics, held by the parent, with a set of GC statistics and a
 * context. Each set is also exposed as a set of heap values.
 */
package com.zendeno.core.data;

import com.zendeno.api.platform.data.RecordedHeapUsage;
import com.zendeno.api.platform.structures.HeapValue;
import com.zendeno.core.comm.Context;
import com.zendeno.core.b.connection.HeapValueSet;
import com.zendeno.core.heap2.ClassStats;

import java.util.Set;

/**
 * Heap usage, live and with GC statistics.
 */
public class HeapUsageData extends ClassSetData implements RecordedHeapUsage {

    private final Set<ClassStats> gcValues;

    private Context context;


    public HeapUsageData(Set<ClassStats> classes, Set<ClassStats> gcValues, Context context) {
        super(classes);
        this.gcValues = gcValues;
        this.context = context;
    }


    public Context getContext() {
        return context;
    }


    /**
     * Retrieves the GC statistics for the classes.
     *
     * @return the GC values
     */
    public synchronized Set<ClassStats> getGcValues() {
        return gcValues;
    }


    @Override
    public Set<HeapValue> getHeapValuesGC() {
        // Each call wraps the stored set in a new HeapValueSet. The GC set is fetched through the
        // synchronized getter, and the live set through the parent's getter.
        return new HeapValueSet(getGcValues());
    }


    @Override
    public Set<HeapValue> getHeapValuesLive() {
        return new HeapValueSet(getClasses());
    }
}
