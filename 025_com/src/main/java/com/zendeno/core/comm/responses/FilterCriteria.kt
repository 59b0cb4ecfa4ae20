package com.zendeno.core.comm.responses

/**
 * What a session can be asked for.
 */
class FilterCriteria {
    /**
     * Which kinds of data the snapshot holds; probeData tells for each probe name whether the probe
     * recorded anything.
     */
    class AvailabilityDto(
        val isCpuData: Boolean,
        val isAllocationData: Boolean,
        val isHeapUsageData: Boolean,
        val isMonitorData: Boolean,
        val isThreadDumps: Boolean,
        val probeData: Map<String, Boolean>
    )
}
