/*
 * Lists the kinds of recording that can be started or stopped on the controller bean, each with a
 * menu label and the type name from which operationName builds the bean operation. argumentsFor
 * gives the parameters each operation expects, which OperationConsole fills in where needed.
 */
package com.zendeno.attach.console;

import com.zendeno.attach.AttachMessages;
import com.welneria.framework.listener.EnumLookup;

public enum RecordingType {
    CPU(AttachMessages.getString("recording.operation.type.cpu"), "CPURecording"),
    ALLOCATIONS(AttachMessages.getString("recording.operation.type.allocations"), "AllocRecording"),
    THREADS(AttachMessages.getString("recording.operation.type.threads"), "ThreadProfiling"),
    MONITORS(AttachMessages.getString("recording.operation.type.monitors"), "MonitorRecording"),
    VM_TELEMETRY(AttachMessages.getString("recording.operation.type.vm.telemetry"), "VMTelemetryRecording"),
    COMPLEXITY_ANALYSIS(AttachMessages.getString("recording.operation.type.complexity.analysis"), "ComplexityRecording"),
    PROBES(AttachMessages.getString("recording.operation.type.probes"), "ProbeRecording");

    private static EnumLookup<RecordingType> lookup = new EnumLookup<>(values());

    public static String[] labels() {
        return lookup.getNames();
    }

    public static RecordingType forIndex(int index) {
        return lookup.get(index);
    }

    private String label;
    private String typeName;

    private RecordingType(String label, String typeName) {
        this.label = label;
        this.typeName = typeName;
    }

    public String toString() {
        return label;
    }

    /**
     * For example, CPU gives startCPURecording or stopCPURecording.
     */
    public String operationName(boolean start) {
        return (start ? "start" : "stop") + typeName;
    }

    public MBeanInvocation argumentsFor(boolean start) {
        switch (this) {
            case PROBES:
                if (start) {
                    // Slot 0 is the probe name and slot 1 the leak-tracking flag, both overwritten
                    // per probe by OperationConsole; slot 2 stays true.
                    return new MBeanInvocation(new Object[] { "", true, true }, new Class[] { String.class, boolean.class, boolean.class });
                } else {
                    return new MBeanInvocation("", String.class);
                }
            case CPU:
            case ALLOCATIONS:
                if (start) {
                    // Starting CPU or allocation recording passes a single true flag. Stopping
                    // them, like starting or stopping the other types, passes no arguments.
                    return new MBeanInvocation(true, boolean.class);
                } else {
                    return MBeanInvocation.EMPTY;
                }
            default:
                return MBeanInvocation.EMPTY;
        }
    }
}
