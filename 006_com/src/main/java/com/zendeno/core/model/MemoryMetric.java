package com.zendeno.core.model;

import com.zendeno.agent.AgentConstants;

/**
 * What the values of one additional telemetry series measure, as the agent sends it: the memory
 * pools, the CPU and system load and the GC activity. The ids are the agent's telemetry type codes.
 */
public enum MemoryMetric {
    MEMORY_HEAP_USED(AgentConstants.TELEMETRY_TYPE_MEMORY_HEAP_USED),
    MEMORY_HEAP_COMMITTED(AgentConstants.TELEMETRY_TYPE_MEMORY_HEAP_COMMITTED),
    MEMORY_NON_HEAP_USED(AgentConstants.TELEMETRY_TYPE_MEMORY_NON_HEAP_USED),
    MEMORY_NON_HEAP_COMMITTED(AgentConstants.TELEMETRY_TYPE_MEMORY_NON_HEAP_COMMITTED),
    CPU_USAGE(AgentConstants.TELEMETRY_TYPE_CPU_USAGE),
    GC_ACTIVITY(AgentConstants.TELEMETRY_TYPE_GC_ACTIVITY),
    /**
     * The agent's telemetry type code of the system load is 13.
     */
    SYSTEM_LOAD(13);

    private final int id;

    MemoryMetric(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * The series kind of an agent code; null for a code that names none.
     */
    public static MemoryMetric fromId(int id) {
        for (MemoryMetric metric : values()) {
            if (metric.id == id) {
                return metric;
            }
        }
        return null;
    }
}
