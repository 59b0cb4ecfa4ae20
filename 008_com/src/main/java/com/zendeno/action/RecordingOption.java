/*
 * Enumerates recording kinds, each with a display description, a short key and a recordable flag.
 * CPU and ALLOCATION are the two constants built with recordable set to true.
 */
package com.zendeno.action;

public enum RecordingOption {

    CPU("Cpu data", "cpu", true),
    ALLOCATION("Allocation data", "allocation", true),
    THREAD("Thread data", "thread", false),
    VM_TELEMETRY("VM telemetry data", "telemetry", false),
    METHOD_STATS("Method statistics", "methodStats", false);

    private String description;
    private String key;
    private boolean recordable;

    RecordingOption(String description, String key, boolean recordable) {
        this.description = description;
        this.key = key;
        this.recordable = recordable;

    }

    public String getKey() {
        return key;
    }

    public boolean isRecordable() {
        return recordable;
    }

    @Override
    public String toString() {
        // Returns the description, so string conversion gives the label rather than the constant
        // name.
        return description;
    }
}
