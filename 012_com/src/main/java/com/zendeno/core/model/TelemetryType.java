/*
 * Enumerates telemetry kinds, each with a numeric wire id and a display label that toString
 * returns. findById scans the constants in order and throws an AssertionError for an id that
 * matches none, such as 3 or 6, which the listed ids skip.
 */
package com.zendeno.core.model;

/**
 * Types of additional telemetry messages.
 */
public enum TelemetryType {
    MEMORY_HEAP_USED(1, "Heap Memory Used"),
    MEMORY_HEAP_COMMITED(2, "Heap Memory Commited"),
    MEMORY_NON_HEAP_USED(4, "Non-Heap Memory Used"),
    MEMORY_NON_HEAP_COMMITED(5, "Non-Heap Memory Commited"),
    CPU_USAGE(7, "CPU usage"),
    GC_ACTIVITY(8, "GC activity");

    private int id;
    private String label;

    private TelemetryType(final int id, final String label) {
        this.id = id;
        this.label = label;
    }

    public static TelemetryType findById(final int typeId) {
        for (TelemetryType telemetryType : values()) {
            if (telemetryType.getId() == typeId) return telemetryType;
        }
        throw new AssertionError(new StringBuffer().append("no additional telemetry type with id ").append(typeId).append(" found").toString());
    }

    public int getId() {
        return id;
    }

    public String toString() {
        return label;
    }
}
