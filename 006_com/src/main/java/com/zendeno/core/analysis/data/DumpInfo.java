package com.zendeno.core.analysis.data;

import com.zendeno.core.model.heap.HeapDumpStatistics;
import com.zendeno.core.snapshot.ProfilingData;

/**
 * A set of a heap dump's objects: its id, by which later requests name it, and its totals.
 */
public class DumpInfo extends ProfilingData implements HeapDumpStatistics {
    private final int datasetId;
    private final long totalSizeBytes;
    private final long objectCount;
    private final long classesWithInstances;

    public DumpInfo(int datasetId, long totalSizeBytes, long objectCount, long classesWithInstances) {
        this.datasetId = datasetId;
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

    public int getDatasetId() {
        return datasetId;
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
