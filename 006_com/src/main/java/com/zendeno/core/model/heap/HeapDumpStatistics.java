package com.zendeno.core.model.heap;

/**
 * The totals of a heap dump or of a set of its objects.
 */
public interface HeapDumpStatistics {
    long getTotalSizeBytes();

    long getObjectCount();

    long getClassesWithInstances();
}
