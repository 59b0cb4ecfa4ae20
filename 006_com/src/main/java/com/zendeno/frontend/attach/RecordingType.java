/*
 * Maps each recording kind to a display name, an agent command name and the arguments that command
 * takes; getNames and fromIndex look values up through an EnumLookup built from values().
 */
package com.zendeno.frontend.attach;

import com.welneria.framework.listener.EnumLookup;

/**
 * Kinds of data recording with their display names and the names used for start and stop commands.
 */
public enum RecordingType {
    CPU("CPU data", "CPURecording"),
    ALLOCATIONS("Allocations", "AllocRecording"),
    THREADS("Thread data", "ThreadProfiling"),
    MONITORS("Monitor events", "MonitorRecording"),
    VM_TELEMETRY("VM telemetry data", "VMTelemetryRecording"),
    METHOD_STATISTICS("Method statistics", "MethodStatsRecording");

    private static EnumLookup<RecordingType> choices = new EnumLookup<>(values());

    public static String[] getNames() {
        return choices.getNames();
    }

    public static RecordingType fromIndex(int index) {
        return (RecordingType) choices.get(index);
    }

    private String displayName;
    private String recordingName;

    RecordingType(String displayName, String recordingName) {
        this.displayName = displayName;
        this.recordingName = recordingName;
    }

    @Override
    public String toString() {
        return displayName;
    }

    /**
     * Adds the prefix to the recording name: CPU with true gives "startCPURecording", and with
     * false gives "stopCPURecording".
     */
    public String commandFor(boolean start) {
        return (start ? "start" : "stop") + recordingName;
    }

    public TypedArguments agentArguments(boolean start) {
        switch (this) {
        // CPU falls through to ALLOCATIONS, so starting either passes one boolean true typed
        // "boolean"; stopping them, or any other type, uses EMPTY.
        case CPU: // fall through
        case ALLOCATIONS:
            if (start) {
                return new TypedArguments(true, boolean.class);
            }
        }

        return TypedArguments.EMPTY;
    }
}
