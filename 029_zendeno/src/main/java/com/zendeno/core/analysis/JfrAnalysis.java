/*
 * Analysis of flight recording files. open parses the file through JfrSnapshotReader into a
 * ProbeSession2 held in jfrFile. Commands the base class does not handle are answered from that
 * session first, and createCommand answers them otherwise. A streaming answer, and the reader
 * tryConnect builds, trigger publishing: each described thread is registered and a DATA_AVAILABLE
 * event fires. The class also exposes a node index, the class and method registries, a probe store
 * and a string lookup. jfrFile is null before open and after dispose, and the time accessors then
 * return 0.
 */
package com.zendeno.core.analysis;

import com.zendeno.agent.probe.ProbeDescriptor;
import com.zendeno.agent.protocol.Request;
import com.zendeno.agent.probe.event.BaseProbeEvent;
import com.zendeno.agent.probe.event.ProbeEvent;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import com.zendeno.core.mapping.RecordingWriter;
import com.zendeno.core.mapping.ObfuscatorType;
import com.zendeno.core.heap2.CallTreeNode2;
import com.zendeno.core.heap2.ClassRecord;
import com.zendeno.core.heap2.StackFrameNode;
import com.zendeno.core.heap2.ThreadRecord;
import com.zendeno.core.config.CapabilityInfo;
import com.zendeno.core.config.EventKind;
import com.zendeno.core.config.SnapshotFormat;
import com.zendeno.core.b.connection.Session;
import com.zendeno.core.data.ClassRegistry;
import com.zendeno.core.data.FrontendDataReader;
import com.zendeno.core.data.MethodDescRegistry;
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

public class JfrAnalysis extends AbstractAnalysis {
	/**
	 * The parsed recording; null until open succeeds, and null again after dispose.
	 */
	private ProbeSession2 jfrFile;
	/**
	 * Resolves string handles; setStringLookup replaces the whole map.
	 */
	private Long2ObjectMap<String> stringLookup = new Long2ObjectOpenHashMap<>();
	/**
	 * Call tree nodes keyed by the absolute call tree id that events carry; frameOf reads it.
	 */
	private final Int2ObjectMap<CallTreeNode2> nodeIndex = new Int2ObjectOpenHashMap<>();
	/**
	 * A single store that probeManager and probeService both return.
	 */
	private final JfrProbeStore probeStore = new JfrProbeStore();

	public JfrAnalysis(EventSink listener, File snapshotFile, Session runOptions, SessionWriter session,
			File sources, String sessionName, ObfuscatorType profileSettings, File mappingFile) {
		super(listener, false, snapshotFile, runOptions, session, sources, sessionName, false, profileSettings,
				mappingFile);
	}

	/**
	 * Installing a lookup also replaces capabilities with the variant built with true, while
	 * createCapabilities builds it with false.
	 */
	public void setStringLookup(Long2ObjectMap<String> lookup) {
		stringLookup = lookup;
		capabilities = new JvmtiCapabilities.FlightRecorderCapabilities(true);
	}

	@Override
	protected CapabilityInfo createCapabilities() {
		return new JvmtiCapabilities.FlightRecorderCapabilities(false);
	}

	protected String resolveString(long handle) {
		// Gives null for a handle that has no entry.
		return stringLookup.get(handle);
	}

	@Override
	public boolean isFlightRecording() {
		return true;
	}

	@Override
	protected void initProtocolVersion() throws IOException {
		// The version is fixed here, where the base class reads it from the flags of a loaded
		// result.
		protocolVersion = 8;
	}

	@Override
	protected ProfilingData handleDefaultCommand(Command cmd) throws IOException {
		ProfilingData data = null;
		// Without a parsed recording, or when the recording has no answer, the command falls
		// through to createCommand.
		if (jfrFile != null) {
			data = jfrFile.buildResponse(cmd.type, (Request) cmd.agentCommand);
			publishAvailableData(data);
		}

		if (data == null) {
			data = createCommand(cmd);
		}
		return data;
	}

	/**
	 * Only streaming data is published. Threads are registered before processThreadDescriptions
	 * runs and before the event fires. jfrFile must be set, which holds for both callers.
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
		// Three divisions by 1000: an end time of 5_000_000_000 gives 5.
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
			// The difference is divided by 1000 only: start 0 and end 2_000_000_000 give 2_000_000
			// here, while getRecordingEndTime gives 2.
			return (jfrFile.getEndTime() - jfrFile.getStartTime()) / 1_000;
		}
		return 0L;
	}

	@Override
	protected void dispose() {
		// Closing under this object's lock and clearing the field means a second dispose does not
		// close again. The finally block runs the superclass dispose even if close throws.
		try {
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
		FrontendDataReader data = super.tryConnect();
		// jfrFile is dereferenced here, so open must have succeeded before GET_LOAD_DATA arrives.
		data.setSummary(jfrFile.getRequestOptions());
		publishAvailableData(data);
		return data;
	}

	public void open(File snapshotFile, EnumSet<EventKind> events, RecordingWriter mapper) throws Exception {
		// The reader receives this analysis, whose accessors below expose the stores and
		// registries it works with.
		jfrFile = new JfrSnapshotReader(this, events).parseSnapshot(snapshotFile, mapper);
	}

	@Override
	public boolean isAvailable() {
		return super.isAvailable();
	}

	/**
	 * A ProbeDescriptor is used as is and null falls back to the id lookup. Anything else is looked up by
	 * its string form, which needs jfrFile.
	 */
	@Override
	public ProbeDescriptor descriptorOf(ProbeEvent ds) {
		Object descriptor = ds.getDescriptor();
		if (descriptor instanceof ProbeDescriptor)
			return (ProbeDescriptor) descriptor;

		if (descriptor == null)
			return super.descriptorOf(ds);

		return jfrFile.getOrCreateProbe(descriptor.toString());
	}

	/**
	 * The stack nodes of the recording by the id its events refer to them with.
	 */
	public Int2ObjectMap<CallTreeNode2> nodeIndex() {
		return nodeIndex;
	}

	public ClassRegistry classRegistry() {
		return getClassRegistry();
	}

	public MethodDescRegistry frameRegistry() {
		return getMethodDescRegistry();
	}

	/**
	 * Where the reader puts the probe events of the recording.
	 */
	public JfrProbeStore probeManager() {
		return probeStore;
	}

	/**
	 * Where the probe recorders read the probe events back; the same store the reader fills.
	 */
	public JfrProbeStore probeService() {
		return probeStore;
	}

	/**
	 * Resolves the stack nodes events refer to; the recording itself, through its node index.
	 */
	public JfrAnalysis callTreeSource() {
		return this;
	}

	/**
	 * The stack node of the event's call tree id, null when the event has none.
	 */
	public StackFrameNode frameOf(ProbeEvent event) {
		// Only BaseProbeEvent carries a call tree id. An id missing from nodeIndex also yields
		// null.
		if (!(event instanceof BaseProbeEvent)) {
			return null;
		}
		return nodeIndex.get(((BaseProbeEvent) event).getAbsCallTreeId());
	}

	public void putHandle(long handle, ClassRecord record) {
		// Stores the record under the handle in the inherited class registry, the same one that
		// getEntries and classRegistry read.
		getClassRegistry().register(handle, record);
	}
}
