package com.zendeno.core.analysis.results;

import com.zendeno.core.model.heap.HeapDumpStatistics;
import com.zendeno.core.snapshot.ProfilingData;

/**
 * The totals of a loaded heap dump: its size, its objects and the classes that have instances.
 */
public class HeapDumpResult extends ProfilingData implements HeapDumpStatistics {
    private final long totalSizeBytes;
    private final long objectCount;
    private final long classesWithInstances;

    public HeapDumpResult(long totalSizeBytes, long objectCount, long classesWithInstances) {
        this.totalSizeBytes = totalSizeBytes;
        this.objectCount = objectCount;
        this.classesWithInstances = classesWithInstances;
    }

    @Override
    public boolean isRequest() {
        return false;
    }

    @Override
    public boolean expectsResponse() {
        return false;
    }

    /**
     * A dump without objects has nothing to show.
     */
    public boolean isEmpty() {
        return objectCount == 0;
    }

    @Override
    public long getTotalSizeBytes() {
        return totalSizeBytes;
    }

    @Override
    public long getObjectCount() {
        return objectCount;
    }

    @Override
    public long getClassesWithInstances() {
        return classesWithInstances;
    }
}
