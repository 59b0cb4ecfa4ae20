/*
 * Defines the recording kinds, each pairing a display label with a recording class suffix.
 * commandFor builds an operation name from that suffix, and argumentFor supplies the matching
 * MBeanParams for starting or stopping it.
 */
package com.zendeno.frontend.attach;

import com.base.util.lang.EnumLookup;

/**
 * Recordings that can be started and stopped.
 */
public enum RecordingType {

    CPU("CPU data", "CPURecording"),
    ALLOCATIONS("Allocations", "AllocRecording"),
    THREADS("Thread data", "ThreadProfiling"),
    MONITORS("Monitor events", "MonitorRecording"),
    VM_TELEMETRY("VM telemetry data", "VMTelemetryRecording"),
    METHOD_STATISTICS("Method statistics", "MethodStatsRecording");

    private static EnumLookup<RecordingType> lookup = new EnumLookup<RecordingType>(values());

    public static String[] names() {
        return lookup.getNames();
    }

    public static RecordingType ofIndex(int index) {
        return lookup.byIndex(index);
    }

    private String label;
    private String recordingClass;

    private RecordingType(String label, String recordingClass) {
        this.label = label;
        this.recordingClass = recordingClass;
    }

    @Override
    public String toString() {
        return label;
    }

    /**
     * Prefixes the suffix with start or stop. For example, CPU with start=true gives
     * startCPURecording, and with start=false gives stopCPURecording.
     */
    public String commandFor(boolean start) {
        return (start ? "start" : "stop") + recordingClass;
    }

    public MBeanParams argumentFor(boolean start) {
        // Only starting CPU or ALLOCATIONS passes an argument, a single Boolean.TRUE typed as
        // primitive boolean. Stopping them breaks out of the switch, and every other type is not
        // matched, so both fall through to MBeanParams.NONE.
        switch (this) {
        case CPU:
        case ALLOCATIONS:
            if (start) {
                return new MBeanParams(Boolean.TRUE, Boolean.TYPE);
            } else {
                break;
            }
        }
        return MBeanParams.NONE;
    }
}
