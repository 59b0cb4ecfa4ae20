/*
 * Additional telemetry kinds, each with a numeric id that fromId searches for and a label returned
 * by toString.
 */
package com.zendeno.core.model;

/**
 * An enumeration of possible additional telemetry types.
 */
public enum TelemetryType {
    /**
     * Ids are not contiguous (3 and 6 are unused), so fromId scans values instead of indexing by
     * id.
     */
    MEMORY_HEAP_USED(1, "Heap Memory Used"),
    MEMORY_HEAP_COMMITED(2, "Heap Memory Commited"),
    MEMORY_NON_HEAP_USED(4, "Non-Heap Memory Used"),
    MEMORY_NON_HEAP_COMMITED(5, "Non-Heap Memory Commited"),
    CPU_USAGE(7, "CPU usage"),
    GC_ACTIVITY(8, "GC activity");

    /**
     * The telemetry type id.
     */
    private int id;

    private String label;

    public static TelemetryType fromId(int id) {
        for (TelemetryType telemetryType : values()) {
            if (telemetryType.getId() == id) {
                return telemetryType;
            }
        }
        // An unknown id, such as 3, ends in an AssertionError, which is an Error rather than an
        // Exception.
        throw new AssertionError("no additional telemetry type with id " + id + " found");
    }

    private TelemetryType(int id, String label) {
        this.id = id;
        this.label = label;
    }

    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        return label;
    }
}
