/*
 * Lists the recording kinds the operator menu offers, each with a display label and the stem of
 * its MBean start and stop operation names. It also builds the argument lists those operations
 * take. Index lookups go through an OptionList built from all the constants.
 */
package com.zendeno.attach.jmx;

import com.welneria.framework.util.OptionList;

public enum RecordingType {
    CPU("CPU data", "CPURecording"),
    ALLOCATIONS("Allocations", "AllocRecording"),
    THREADS("Thread data", "ThreadProfiling"),
    MONITORS("Monitor events", "MonitorRecording"),
    VM_TELEMETRY("VM telemetry data", "VMTelemetryRecording"),
    COMPLEXITY_ANALYSIS("Complexity analysis", "ComplexityRecording"),
    PROBES("Probes", "ProbeRecording");

    /**
     * Filled in the static block, which runs after all constants exist, so values() is complete by
     * then.
     */
    private static OptionList<RecordingType> byIndex;

    public static String[] displayNames() {
        return byIndex.getDisplayNames();
    }

    public static RecordingType fromIndex(int index) {
        return byIndex.get(index);
    }

    RecordingType(String displayName, String recordingName) {
        this.displayName = displayName;
        this.recordingName = recordingName;
    }

    private String displayName;
    private String recordingName;

    @Override
    public String toString() {
        return displayName;
    }

    /**
     * For example, CPU gives startCPURecording or stopCPURecording.
     */
    public String getCommandName(boolean start) {
        return (start ? "start" : "stop") + recordingName;
    }

    /**
     * PROBES gets placeholder values that the caller overwrites for each probe. CPU and
     * ALLOCATIONS pass true only when starting, and every other case, including stopping those
     * two, takes no arguments.
     */
    public OperationArguments createArguments(boolean record) {
        switch (this) {
            case PROBES:
                if (record) {
                    return new OperationArguments(new Object[]{"", true, true}, new Class[]{String.class, boolean.class, boolean.class});
                } else {
                    return new OperationArguments("", String.class);
                }
            case CPU:
            case ALLOCATIONS:
                if (record) return new OperationArguments(true, boolean.class);
                break;
        }
        return OperationArguments.EMPTY;
    }

    static {
        byIndex = new OptionList<>(values());
    }
}
