package com.zendeno.api.platform.data;

import com.zendeno.api.platform.structures.ProfilingValue;

import java.util.List;

/**
 * Allocation hotspots of the platform API: one profiling value per allocating method.
 */
public interface AllocationHotspots {
    List<ProfilingValue> getAllocationHotspots();

    long getTotalSize();
}
