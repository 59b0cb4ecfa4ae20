/*
 * Base class for probes, holding the state each probe shares: its metadata, the context that
 * supplies the remote recorder, the enabled flag and three recording flags. The constructor
 * captures getMetaData once; subclasses override the no-op hooks for configuration, special data
 * loading and writing, stale-entry expunging and reset. Errors go to the context's recorder when a
 * context has been set.
 */
package com.zendeno.agent.probe;

import it.unimi.dsi.fastutil.longs.Long2LongMap;
import com.zendeno.agent.probe.recording.ProbeContext;
import com.zendeno.agent.probe.recording.EventRecorder;
import com.zendeno.agent.probe.recording.ProbeRecorder;
import com.zendeno.agent.probe.recording.ProbeStore;
import com.zendeno.agent.probe.remote.RemoteProbe;
import com.zendeno.agent.probe.structures.ProbeMetaData;
import com.zendeno.agent.probe.structures.ProbeStructure;
import com.zendeno.agent.probe.define.ToggleState;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class ProbeBase implements MetaDataProvider {
	public static final String MSG_QUERIES = "Queries";
	public static final String MSG_QUERY = "Query";
	public static final String MSG_ERRORS = "Errors";
	public static final String MSG_ERROR = "Error";
	public static final String MSG_INVOCATION_COUNT = "Invocation Count";
	public static final String MSG_WRITE_OPERATIONS = "Write Operations";
	public static final String MSG_READ_OPERATIONS = "Read Operations";
	public static final String MSG_WRITE_THROUGHPUT = "Write Throughput";
	public static final String MSG_READ_THROUGHPUT = "Read Throughput";
	public static final String MSG_EVENTS = "Events";
	public static final String MSG_EVENT = "Event";
	public static final String MSG_AVERAGE_DURATION = "Average Duration";
	public static final String MSG_RECORDED_OPEN_CONTROL_OBJECTS = "Recorded Open Control Objects";
	public static final String MSG_EXECUTED_OPERATIONS = "Executed Operations";
	public static final String MSG_AVERAGE_OPERATION_EXECUTION_TIME = "Average Operation Execution Time";
	public static final String MSG_READ = "Read";
	public static final String MSG_WRITE = "Write";
	public static final String MSG_EXCEPTION = "Exception";

	protected static final int COLOR_GREEN = 0xff00c400;
	protected static final int COLOR_BLUE = 0xff0000dc;
	protected static final int COLOR_GREEN_VARIANT = 0xffc8ff64;
	protected static final int COLOR_BLUE_VARIANT = 0xff64c8ff;

	protected ProbeContext contextImpl;
	protected ProbeMetaData metaData;
	protected boolean recording;
	protected boolean eventRecording;
	protected boolean specialRecording;
	protected boolean enabled;

	/**
	 * getMetaData is overridable and runs here before subclass field initializers, so an override
	 * must not depend on them; any Throwable it raises is swallowed, leaving metaData null.
	 */
	protected ProbeBase() {
		enabled = true;
		try {
			metaData = getMetaData();
		}
		catch (Throwable t) {
		}
	}

	@Override
	public ProbeMetaData getMetaData() {
		return null;
	}

	public void setConfiguration(ProbeConfiguration configuration, ToggleState probeSettings, boolean thresholdOnly) {
		// Only ENABLED and DISABLED change the flag; any other state keeps the current value, and
		// the configuration and thresholdOnly arguments are not used here.
		if (probeSettings == ToggleState.ENABLED) {
			enabled = true;
		}
		else if (probeSettings == ToggleState.DISABLED) {
			enabled = false;
		}
	}

	public void setContext(ProbeContext context) {
		contextImpl = context;
	}

	/**
	 * With no context or no recorder the throwable is dropped without being rethrown.
	 */
	public void handleThrowable(Throwable t) throws Throwable {
		RemoteProbe interceptorRecorder = getInterceptorRecorder();
		if (interceptorRecorder != null) {
			interceptorRecorder.handleError(t);
		}
	}

	protected RemoteProbe getInterceptorRecorder() {
		return contextImpl == null ? null : contextImpl.getRecorder();
	}

	public void setRecording(boolean recording, boolean eventRecording, boolean specialRecording) {
		this.recording = recording;
		// Event and special recording can only be on while recording is: setRecording(false, true,
		// true) leaves all three flags false.
		this.eventRecording = recording && eventRecording;
		this.specialRecording = recording && specialRecording;
	}

	public void expungeStaleEntries() {
	}

	public void setRecorder(ProbeRecorder recorder) {
	}

	/**
	 * The base implementation supplies no reader and reads nothing from the stream.
	 */
	public SpecialDataIo loadSpecial(DataInput dataInput, Long2LongMap idRemapper, NodeRegistry nodeRegistry, int offset) throws IOException {
		return null;
	}

	public void writeSpecialData(EventRecorder.EventConsumer eventConsumer, ProbeMetaData probeMetaData, DataOutputStream out, ProbeStore probeStore, long ignoreBefore) throws IOException {
	}

	public String getOverrideTargetClassName(String className) {
		return null;
	}

	public void reset() {
	}

	/**
	 * Reads the system property <code>zendeno.debugScripts</code>.
	 *
	 * @return whether user scripts are run in debug mode
	 */
	public static boolean isDebugUserScripts() {
		// Boolean.getBoolean is true only when the property exists and equals "true", ignoring
		// case.
		return Boolean.getBoolean("zendeno.debugScripts");
	}

	/**
	 * Reads, writes and clears a probe's special data; readSpecial takes the same arguments as
	 * loadSpecial.
	 */
	public interface SpecialDataIo {
		void readSpecial(DataInput dataInput, Long2LongMap idRemapper, NodeRegistry nodeRegistry, int offset) throws IOException;

		void writeSpecial(DataOutputStream out, EventRecorder.EventConsumer eventConsumer, ProbeStructure recordable, ProbeStore probeStore, long ignoreBefore) throws IOException;

		void clear();
	}
}
