package com.zendeno.attach.c;

import com.welneria.framework.listener.LabeledValues;
import com.zendeno.attach.AttachMessages;

/**
 * Lists the recording types the console can start or stop. For each type it gives the label, the
 * MBean operation name built from a start or stop prefix and a fixed suffix, and a MethodCall
 * template with the arguments that operation takes.
 */
public enum RecordingType2 {

	CPU(AttachMessages.getString("recording.operation.type.cpu"), "CPURecording"), ALLOCATIONS(AttachMessages.getString("recording.operation.type.allocations"), "AllocRecording"), 
	THREADS(AttachMessages.getString("recording.operation.type.threads"), "ThreadProfiling"), MONITORS(AttachMessages.getString("recording.operation.type.monitors"), "MonitorRecording"), 
	VM_TELEMETRY(AttachMessages.getString("recording.operation.type.vm.telemetry"), "VMTelemetryRecording"), 
	COMPLEXITY_ANALYSIS(AttachMessages.getString("recording.operation.type.complexity.analysis"), "ComplexityRecording"), 
	PROBES(AttachMessages.getString("recording.operation.type.probes"), "ProbeRecording");
	
	private static final LabeledValues<RecordingType2> lookup = new LabeledValues<>(values());

	public static String[] labels() {
		return lookup.getLabels();
	}

	public static RecordingType2 byIndex(int index) {
		return lookup.get(index);
	}
	
	private final String label;
	private final String operationSuffix;
	
	RecordingType2(String label, String operationSuffix) {
		this.label = label;
		this.operationSuffix = operationSuffix;
	}
	
	@Override
	public String toString() {
		return label;
	}

	/**
	 * For example, CPU with start true gives "startCPURecording", and PROBES with start false
	 * gives "stopProbeRecording".
	 */
	public String operationName(boolean start) {
		return (start ? "start" : "stop") + operationSuffix;
	}
	
	/**
	 * The empty String in the PROBES templates and the leak tracking boolean at index 1 are
	 * placeholders that ControllerConsole overwrites for each probe. CPU and ALLOCATIONS take a
	 * single boolean true only when starting. Every other case, including any stop without probes,
	 * takes no arguments.
	 */
	public MethodCall argsFor(boolean start) {
		switch (this) {
		case CPU:
		case ALLOCATIONS:
			return start ? 
					new MethodCall(Boolean.valueOf(true), Boolean.TYPE) :
						MethodCall.EMPTY;

		case PROBES:
			return start ? 
					new MethodCall(new Object[] {"", Boolean.valueOf(true), Boolean.valueOf(true)}, new Class<?>[] {String.class, Boolean.TYPE, Boolean.TYPE}) :
						new MethodCall("", String.class); 
			
		default:
			return MethodCall.EMPTY;
		}
	}
}
