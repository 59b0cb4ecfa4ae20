/*
 * Enumerates telemetry series, each with a numeric wire id and a display label returned by
 * toString. fromId scans all constants linearly and throws AssertionError for an id with no
 * constant, such as 3 or 6.
 */
package com.zendeno.core.data;

public enum TelemetryType {
    MEMORY_HEAP_USED(1, "Heap Memory Used"),
    MEMORY_HEAP_COMMITED(2, "Heap Memory Commited"),
    MEMORY_NON_HEAP_USED(4, "Non-Heap Memory Used"),
    MEMORY_NON_HEAP_COMMITED(5, "Non-Heap Memory Commited"),
    CPU_USAGE(7, "CPU usage"),
    GC_ACTIVITY(8, "GC activity");

    public static TelemetryType fromId(int id) {
        for (TelemetryType type : values()) {
            if (type.getId() == id) {
                return type;
            }
        }
        throw new AssertionError("no additional telemetry type with id " + id + " found");
    }

    private int id;

    private String label;

    private TelemetryType(int id, String label) {
        this.id = id;
        this.label = label;
    }

    public int getId() {
        return id;
    }

    public String toString() {
        return label;
    }
}
