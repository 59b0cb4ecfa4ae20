package com.zendeno.api.platform.data;

import com.zendeno.api.platform.structures.ProfilingValue;

import java.util.List;

/**
 * CPU hotspots of the platform API: one profiling value per hotspot, with the total time they
 * share.
 */
public interface CpuHotspots {
    /**
     * Returns the hotspots as a new list on each call.
     */
    List<ProfilingValue> getHotspots();

    /**
     * Returns the total time of all recorded CPU data.
     */
    long getTotalTime();
}
