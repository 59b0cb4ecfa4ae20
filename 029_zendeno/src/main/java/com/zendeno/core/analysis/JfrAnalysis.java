package com.zendeno.core.analysis;

import com.zendeno.agent.probe.ProbeKind;
import com.zendeno.agent.probe.data.ProbeDataSource;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import com.zendeno.core.mapping.RecordingWriter;
import com.zendeno.core.mapping.ObfuscatorType;
import com.zendeno.core.heap2.ClassRecord;
import com.zendeno.core.heap2.ThreadRecord;
import com.zendeno.core.config.CapabilityInfo;
import com.zendeno.core.config.EventKind;
import com.zendeno.core.config.SnapshotFormat;
import com.zendeno.core.b.connection.Session;
import com.zendeno.core.data.FrontendDataReader;
import com.zendeno.core.data.ProfilingData;
import com.zendeno.core.data.ThreadDescriptionsResponse;
import com.zendeno.core.model.events.AgentComEvent;
import com.zendeno.core.model.events.EventSink;
import com.zendeno.core.recording.JfrSnapshotReader;
import com.zendeno.core.recording.ProbeSession2;
import com.zendeno.core.recording.ThresholdSettings;
import com.zendeno.core.model.SessionWriter;

import java.io.File;
import java.io.IOException;
import java.util.EnumSet;

/**
 * Connection backed by a parsed JFR recording; jfrFile stays null until open() succeeds or after
 * dispose().
 */
public class JfrAnalysis extends AbstractAnalysis {
	private ProbeSession2 jfrFile;
	private Long2ObjectMap<String> stringLookup = new Long2ObjectOpenHashMap<>();

	public JfrAnalysis(EventSink listener, File snapshotFile, Session runOptions, SessionWriter session,
			File sources, String sessionName, ObfuscatorType profileSettings, File mappingFile) {
		super(listener, false, snapshotFile, runOptions, session, sources, sessionName, false, profileSettings,
				mappingFile);
	}

	/**
	 * Installing a string table also switches capabilities to the variant built with true.
	 */
	public void setStringLookup(Long2ObjectMap<String> lookup) {
		stringLookup = lookup;
		capabilities = new JvmtiCapabilities.FlightRecorderCapabilities(true);
	}

	@Override
	protected CapabilityInfo createCapabilities() {
		return new JvmtiCapabilities.FlightRecorderCapabilities(false);
	}

	@Override
	protected String resolveString(long handle) {
		return stringLookup.get(handle);
	}

	@Override
	public boolean isFlightRecording() {
		return true;
	}

	@Override
	protected void initProtocolVersion() throws IOException {
		// Fixed at 8 because there is no agent to ask.
		protocolVersion = 8;
	}

	/**
	 * Answers from the recording first and falls back to createCommand when there is no reader or
	 * no response.
	 */
	@Override
	protected ProfilingData handleDefaultCommand(Command cmd) throws IOException {
		ProfilingData data = null;
		if (jfrFile != null) {
			data = jfrFile.buildResponse(cmd.type, cmd.agentCommand);
			publishAvailableData(data);
		}

		if (data == null) {
			data = createCommand(cmd);
		}
		return data;
	}

	/**
	 * Streaming data also registers its threads before firing DATA_AVAILABLE, so listeners can
	 * resolve thread ids.
	 */
	private void publishAvailableData(ProfilingData data) {
		if (data != null && data.isStreaming()) {
			ThreadDescriptionsResponse response = jfrFile.getThreadDescriptions();
			for (ThreadRecord record : response.getThreads()) {
				addThread(record);
			}
			processThreadDescriptions(response);
			fireEvent(new AgentComEvent(this, AgentComEvent.EventType.DATA_AVAILABLE, response));
		}
	}

	@Override
	public SnapshotFormat getProductKind() {
		return SnapshotFormat.JFR;
	}

	@Override
	public long getRecordingEndTime() {
		// Divides by 10^9, for example 3 000 000 000 becomes 3; start time uses the same scale.
		return jfrFile != null ? (jfrFile.getEndTime() / 1000 / 1000 / 1000) : 0L;
	}

	@Override
	public long getRecordingStartTime() {
		return jfrFile != null ? (jfrFile.getStartTime() / 1000 / 1000 / 1000) : 0L;
	}

	public ThresholdSettings getThresholds() {
		return jfrFile != null ? jfrFile.getConfig() : null;
	}

	public ProbeSession2 getJfrFile() {
		return jfrFile;
	}

	@Override
	public long getRecordingDuration() {
		if (jfrFile != null) {
			// Divides by 1000, so a difference of 2 000 000 gives 2 000.
			return (jfrFile.getEndTime() - jfrFile.getStartTime()) / 1_000;
		}
		return 0L;
	}

	@Override
	protected void dispose() {
		try {
			// Closes the reader under the lock, and super.dispose runs even if close throws.
			synchronized (this) {
				if (jfrFile != null) {
					jfrFile.close();
					jfrFile = null;
				}
			}
		} finally {
			super.dispose();
		}
	}

	@Override
	protected FrontendDataReader tryConnect() {
		// jfrFile must be set by open() first, or this throws.
		FrontendDataReader data = super.tryConnect();
		data.setSummary(jfrFile.getSummary());
		publishAvailableData(data);
		return data;
	}

	public void open(File snapshotFile, EnumSet<EventKind> events, RecordingWriter mapper) throws Exception {
		jfrFile = new JfrSnapshotReader(this, events).parseSnapshot(snapshotFile, mapper);
	}

	@Override
	public boolean isAvailable() {
		return super.isAvailable();
	}

	/**
	 * A ProbeKind descriptor is used as is and null maps to DEFAULT. Anything else is looked up by
	 * its string form, which needs jfrFile.
	 */
	@Override
	public ProbeKind resolveProbeKind(ProbeDataSource ds) {
		Object descriptor = ds.getDescriptor();
		if (descriptor instanceof ProbeKind)
			return (ProbeKind) descriptor;

		if (descriptor == null)
			return ProbeKind.DEFAULT;

		return jfrFile.getProbeKind(descriptor.toString());
	}

	public void putHandle(long handle, ClassRecord record) {
		getClassRegistry().register(handle, record);
	}
}
