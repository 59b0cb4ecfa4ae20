/*
 * Runs a dedicated thread that talks to a remote agent over a pair of streams: it opens the
 * connection, checks the protocol version, negotiates byte order, and then works through a queue
 * of commands one at a time. Any thread can queue commands through the send methods. The run loop
 * peeks at the head of the queue and executes it, either locally through the attached heap
 * analysis or by sending a length- and CRC-checked frame to the agent and reading back a typed
 * response. It then post-processes the response, hands an event to a single-thread executor, and
 * only after that removes the head and wakes waiters. Every response with state or data updates
 * the shared StateHolder and ReadBuffer. The command list doubles as the monitor for queueing and
 * waiting, and probe caches are guarded by probeLock. Subclasses supply how the connection is
 * opened, closed and judged established, and whether full state is requested.
 */
package com.zendeno.core.communication;

import com.zendeno.agent.AgentConstants;
import com.zendeno.agent.io.AgentChannel;
import com.zendeno.agent.io.CountingReader;
import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.DataSink;
import com.zendeno.agent.io.DataSource;
import com.zendeno.agent.io.SnapshotAwareChannel;
import com.zendeno.agent.probe.Probe;
import com.zendeno.agent.probe.ProbeBitmap;
import com.zendeno.agent.probe.ProbeMetaData2;
import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.core.analysis.AbstractHeapAnalysis;
import com.zendeno.core.analysis.AnalysisMode;
import com.zendeno.core.analysis.SnapshotDataSource;
import com.zendeno.core.client.PendingCounter;
import com.zendeno.core.config.AgentCapabilities;
import com.zendeno.core.comm.AgentConnection;
import com.zendeno.core.config.CommandType;
import com.zendeno.core.comm.ConnectionMode;
import com.zendeno.core.comm.ConnectionState;
import com.zendeno.core.comm.EventDataStore;
import com.zendeno.core.config.SessionClosedException;
import com.zendeno.core.comm.mbean.MBeanDataCommand;
import com.zendeno.core.comm.mbean.MBeanListCommand;
import com.zendeno.core.comm.mbean.MBeanOperationCommand;
import com.zendeno.core.comm.mbean.MBeanSetAttributeCommand;
import com.zendeno.core.comm.protocol.ProtocolHandler;
import com.zendeno.core.comm.protocol.StatsProcessor;
import com.zendeno.core.comm.responses.AllocationHotspotUpdateCommand;
import com.zendeno.core.comm.responses.AllocationTreeClassesCommand;
import com.zendeno.core.comm.responses.AllocationUpdateCommand;
import com.zendeno.core.comm.responses.ArchiveWriter;
import com.zendeno.core.comm.responses.CallSitesCommand;
import com.zendeno.core.comm.responses.ClassesCommand;
import com.zendeno.core.comm.responses.ComplexityCommand;
import com.zendeno.core.comm.responses.DataSnapshot;
import com.zendeno.core.comm.responses.DefaultCommand;
import com.zendeno.core.comm.responses.ErrorPayload;
import com.zendeno.core.comm.responses.ExecutionSitesCommand;
import com.zendeno.core.comm.responses.ExpandHotspotNodeCommand;
import com.zendeno.core.comm.responses.ExpandInvocationNodeCommand;
import com.zendeno.core.comm.responses.ExpandPayloadNodeCommand;
import com.zendeno.core.comm.responses.FindCallTreeThreadCommand;
import com.zendeno.core.comm.responses.FindHotspotThreadCommand;
import com.zendeno.core.comm.responses.HeapAllocationHotspotsCommand;
import com.zendeno.core.comm.responses.HeapDataToStringCommand;
import com.zendeno.core.comm.responses.HeapDumpAllocationsCommand;
import com.zendeno.core.comm.responses.HeapDumpCommand;
import com.zendeno.core.comm.responses.HeapEvalCommand;
import com.zendeno.core.comm.responses.HeapItemPrimDataCommand;
import com.zendeno.core.comm.responses.HeapStringScriptCommand;
import com.zendeno.core.comm.responses.HeapUsageCommand;
import com.zendeno.core.comm.responses.HotspotTreeUpdateCommand;
import com.zendeno.core.comm.responses.HprofDumpCommand;
import com.zendeno.core.comm.responses.IndependentCpuTreeCommand;
import com.zendeno.core.comm.responses.InvocationTreeUpdateCommand;
import com.zendeno.core.comm.responses.JavaScriptTreeCommand;
import com.zendeno.core.comm.responses.JfrRecorder;
import com.zendeno.core.comm.responses.MethodsOfClassCommand;
import com.zendeno.core.comm.responses.MonitorResult;
import com.zendeno.core.comm.responses.MonitorUsageCurrentCommand;
import com.zendeno.core.comm.responses.MonitorUsageHistory;
import com.zendeno.core.comm.responses.ObjectListResult;
import com.zendeno.core.comm.responses.OutlierDetectionCommand;
import com.zendeno.core.comm.responses.PayloadCalltreeUpdateCommand;
import com.zendeno.core.comm.responses.PayloadHotspotUpdateCommand;
import com.zendeno.core.comm.responses.PingCommand;
import com.zendeno.core.comm.responses.ProbeDescriptionsCommand;
import com.zendeno.core.comm.responses.ProbeEventDataCommand;
import com.zendeno.core.comm.responses.ProbeTelemetriesCommand;
import com.zendeno.core.comm.responses.ProtocolBase;
import com.zendeno.core.comm.responses.QuickInfoCommand;
import com.zendeno.core.comm.responses.ReadBuffer;
import com.zendeno.core.comm.responses.RecordingHandle;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.core.comm.responses.StateHolder;
import com.zendeno.core.comm.responses.TagCommand;
import com.zendeno.core.comm.responses.TotalHeapUsage;
import com.zendeno.core.comm.responses.TracesCommand;
import com.zendeno.core.comm.responses.VmStateCommand;
import com.zendeno.core.comm.sampling.FlagChannel;
import com.zendeno.core.comm.sampling.PayloadDescriptors;
import com.zendeno.core.comm.sampling.SamplingChannels;
import com.zendeno.core.comm.sampling.SamplingType;
import com.zendeno.core.comm.sampling.SaveSnapshotParams;
import com.zendeno.core.comm.sampling.StateRequest;
import com.zendeno.core.comm.sampling.ThreadChannel;
import com.zendeno.core.comm.session.CommandPayload;
import com.zendeno.core.comm.session.EventListener;
import com.zendeno.core.comm.session.ListenerEvent;
import com.zendeno.core.events.AgentComEvent;
import com.zendeno.core.events.AgentComEvent.EventType;
import com.zendeno.core.heap2.ClassRecord;
import com.zendeno.core.heap2.FrameType;
import com.zendeno.core.heap2.FrameRef;
import com.zendeno.core.events.ProbeEventData;
import com.zendeno.core.events.ProfilingMode;
import com.zendeno.core.events.RecordFilter;
import com.zendeno.core.heap.ThreadInfo2;
import com.zendeno.core.progress.ProgressMonitor;
import com.zendeno.core.util.collections.ints.IntCollection;
import com.zendeno.core.util.collections.ints.IntList;
import com.zendeno.core.util.collections.keyed.IndexedArrayList;
import com.zendeno.core.util.collections.keyed.IndexedIterator;
import com.zendeno.core.util.collections.keyed.IndexedList;
import com.zendeno.core.util.collections.keyed.LongKeyHashMap;
import com.zendeno.core.util.collections.keyed.LongKeyMap;
import com.zendeno.core.util.io.CountingOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UTFDataFormatException;
import java.lang.ref.WeakReference;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;

import javax.annotation.OverridingMethodsMustInvokeSuper;

/**
 * Handles the communication with the remote JVM.
 */
public abstract class AgentCommunicationThread extends Thread implements AgentConnection {
	public final static int DEFAULT_TIMEOUT = 10000;

	/**
	 * Sentinel that currentMethod starts with; updateCurrentMethod compares by identity and
	 * replaces it at most once, with the first method index entry whose class is in UNRECORDED
	 * mode.
	 */
	public static final FrameRef UNRECORDED_CLASS = new FrameRef(1L, "unrecorded", "()V", new ClassRecord(1L, FrameType.UNRECORDED, "_zendeno_unrecorded_class", false));

    /**
     * Returned instead of a command id when nothing was queued. Ids come from ++commandCounter and
     * so start at 1, which means -1 never clashes with a real id.
     */
    private static final int UNSET = -1;

	/**
	 * Checked when a GET_STATE reply names a readable test file; if this system property is true,
	 * temp-file transfer stays off even though both sides share a file system.
	 */
	public static final String NO_TEMP_FILE_TRANSFER_PROPERTY = "zendeno.noTempFileTransfer";

	/**
	 * Set to INITIALIZED by initialize, then overwritten from the code carried in every GET_STATE
	 * reply.
	 */
	private ConnectionState connectionState = ConnectionState.UNINITIALIZED;

	private AgentCapabilities vmInfo = AgentCapabilities.DEFAULT;

	private String vmName;

	private String vmVersion;

	/**
	 * Zero means vmVersion was not parsed yet or could not be parsed; getVmMajorVersion retries
	 * while it stays zero and never reparses once it holds a value.
	 */
	private int cachedMajorVersion;

	protected int protocolFlags;

	private boolean fullTrace;

	protected boolean extendedSampling;

	private boolean attached;

	/**
	 * Set by requestStop and cleared before each queued command; checkInterrupt consumes it by
	 * clearing it and throwing AbortException, so one request aborts at most one running
	 * operation.
	 */
	private boolean commandsCancelled = false;

	/**
	 * Non-null while a snapshot save is pending. createResponse hands it over when the
	 * SAVE_SNAPSHOT reply arrives and clears it, and only then will saveSnapshot accept another
	 * request.
	 */
	private ArchiveWriter snapshotCommand;

	/**
	 * Default receiver of events and listener notifications. clearListener can null it from
	 * another thread, so readers copy it into a local before checking and using it.
	 */
	private CommandPayload comListener;

	private CountingReader commReader;

	private CountingOutputStream commWriter;

	private DataSink dataSink;

	private DataSource dataSource;

	/**
	 * The same tracker is shared with the monitor usage history and every
	 * MonitorUsageCurrentCommand, so all of them read and update one filter.
	 */
	private RecordFilter statusTracker = new RecordFilter();

	/**
	 * Accumulated agent state. readStateAndData refreshes it from replies that carry state and
	 * merges every data buffer into it; responses resolve against it.
	 */
	private final StateHolder stateHolder = new StateHolder();

	/**
	 * One buffer reused for every reply that carries data; its content is replaced on each read
	 * and is valid only until the next such reply.
	 */
	private final ReadBuffer dataBuffer = new ReadBuffer();

	/**
	 * Shared instance returned for every MONITOR_USAGE_HISTORY reply, so history builds up across
	 * replies instead of starting fresh.
	 */
	private final MonitorUsageHistory monitorUsageHistory = new MonitorUsageHistory(statusTracker);

	/**
	 * Heap usage and total heap usage replies also reuse these single instances rather than
	 * getting a new object per reply.
	 */
	private final HeapUsageCommand heapUsage = new HeapUsageCommand();

	private final TotalHeapUsage totalHeapUsage = new TotalHeapUsage();

	/**
	 * Keyed by thread id and filled from every DataSnapshot read, whether it is the main response
	 * or the trailing event snapshot. Entries are replaced on repeat ids and never removed here.
	 */
	private final LongKeyMap<ThreadInfo2> threadInfoMap = new LongKeyHashMap<>();

	private List<JfrRecorder.Entry> descriptorList = new ArrayList<>();

	private volatile List<JfrRecorder.Entry> liveDescriptors = new ArrayList<>();

	private volatile List<JfrRecorder.Entry> pendingDescriptors = new ArrayList<>();

	private Set<String> mbeanNames;

	private int commandCounter;

	protected int byteOrderFlag;

	protected ByteOrder2 byteOrder = ByteOrder2.UNKNOWN;

	protected ConnectionMode connectionMode = ConnectionMode.UNKNOWN;

	private long startTime;

	private long timeInServer;

	private long bytesWritten;

	private long uptime;

	private long bytesRead;

	private Map<Integer, String> threadNameMap;

	private Map<String, ProbeMetaData2> probeDescriptorMap;

	private SamplingType samplingType = SamplingType.SAMPLING;

	private boolean telemetryEnabled = false;

	private boolean extended;

	protected volatile SnapshotDataSource heapAnalysis;

	protected File tempFile;

	private int commandId;

	protected volatile File outputFile;

	/**
	 * Becomes true when CONNECTION_ESTABLISHED is dispatched. Until then isCommandAllowed skips
	 * every non-background command other than GET_VM_STATE, and a skipped command is still removed
	 * from the queue.
	 */
	private volatile boolean announced = false;

	/**
	 * Guarded by the commandList monitor. While false, queueCommand refuses commands that carry a
	 * callback. A recoverable event sets it back to false until the next CONNECTION_ESTABLISHED.
	 */
	private boolean connectionEstablished = false;

	/**
	 * Weak cache of index-based probes, so a caller keeps getting the same Probe while it is
	 * reachable elsewhere; DescriptorPurgerThread drops entries whose probe has been collected.
	 */
	private IndexedList<WeakReference<Probe>> probeRefs = new IndexedArrayList<>();

	/**
	 * Name-based probes are held strongly and get ids from nextProbeId, a counter separate from
	 * the agent's probe indexes.
	 */
	private Map<String, Probe> probesByName = new HashMap<>();

	private final Object probeLock = new Object();

	private int nextProbeId = 0;

	private DescriptorPurgerThread descriptorPurger;

	/**
	 * Strong references to probes created through getProbe that still wait for a name. The next
	 * payload descriptors reply fills their names and empties this list.
	 */
	private IndexedList<Probe> probesById = new IndexedArrayList<>();

	private final ProbeEventData eventData = new ProbeEventData();

	private IndexedArrayList<TrackingInfo> telemetries = new IndexedArrayList<>();

	public final static boolean omitSanitize = Boolean.getBoolean("zendeno.omitSanitize");

	/**
	 * GET_VM_STATE runs only while this is true; a legacy VM state reply turns it off for good,
	 * after which such commands are dequeued without being sent.
	 */
	private boolean commandOverride = true;

	private boolean tempFileTransfer = false;

	/**
	 * The last listener and event type sent by notifyListener, used to drop an immediate repeat of
	 * the same pair.
	 */
	private EventListener lastEventListener;

	private int lastEventType;

	/**
	 * commands will be processed sequentially
	 */
	private final LinkedList<Command2> commandList = new LinkedList<>();

	/**
	 * Counts events dispatched for a queued command that the executor has not finished delivering;
	 * waitForPendingEvents blocks on it after the queue drains.
	 */
	private PendingCounter pendingEvents = new PendingCounter();

	private final ConnectionWatcher connectionWatcher = new ConnectionWatcher();

	/**
	 * Holds 64 until checkProtocolVersion stores the agent's reported version, which is then
	 * passed to every response parser; only 64 completes the handshake.
	 */
	private int protocolVersion = 64;

	protected final ProtocolHandler protocolHandler;

	protected final StatsProcessor statsProcessor;

	/**
	 * Replaced by the probe set from a VM state reply whenever that reply carries one.
	 */
	protected ProbeBitmap probeIds = new ProbeBitmap();

	private FrameRef currentMethod = UNRECORDED_CLASS;

	/**
	 * A single thread so that listeners see events in dispatch order and never on the
	 * communication thread; it is shut down when run exits.
	 */
	private ExecutorService eventExecutor = Executors.newSingleThreadExecutor();

	public final static boolean printAllCommExceptions = Boolean.getBoolean("zendeno.printAllCommExceptions");

	/**
	 * Set by InterruptAwareInputStream once the socket read returns -1. It decides whether an
	 * EOFException during post-processing ends as a lost connection or as an unrecoverable error.
	 */
	private volatile boolean eofReached = false;

	/**
	 * createProtocolHandler is called from this constructor, so an override runs before subclass
	 * fields are initialized. The streams are not set here: setStreams has to run before the
	 * handshake writes through dataSink.
	 */
	protected AgentCommunicationThread(CommandPayload listener, boolean daemon) {
		super("zendeno_AgentCommunication");

		comListener = listener;
		protocolHandler = createProtocolHandler();
		statsProcessor = protocolHandler.getStatsProcessor();
		setDaemon(daemon);
	}

	protected ProtocolHandler createProtocolHandler() {
		return new ProtocolHandler();
	}

	/**
	 * Output is buffered, so every request sequence in this class ends with an explicit flush.
	 * Input is wrapped first in the EOF-marking stream and then buffered; both sides are counted
	 * so debug output can show per-part byte counts.
	 */
	protected void setStreams(OutputStream output, InputStream input) {
		commWriter = new CountingOutputStream(new BufferedOutputStream(output));
		commReader = new CountingReader(new BufferedInputStream(new InterruptAwareInputStream(input)));
		dataSource = new DataSource(commReader);
		dataSink = new DataSink(commWriter);
	}

	@Override
	public boolean isConnectedFlag() {
	    return attached;
    }

	/**
	 * Start the communication thread
	 */
	@Override
	public void start2() {
		start();
	}

	@Override
	public void stopAndWait(boolean stop) throws IOException, InterruptedException {
		if (stop) {
			sendCommand(CommandType.INTERRUPT);
		} else {
			sendCommand(CommandType.DISCONNECT);
		}

		connectionWatcher.await();
	}

	/**
	 * Closes and drops the heap analysis and deletes the temp file. Passing true also marks the
	 * watcher inactive and wakes a caller blocked in stopAndWait.
	 */
	protected void setCancelled(boolean cancelled) {
		connectionWatcher.close(cancelled);
	}

	/**
	 * Interrupts the current command
	 */
	@Override
	public void requestStop() {
		// Only raises a flag. Running work stops only at its next checkInterrupt call, for example
		// inside notifyListener, and the flag is reset before the next queued command starts.
		commandsCancelled = true;
	}

	protected boolean isPendingStop() {
		return commandsCancelled;
	}

	@Override
	public ConnectionMode getConnectionMode() {
		return connectionMode;
	}

	@Override
    public ProfilingMode getSamplingMode() {
		// Anything other than instrumentation sampling reports NONE; for instrumentation, the
		// extendedSampling flag from the last GET_STATE reply picks EXTENDED or DEFAULT.
		if (samplingType != SamplingType.INSTRUMENTATION) {
			return ProfilingMode.NONE;
		} else {
			if (extendedSampling) {
				return ProfilingMode.EXTENDED;
			} else {
				return ProfilingMode.DEFAULT;
			}
		}
	}

	@Override
	public long getStartTime() {
		return startTime;
	}

	@Override
	public long getBytesRead() {
		return bytesRead;
	}

	@Override
	public long getTimeInServer() {
		return timeInServer;
	}

	@Override
	public long getBytesWritten() {
		return bytesWritten;
	}

	@Override
	public long getUptime() {
		return uptime;
	}

	@Override
	public FrameRef getCurrentCommandLevel() {
		return currentMethod;
	}

	@Override
	public boolean isRecording() {
		return false;
	}

	/**
	 * Requests a snapshot to be saved under the given file name. Returns false if a snapshot
	 * request is already pending.
	 */
	@Override
	public boolean saveSnapshot(File file, ProgressMonitor monitor, boolean keepTemp, boolean flag) {
		// At most one save can be pending. The writer targets the heap analysis file when one is
		// attached and otherwise the temp file, and the request carries the current temp-file
		// transfer flag.
		if (snapshotCommand != null) {
			return false;
		}

		snapshotCommand = new ArchiveWriter(this, file, monitor, heapAnalysis == null ? tempFile : heapAnalysis.getFile());
		sendCommand(CommandType.SAVE_SNAPSHOT, new SaveSnapshotParams(tempFileTransfer, keepTemp, flag));
		return true;
	}

	public void setOutputFile(File file) {
		outputFile = file;
	}

	@Override
	public ReadBuffer getDataBuffer() {
		return dataBuffer;
	}

	@Override
	public StateHolder getStateTracker() {
		return stateHolder;
	}

	@Override
	public Map<Integer, String> getThreadNames() {
		return threadNameMap;
	}

	@Override
	public Map<String, ProbeMetaData2> getProbeDescriptors() {
		// Empty until a complete probe descriptions reply arrives, because applyDescriptions
		// ignores incomplete ones.
		return probeDescriptorMap == null ? Collections.emptyMap() : probeDescriptorMap;
	}

	/**
	 * Maps a command type read from the agent to the object that parses its reply. Types that
	 * return a field (heap usage, total heap usage, monitor history, state, payload descriptors,
	 * disconnect) reuse one object for every reply. The others get a new one, and any type not
	 * listed falls to DefaultCommand, which run reports as COMMAND_PROCESSED rather than
	 * DATA_AVAILABLE.
	 */
	public ProfilingData createResponse(CommandType type) throws IOException {
		ProfilingData response = null;

		switch (type) {
			case HEAP_USAGE:
				response = heapUsage;
				break;

			case TOTAL_HEAP_USAGE:
				response = totalHeapUsage;
				break;

			case THREAD_DESCRIPTIONS:
				response = new DataSnapshot(!isInstrumented());
				break;

			case HOTSPOT_TREE_UPDATE:
				response = new HotspotTreeUpdateCommand(this);
				break;

			case ALLOCATION_HOTSPOT_UPDATE:
				response = new AllocationHotspotUpdateCommand();
				break;

			case INVOCATION_TREE_UPDATE:
				response = new InvocationTreeUpdateCommand(this);
				break;

			case EXPAND_INVOCATION_NODE:
				response = new ExpandInvocationNodeCommand(this);
				break;

			case EXPAND_HOTSPOT_NODE:
			case HEAP_DUMP_DATA_EXPAND_ALLOCATION_NODE:
			case HEAP_DUMP_DATA_EXPAND_ALLOCATION_HOTSPOT:
			case EXPAND_ALLOCATION_NODE:
			case EXPAND_ALLOCATION_HOTSPOT_NODE:
				response = new ExpandHotspotNodeCommand(this);
				break;

			case EXPAND_PAYLOAD_CALLTREE_NODE:
				response = new ExpandPayloadNodeCommand(this);
				break;

			case PAYLOAD_CALLTREE_UPDATE:
				response = new PayloadCalltreeUpdateCommand(this);
				break;

			case INDEPENDENT_CPU_TREE:
				response = new IndependentCpuTreeCommand(this);
				break;

			case PAYLOAD_HOTSPOT_UPDATE:
				response = new PayloadHotspotUpdateCommand(this);
				break;

			case QUICK_INFO_ALLOCATION_NODE:
			case QUICK_INFO_PAYLOAD_CALLTREE_NODE:
			case QUICK_INFO_INVOCATION_NODE:
			case HEAP_DUMP_DATA_QUICK_INFO_ALLOCATION_NODE:
				response = new QuickInfoCommand();
				break;

			case HPROF_DUMP:
				response = new HprofDumpCommand(this);
				break;

			case HEAP_DUMP:
				response = new HeapDumpCommand(this);
				break;

			case HEAP_DUMP_CREATE_DATASET:
				response = new ObjectListResult();
				break;

			case HEAP_DUMP_DATA_ALLOCATIONS:
				response = new HeapDumpAllocationsCommand(getEventDataStore());
				break;

			case ALLOCATION_TREE_CLASSES:
				response = new AllocationTreeClassesCommand();
				break;

			case HEAP_DUMP_DATA_ALLOCATION_HOTSPOTS:
				response = new HeapAllocationHotspotsCommand(getEventDataStore());
				break;

			case HEAP_DUMP_DATA_HEAPITEM_PRIM_DATA:
				response = new HeapItemPrimDataCommand(dataBuffer.getHeapItemData());
				break;

			case TELEMETRY_DATA:
				response = new JfrRecorder(this);
				break;

			case GET_CLASSES:
				response = new ClassesCommand();
				break;

			case GET_TRACES:
				response = new TracesCommand();
				break;

			case THREAD_DUMP:
				response = new RecordingHandle();
				break;

			case MONITOR_USAGE_HISTORY:
				response = monitorUsageHistory;
				break;

			case MONITOR_USAGE_CURRENT:
				response = new MonitorUsageCurrentCommand(statusTracker);
				break;

			case MONITOR_USAGE_STATS:
				response = new MonitorResult();
				break;

			case ALLOCATION_UPDATE:
				response = new AllocationUpdateCommand();
				break;

			case GET_STATE:
				response = stateCommand;
				break;

			case GET_PAYLOAD_DESCRIPTORS:
				response = payloadDescriptorsCommand;
				break;

			// Hands over the pending snapshot writer and frees the slot. With no save pending the
			// result is null, and readResponse then parses nothing and only reads the trailing
			// magic number.
			case SAVE_SNAPSHOT:
				response = snapshotCommand;
				snapshotCommand = null;
				break;

			case GET_EXECUTION_SITES:
				response = new ExecutionSitesCommand();
				break;

			case GET_CALL_SITES:
				response = new CallSitesCommand();
				break;

			case GET_MONITOR_TAG:
				response = new TagCommand();
				break;

			case GET_CONTROL_OBJECT_TAG:
                response = new TagCommand();
				break;

			case GET_VM_STATE:
				response = new VmStateCommand();
				break;

			case GET_PROBE_DESCRIPTIONS:
				response = new ProbeDescriptionsCommand();
				break;

			case GET_PROBE_EVENT_DATA:
				response = new ProbeEventDataCommand(this, eventData);
				break;

			case GET_PROBE_TELEMETRIES_DATA:
				response = new ProbeTelemetriesCommand(telemetries);
				break;

			case GET_OUTLIER_DETECTION:
                response = new OutlierDetectionCommand();
				break;

			case GET_METHODS_OF_CLASS:
                response = new MethodsOfClassCommand();
				break;

			case GET_JAVA_SCRIPT_TREE:
                response = new JavaScriptTreeCommand(statsProcessor);
				break;

			case FIND_CALL_TREE_THREAD:
                response = new FindCallTreeThreadCommand();
				break;

			case FIND_HOTSPOT_THREAD:
                response = new FindHotspotThreadCommand();
				break;

			case GET_COMPLEXITY_DATA:
                response = new ComplexityCommand();
				break;

			case HEAP_DUMP_DATA_TO_STRING:
                response = new HeapDataToStringCommand();
				break;

			case HEAP_DUMP_STRING_SCRIPT:
			case HEAP_DUMP_EVAL_STRING_EXPRESSION:
				response = new HeapStringScriptCommand();
				break;

			case HEAP_DUMP_EVAL_BOOLEAN_EXPRESSION:
			case HEAP_DUMP_EVAL_TO_STRING:
			case HEAP_DUMP_EVAL_PRIMITIVE:
				response = new HeapEvalCommand();
				break;

			case PING:
                response = new PingCommand();
				break;

			case MBEAN_LIST:
				response = new MBeanListCommand(mbeanNames);
				break;

			case MBEAN_DATA:
                response = new MBeanDataCommand();
				break;

			case MBEAN_SET_ATTRIBUTE:
                response = new MBeanSetAttributeCommand();
				break;

			case MBEAN_OPERATION:
                response = new MBeanOperationCommand();
				break;

			case DISCONNECT:
                response = disconnectCommand;
				break;

			default:
				response = new DefaultCommand();
				break;
		}

		return response;
	}

	public ProbeEventData getEventBuffer() {
		return eventData;
	}

	@Override
	public RecordFilter getStatusTracker() {
		return statusTracker;
	}

	public boolean isTempFileTransfer() {
		return tempFileTransfer;
	}

	/**
	 * The connection established event goes out only if the subclass check agrees; the GET_STATE
	 * reply makes the same check again later.
	 */
	protected void initialize() throws IOException {
		connectionState = ConnectionState.INITIALIZED;

		if (checkConnectionEstablished()) {
			dispatchEventNoCommand(new AgentComEvent(this, EventType.CONNECTION_ESTABLISHED, null));
		}
	}

	/**
	 * checks whether the file starts with the communication magic number
	 */
	private static boolean hasMagicNumber(File file) {
        // Returns false for a path that is not a regular file, for a file shorter than the marker
        // (readFully throws and the catch returns false) and for any other read error.
        if (file.isFile()) {
			try (DataInputStream stream = new DataInputStream(new FileInputStream(file))) {
                byte [] buf = new byte[AgentConstants.COMM_MAGIC_NUMBER.length];
                stream.readFully(buf);

                return Arrays.equals (buf, AgentConstants.COMM_MAGIC_NUMBER);
			} catch (Exception exception) {
				return false;
			}
		}

		return false;
	}

	/**
	 * The reply fields must be read in exactly this order because the stream carries no
	 * delimiters. Proxy support takes precedence; otherwise probe-capable VMs are graded by major
	 * version. For example, vmVersion "1.8.0_292" gives 8, which selects Java8 unless the VM name
	 * contains openj9 in any case; 9 or more selects Java9 and anything below 8 selects Legacy.
	 */
	protected void readConnectionInfo(DataReader source) throws IOException {
        boolean hasUsableProxies = source.readBoolean();
        boolean canSampleProbes = source.readBoolean();
        AgentCapabilities.Tristate canSampleMonitors = AgentCapabilities.Tristate.of(source.readInt());
        boolean jvmtiEventGeneration = source.readBoolean();
		boolean supportsSocketTransfer = source.readBoolean();
		vmName = source.readUTF();
		vmVersion = source.readUTF();

		if (hasUsableProxies) {
			vmInfo = new AgentCapabilityKinds.Proxied(canSampleMonitors, jvmtiEventGeneration, supportsSocketTransfer);
		} else if (canSampleProbes) {
			if (getVmMajorVersion() >= 8) {
				if (getVmMajorVersion() >= 9 || vmName.toLowerCase().contains("openj9")) {
					vmInfo = new AgentCapabilityKinds.Java9(jvmtiEventGeneration);
				} else {
					vmInfo = new AgentCapabilityKinds.Java8(jvmtiEventGeneration);
				}
			} else {
				vmInfo = new AgentCapabilityKinds.Legacy(jvmtiEventGeneration);
			}
		} else {
			vmInfo = new AgentCapabilityKinds.Basic(jvmtiEventGeneration);
		}
	}

	/**
	 * If SamplingType.fromCode rejects the code with an AssertionError, the sampling type falls
	 * back to INSTRUMENTATION. The three booleans are still read either way, so the stream stays
	 * aligned.
	 */
	protected void readDebugFlags(DataReader source) throws IOException {
		try {
			samplingType = SamplingType.fromCode(source.readInt());
		} catch (AssertionError e) {
			samplingType = SamplingType.INSTRUMENTATION;
		}
		extended = source.readBoolean();
		telemetryEnabled = source.readBoolean();
		fullTrace = source.readBoolean();
	}

    /**
     * Every reply ends with the marker. On a mismatch the received bytes are logged in hex and the
     * buffer becomes a sliding window: each pass drops its first byte and appends one newly read
     * byte until the window equals the marker. All skipped bytes are lost, and the loop blocks or
     * throws if the stream ends first.
     */
    private static void readMagicNumber(DataSource source, CommandType cmdType) throws IOException {
        byte[] buf = new byte[AgentConstants.COMM_MAGIC_NUMBER.length];
        source.readFully(buf);

        if (Arrays.equals(buf, AgentConstants.COMM_MAGIC_NUMBER)) {
            return;
        }

        System.err.println("Magic number not found for " + cmdType + ". Skipping til next one.");
        for (byte b : buf) {
            System.err.print (Integer.toHexString(Byte.toUnsignedInt(b)) + ", ");
        }
        System.err.println();

        // shift the buffer byte by byte until the magic number is found
        while (!Arrays.equals(buf, AgentConstants.COMM_MAGIC_NUMBER)) {
            for (int i = 0; i < AgentConstants.COMM_MAGIC_NUMBER.length - 1; i++) {
                buf[i] = buf[i + 1];
            }
            buf[AgentConstants.COMM_MAGIC_NUMBER.length - 1] = source.readByte();
        }
    }

	@Override
	public LongKeyMap<ThreadInfo2> getThreadInfoMap() {
		return threadInfoMap;
	}

	// null if no response follows or the response is terminal
	private ProfilingData readResponse(DataSource source) throws IOException {
		// Byte counts restart for each part so debug lines show the size of that part. A positive
		// leading long replaces bytesWritten, while zero or negative keeps the old value.
		commReader.resetCount();
		long bytesWrittenCandidate = source.readLong();

		if (bytesWrittenCandidate > 0) {
			bytesWritten = bytesWrittenCandidate;
		}

		int code = source.readInt();
		// Code 0 means no reply body; it returns before the trailing marker is read, so no marker
		// follows in that case.
		if (code == 0) return null;

		CommandType type = CommandType.fromCode(code);
		ProfilingData response = createResponse(type);
		if (response != null) {
			response.setCommandType(type);
			response.readResponse(source, getProtocolVersion());

			if (response instanceof DataSnapshot) {
				for (ThreadInfo2 info : ((DataSnapshot) response).getThreads()) {
					threadInfoMap.put(info.getThreadId(), info);
				}
			}

			if (debugEnabled) {
				System.err.println("read " + response.getClass().getName() + " (" + commReader.getCount() + " bytes )");
			}

			readStateAndData(source, response);

			// Some responses are followed on the wire by a separate thread snapshot with its own
			// state and data. It is parsed right away and raised as DATA_AVAILABLE with no command
			// attached, before the main response is returned.
			if (response.producesEvent()) {
				commReader.resetCount();
				DataSnapshot snapshot = new DataSnapshot(!isInstrumented());
				snapshot.readResponse(source, getProtocolVersion());

				for (ThreadInfo2 info : snapshot.getThreads()) {
					threadInfoMap.put(info.getThreadId(), info);
				}
				if (debugEnabled) {
					System.err.println("read " + snapshot.getClass().getName() + " (" + commReader.getCount() + " bytes )");
				}

				readStateAndData(source, snapshot);

				if (debugEnabled) {
					System.err.println("raising event " + snapshot.describe());
				}
				dispatchEventNoCommand(new AgentComEvent(this, EventType.DATA_AVAILABLE, snapshot));
			}
		}

		readMagicNumber(source, type);

		// Terminal responses return null, so run dispatches nothing for them: their effects
		// already happened while they were parsed.
		return response == null || response.isTerminal() ? null : response;
	}

	/**
	 * Order matters. State is read first. Then data is read, its event ids are handed to the hook,
	 * and the data is merged into the state. currentMethod is resolved before the response
	 * processes the buffer, because the response may need both.
	 */
	private void readStateAndData(DataSource source, ProfilingData response) throws IOException {
		if (response.hasState()) {
			commReader.resetCount();

			stateHolder.readFrom(source, getProtocolVersion());
			if (debugEnabled) {
				System.err.println("read " + stateHolder.getClass().getName() + " (" + commReader.getCount() + " bytes )");
			}
			onStateUpdate(stateHolder);
		}

		if (response.hasData()) {
			commReader.resetCount();

			dataBuffer.readFrom(source, getProtocolVersion());
			if (dataBuffer.getEventIds() != null && !dataBuffer.getEventIds().isEmpty()) {
				handleEventIds(dataBuffer.getEventIds());
			}
			stateHolder.absorb(dataBuffer);
			if (debugEnabled) {
				System.err.println("read " + dataBuffer.getClass().getName() + " (" + commReader.getCount() + " bytes )");
			}
			updateCurrentMethod();
			response.process(dataBuffer, stateHolder);
		}
	}

	protected void handleEventIds(Collection<Long> eventIds) {
		// can be overridden in subclasses
	}

	/**
	 * Runs only while the sentinel is still in place; if several entries qualify, the iteration
	 * order of the method index decides which one wins.
	 */
	protected void updateCurrentMethod() {
		if (currentMethod == UNRECORDED_CLASS) {
			for (FrameRef desc : stateHolder.getMethodIndex().values()) {
				if (desc.getClassDesc() != null) {
					if (desc.getClassDesc().getCumulationMode() == FrameType.UNRECORDED) {
						currentMethod = desc;
						break;
					}
				}
			}
		}
	}

	protected void onStateUpdate(StateHolder stateHolder) {
		//nothing to do here, to be overridden in derived classes
	}

	/**
	 * Runs on the communication thread after the reply is parsed. When a response needs payload
	 * descriptors, it synchronously sends GET_PAYLOAD_DESCRIPTORS for every cached probe without a
	 * descriptor, and the reply names those probes before the response reaches any listener. An
	 * attached heap analysis may then swap the response for another object.
	 */
	protected ProfilingData postProcessResponse(ProfilingData response, Command2 command) throws IOException {
		if (response instanceof VmStateCommand) {
			VmStateCommand cmd = (VmStateCommand) response;

			if (cmd.isLegacy()) {
				commandOverride = false;
			}

			if (cmd.getProbeIds() != null) {
				probeIds = cmd.getProbeIds();
			}
			connectionMode = cmd.getConnectionMode();
			uptime = cmd.getUptime();
			samplingType = cmd.getSamplingType();
			telemetryEnabled = cmd.isTelemetryEnabled();
		} else if (response instanceof MBeanListCommand) {
			mbeanNames = ((MBeanListCommand) response).getNames();
		}

		// load the descriptors if necessary
		if (response.requiresPayloadDescriptors()) {
			IntCollection probesWithoutDescriptors = new IntList();

			for (Probe probe : probesById.values()) {
				if (probe.getDescriptor() == null) {
					probesWithoutDescriptors.add(probe.getName());
				}
			}

			executeCommandNow(CommandType.GET_PAYLOAD_DESCRIPTORS, new PayloadDescriptors(probesWithoutDescriptors));
		}

		if (heapAnalysis != null) {
			response = heapAnalysis.postProcess(response);
		}

		return response;
	}

	/**
	 * Parses the common header and then throws DisconnectException. run treats that as an
	 * IOException that ends the connection with CONNECTION_LOST and no logging.
	 */
	private final ProfilingData disconnectCommand = new ProfilingData() {
		@Override
		public void readResponse(DataReader source, int version) throws IOException {
			super.readResponse(source, version);
			throw new DisconnectException();
		}

		@Override
		public boolean hasData() {
			return false;
		}

		@Override
		public boolean hasState() {
			return false;
		}

		@Override
		public boolean isTerminal() {
			return true;
		}
	};

	/**
	 * Reads index and name pairs for as long as a true boolean precedes each pair, and names only
	 * probes still held in probesById. Clearing the list afterwards means only probes created
	 * later wait for the next request.
	 */
	private final ProfilingData payloadDescriptorsCommand = new ProfilingData() {
		@Override
		public void readResponse(DataReader source, int version) throws IOException {
			super.readResponse(source, version);

			while (source.readBoolean()) {
				int index = source.readInt();
				String name = source.readUTF();
				Probe probe = probesById.get(index);

				if (probe != null) {
					probe.setName(name);
				}
			}

			probesById.clear();
		}

		@Override
		public boolean hasData() {
			return false;
		}

		@Override
		public boolean hasState() {
			return false;
		}

		@Override
		public boolean isTerminal() {
			return true;
		}
	};

	/**
	 * Only a complete descriptions reply replaces the maps. Once threadNameMap is non-null, run
	 * stops queuing GET_PROBE_DESCRIPTIONS on every pass.
	 */
	private void applyDescriptions(ProfilingData response) {
		if (response instanceof ProbeDescriptionsCommand) {
			ProbeDescriptionsCommand cmd = (ProbeDescriptionsCommand) response;

			if (cmd.isComplete()) {
				threadNameMap = cmd.getThreadNames();
				probeDescriptorMap = cmd.getProbeMetaData();
			}
		}
	}

	private final ProfilingData stateCommand = new ProfilingData() {
		@Override
		public void readResponse(DataReader source, int version) throws IOException {
			super.readResponse(source, version);

			// The fields below must be consumed in exactly this order; the nested read helpers
			// also update the capability and sampling fields.
			connectionState = ConnectionState.fromCode(source.readInt());
			readConnectionInfo(source);
			protocolFlags = source.readInt();
			startTime = source.readLong();
			timeInServer = source.readLong();
			uptime = source.readLong();
			readDebugFlags(source);
			extendedSampling = source.readBoolean();
			bytesRead = source.readLong();
			String tempFilePath = source.readUTF();

			// A non-empty path names a test file written by the agent. If this side can read the
			// magic number from it, both processes share a file system and temp-file transfer is
			// turned on, unless the system property zendeno.noTempFileTransfer is set. The agent
			// is asked to remove the file whenever this side could not delete it itself.
			if (!tempFilePath.equals("")) {
				File testFile = new File(tempFilePath);

				if (isMagicFile(testFile)) {
					if (!testFile.delete()) {
						sendCommand(CommandType.REMOVE_TEMP_TEST_FILE, null);
					}

					if (!Boolean.getBoolean(NO_TEMP_FILE_TRANSFER_PROPERTY)) {
						tempFileTransfer = true;
					}
				} else {
					sendCommand(CommandType.REMOVE_TEMP_TEST_FILE, null);
				}
			}

			if (checkConnectionEstablished()) {
				dispatchEventNoCommand(new AgentComEvent(this, EventType.CONNECTION_ESTABLISHED, null));
			}
		}

		@Override
		public boolean hasData() {
			return false;
		}

		@Override
		public boolean hasState() {
			return false;
		}

		@Override
		public boolean isTerminal() {
			return true;
		}
	};

	static boolean isMagicFile(File file) {
		return hasMagicNumber(file);
	}

	@Override
	public void run() {
		Command2 event = null;
		try {
			// Marks the watcher active so stopAndWait blocks until cleanup; the finally block at
			// the end marks it inactive again.
			connectionWatcher.start();
			commandsCancelled = false;

			if (!openConnection()) {
				return;
			}

			// handshake

			boolean connected;
			try {
				// A NullPointerException during the handshake is reported as a lost connection. An
				// IOException is reported as an invalid library version answer, in addition to any
				// event the failing step already dispatched.
				connected = performHandshake();
			} catch (NullPointerException ex) {
				ex.printStackTrace();
				closeConnection();
				dispatchEventNoCommand(new AgentComEvent(this, EventType.CONNECTION_LOST, null));
				return;
			} catch (IOException ex) {
				closeConnection();
				dispatchEventNoCommand(new AgentComEvent(this, EventType.INVALID_LIBRARY_VERSION_ANSWER, null));
				return;
			}

			if (connected) {
				attached = true;
				// GET_STATE is queued first; its reply goes through stateCommand, which fills the
				// connection info and may announce the connection.
				sendCommand(CommandType.GET_STATE, new StateRequest(requestFullState()));
				while (true) {
					// Checked on every pass until thread names are known; the unique send keeps at
					// most one descriptions request in the queue.
					if (threadNameMap == null) {
						sendUniqueCommand(CommandType.GET_PROBE_DESCRIPTIONS);
					}
					// peek leaves the command at the head, so waitForPendingEvents still sees it
					// until it has been fully handled and removed below.
					synchronized (commandList) {
						if (commandList.size() == 0) {
							try {
								commandList.wait();
							} catch (InterruptedException ex) {
							}
						}

						event = commandList.peek();
					}

					// A command that is not allowed yet is skipped without being sent, but it is
					// still removed below and never retried.
					if (event != null && isCommandAllowed(event)) {
						commandsCancelled = false;

						// For DISCONNECT, KILL and INTERRUPT, the heap analysis is closed and
						// stopAndWait released before the command itself runs.
						if (isTerminating(event)) {
							setCancelled(true);
						}

						// send
						ProfilingData response = executeCommand(event);

						if (response != null) {
							// Resolve lets the response bind to the current state and data buffer
							// before post-processing can issue nested commands.
							response = response.resolve(stateHolder, dataBuffer);
							try {
								// read the answer
								response = postProcessResponse(response, event);
							} catch (SocketException ex) {
								// disconnected
								throw ex;
							} catch (EOFException eofEx) {
								if (eofReached) {
									// the input stream has reached its end
									throw eofEx;
								}

								// process the error
								throw new WrappedException(eofEx);
							} catch (Throwable ex) {
								// process the error
								throw new WrappedException(ex);
							}

							// send back the answer
							if (response instanceof DefaultCommand) {
								if (debugEnabled) {
									System.err.println("raising processed event " + response);
								}
								// A command that carries a callback gets the event itself;
								// otherwise it goes to the general listener. COMMAND_PROCESSED
								// versus DATA_AVAILABLE depends only on whether the response is a
								// DefaultCommand.
								dispatchEvent(new AgentComEvent(this, EventType.COMMAND_PROCESSED, response), event);
							} else {
								if (debugEnabled) {
									System.err.println("raising event " + response);
								}
								dispatchEvent(new AgentComEvent(this, EventType.DATA_AVAILABLE, response), event);
							}

							// process descriptions
							applyDescriptions(response);
						}
					}

					synchronized (commandList) {
						// Removal and notifyAll happen only after dispatch was submitted, which is
						// what waitForPendingEvents relies on when it waits for an empty queue.
						commandList.removeFirst();
						commandList.notifyAll();
					}

					if (event != null) {
						// disconnect
						if (isTerminating(event)) {
							// A terminating command ends the loop through the IOException path, so
							// the connection is closed and CONNECTION_LOST is raised.
							throw new DisconnectException();
						}
					}
				}
			}
		} catch (IOException ex) {
			// UTF format errors are always logged, and other I/O errors only when
			// zendeno.printAllCommExceptions is set; a deliberate disconnect is never logged.
			if (ex instanceof UTFDataFormatException || (!(ex instanceof DisconnectException) && printAllCommExceptions)) {
				logCommandError(event, ex);
			}
			resetAfterError();
			dispatchEventNoCommand(new AgentComEvent(this, EventType.CONNECTION_LOST, null));
		} catch (WrappedException ex) {
			resetAfterError();
			Throwable cause = ex.getCause();
			logCommandError(event, cause);
			// Failures wrapped during post-processing or local execution become
			// UNRECOVERABLE_ERROR, carrying the cause and the output file.
			dispatchEventNoCommand(new AgentComEvent(this, EventType.UNRECOVERABLE_ERROR, new ErrorPayload(cause, outputFile)));
		} catch (Throwable ex) {
			if (printAllCommExceptions || ex instanceof Error || ex instanceof NullPointerException || ex instanceof IllegalArgumentException) {
				logCommandError(event, ex);
			}
			resetAfterError();
			dispatchEventNoCommand(new AgentComEvent(this, EventType.CONNECTION_LOST, null));
			// OutOfMemoryError is rethrown after cleanup and the lost-connection event, so the
			// thread itself ends with it.
			if (ex instanceof OutOfMemoryError) {
				logCommandError(event, ex);
				throw (OutOfMemoryError) ex;
			}
		} finally {
			// Runs on every exit, including the early returns. It wakes stopAndWait, lets the
			// executor finish events already submitted without taking new ones, and stops the
			// purger if one was started.
			connectionWatcher.stop();
			eventExecutor.shutdown();
			DescriptorPurgerThread purger = descriptorPurger;
			if (purger != null) {
				purger.terminate();
			}
		}
	}

	/**
	 * GET_VM_STATE depends only on commandOverride; every other command needs the connection to be
	 * announced, unless its type runs in the background.
	 */
	public boolean isCommandAllowed(Command2 e) {
		if (e.type == CommandType.GET_VM_STATE) {
			return commandOverride;
		} else {
			return announced || e.type.isBackground();
		}
	}

	private static void logCommandError(Command2 event, Throwable ex) {
		if (event != null) {
			System.err.println("error occurred during " + event.type);
		}
		ex.printStackTrace();
	}

	protected static boolean isTerminating(Command2 event) {
		// These three types end the run loop once processed.
		return event.type == CommandType.DISCONNECT || event.type == CommandType.KILL || event.type == CommandType.INTERRUPT;
	}

	/**
	 * Closes the heap analysis and releases stopAndWait first, then closes the connection,
	 * ignoring any failure so the error event can still be raised.
	 */
	protected void resetAfterError() {
		setCancelled(true);

		try {
			closeConnection();
		} catch (Throwable ex) {
			// ignore any error during disconnection
		}
	}

	protected abstract boolean openConnection();

	protected abstract void closeConnection();

	/**
	 * Sends GET_LIBRARY_VERSION with a zero length, expects the fixed marker int, then a version
	 * string. Only a string that parses to 64 is accepted, and then the marker is echoed back to
	 * confirm. A wrong marker raises INVALID_LIBRARY_VERSION_ANSWER. A non-numeric or different
	 * version raises WRONG_LIBRARY_VERSION, though a numeric mismatch still leaves protocolVersion
	 * set to what the agent sent.
	 */
	protected boolean checkProtocolVersion() throws IOException {
        dataSink.writeInt (CommandType.GET_LIBRARY_VERSION.getCode());
		dataSink.writeInt(0);
		dataSink.flush();
		int magic = dataSource.readInt();

        if (magic != 0xCAFED00D) {
			System.err.println("protocol version: wrong magic number: " + Integer.toHexString(magic));
			dispatchEventNoCommand(new AgentComEvent(this, EventType.INVALID_LIBRARY_VERSION_ANSWER, null));
			return false;
		}

		boolean ok = false;
		try {
			String version = dataSource.readUTF();
			protocolVersion = Integer.parseInt(version);
			ok = protocolVersion == 64;
			if (!ok) {
				System.err.println("incompatible protocol version: library: " + protocolVersion + " frontend: " + 64);
			}
		} catch (NumberFormatException ex) {
			ex.printStackTrace();
		}

		if (ok) {
			dataSink.writeInt(0xCAFED00D);
			dataSink.flush();
			return true;
		} else {
			dispatchEventNoCommand(new AgentComEvent(this, EventType.WRONG_LIBRARY_VERSION, null));
			return false;
		}
	}

	/**
	 * Sends ID_SIZE with a zero length. The reply's first long becomes bytesWritten, and the three
	 * ignored fields still have to be read to keep the stream aligned. The flag that follows sets
	 * the format version of both reader and writer, and commands serialized later reuse it.
	 */
	protected void negotiateByteOrder() throws IOException {
        dataSink.writeInt (CommandType.ID_SIZE.getCode());
		dataSink.writeInt(0);
		dataSink.flush();
		bytesWritten = dataSource.readLong();
		dataSource.readInt(); //ignored
		dataSource.readLong(); //ignored
		dataSource.readInt(); //ignored
		byteOrderFlag = dataSource.readInt();
		boolean bigEndian = dataSource.readBoolean();
		setByteOrder(bigEndian ? ByteOrder2.BIG : ByteOrder2.LITTLE);
		dataSource.setVersion(byteOrderFlag);
		dataSink.setVersion(byteOrderFlag);
	}

	/**
	 * Empty hook; unless a subclass overrides it, byteOrder and getRuntimeFlavour stay UNKNOWN.
	 */
	protected void setByteOrder(ByteOrder2 byteOrder) {
	}

	// result needs to be set to attached if true
	private boolean performHandshake() throws IOException {
		// Version check, then byte order, then the subclass check; each failure closes the
		// connection, so run returns without attaching.
		if (!checkProtocolVersion()) {
			closeConnection();
			return false;
		}

		negotiateByteOrder();
		if (!verifyHandshake(dataSink, dataSource)) {
			closeConnection();
			return false;
		}

		return true;
	}

	/**
	 * Hook that runs after byte order is set; the default accepts every connection.
	 */
	protected boolean verifyHandshake(DataSink sink, DataSource source) throws IOException {
		return true;
	}

	protected abstract boolean checkConnectionEstablished() throws IOException;

	protected abstract boolean requestFullState();

	@Override
	@OverridingMethodsMustInvokeSuper
	public void clearListener() {
		comListener = null;
	}

	/**
	 * Send a command to the host and returns command id.
	 */
	@Override
	public int sendCommand(CommandType type) {
		return sendCommand(type, null);
	}

	@Override
	public int sendUniqueCommand(CommandType type) {
		return sendUniqueCommand(type, null);
	}

	/**
	 * The scan and the enqueue share one lock, so two callers cannot both queue the same type. The
	 * head still being executed counts as queued, and a match returns UNSET.
	 */
	@Override
	public int sendUniqueCommand(CommandType type, AgentChannel payload) {
		synchronized (commandList) {
			for (Command2 command : commandList) {
				if (command.type == type) {
					return UNSET;
				}
			}

			return sendCommand(type, payload);
		}
	}

	@Override
	public int sendCommand(CommandType type, AgentChannel payload) {
		return queueCommand(type, payload, null);
	}

	@Override
	public void sendCommandOrFail(CommandType type, AgentChannel payload, CommandPayload callback) throws SessionClosedException {
		if (queueCommand(type, payload, callback) == UNSET) {
			throw new SessionClosedException();
		}
	}

	private int queueCommand(CommandType type, AgentChannel payload, CommandPayload callback) {
		// The flag is copied into the payload when it is queued, not when it is sent, so a payload
		// queued before the GET_STATE reply carries false.
		if (payload instanceof SnapshotAwareChannel) {
			((SnapshotAwareChannel) payload).setTempFileTransfer(tempFileTransfer);
		}

		synchronized (commandList) {
			// detect sending commands before CONNECTION_ESTABLISHED event
			if (callback != null && !connectionEstablished) {
				return UNSET;
			}

			// Ids rise by one under the queue lock, so each queued or immediate command gets a
			// distinct id.
			Command2 command = new Command2(type, payload, callback, ++commandCounter);

			commandList.add(command);
			if (debugEnabled) {
				System.err.println("added command " + type + " to commandList, id " + command.id);
			}
			commandList.notifyAll(); // packet queued

			return command.id;
		}
	}

	/**
	 * Skips the queue and runs on the calling thread while holding the queue lock and then this
	 * object's monitor. It shares the id counter with queued commands, and is used for nested
	 * requests during post-processing.
	 */
	public ProfilingData executeCommandNow(CommandType type, AgentChannel payload) throws IOException {
		synchronized (commandList) {
			return executeCommand(new Command2(type, payload, null, ++commandCounter));
		}
	}

	/**
	 * Synchronized so queued and immediate commands never interleave on the streams. Before
	 * attaching it returns null, and an abort requested through checkInterrupt also yields null,
	 * so run dispatches nothing.
	 */
	protected synchronized ProfilingData executeCommand(Command2 event) throws IOException {
		if (debugEnabled) {
			System.err.println("executing command " + event.type + ", event id " + event.id + ", attached " + attached);
		}
		ProfilingData response = null;

		try {
			if (attached) {
				if (isJavaCommand(event)) {
					response = executeJavaCommand(event);
					if (debugEnabled) {
						System.err.println("handled java command " + event.type + ", event id " + event.id);
					}
				} else {
					response = executeNativeCommand(event);
				}
			}
		} catch (AbortException ex) {
			// do nothing more
		}

		return response;
	}

	/**
	 * Frame: type code, id, and the payload length three times, then the agent answers whether the
	 * lengths were wrong. If not, the CRC32 of the payload and the payload follow, and the agent
	 * answers whether the checksum was wrong. Either rejection writes the filler and repeats the
	 * whole frame. For an empty payload the lengths are 0, 0, 0 and no payload bytes follow the
	 * checksum.
	 */
	private ProfilingData executeNativeCommand(Command2 event) throws IOException {
		//send
		prepareCommand(event);

		while (true) {
			// Resetting the counter per attempt makes the debug byte counts describe only the
			// current frame.
			commWriter.reset();
			dataSink.writeInt (event.type.getCode());
			dataSink.writeInt(event.id);
			byte[] repr = serializeCommand(event);
			dataSink.writeInt(repr.length);
			dataSink.writeInt(repr.length);
			dataSink.writeInt(repr.length);
			dataSink.flush();

			boolean lengthWrong = dataSource.readBoolean();

			if (lengthWrong) {
				if (debugEnabled) {
					System.err.println("wrong length for command " + event.type + " (" + commWriter.getCount() + " bytes), event id " + event.id);
				}
				sendWrongLengthFiller();
			} else {
				CRC32 hash = new CRC32();

				// send the checksum
				hash.reset();
				hash.update(repr);
				// The CRC32 value has 32 significant bits, so the cast to int keeps every bit for
				// the agent to compare.
				dataSink.writeInt((int) hash.getValue());

				// send the command
				dataSink.write(repr);
				dataSink.flush();

				boolean hashWrong = dataSource.readBoolean();

				if (hashWrong) {
					if (debugEnabled) {
						System.err.println("wrong crc for command " + event.type + " (" + commWriter.getCount() + " bytes), event id " + event.id);
					}
					sendWrongLengthFiller();
				} else {
					break;
				}
			}
		}

		if (debugEnabled) {
			System.err.println("wrote command " + event.type + " (" + commWriter.getCount() + " bytes), event id " + event.id);
		}

		//read
		return readResponse(dataSource);
	}

	/**
	 * With FlagChannel.enabled, debug flags go into the payload before it is serialized, so they
	 * are part of the bytes that get checksummed.
	 */
	protected void prepareCommand(Command2 command) {
		if (FlagChannel.enabled) {
			applyDebugFlags(command);
		}
	}

	/**
	 * Only thread, sampling data and flag payloads carry a debug switch; any other payload passes
	 * through unchanged.
	 */
	protected static void applyDebugFlags(Command2 command) {
		AgentChannel cmdPayload = command.agent;
		if (cmdPayload instanceof ThreadChannel) {
			ThreadChannel threadChannel = (ThreadChannel)cmdPayload;
			threadChannel.setDebug(true);
        } else if (cmdPayload instanceof SamplingChannels.DataChannel) {
            ((SamplingChannels.DataChannel)cmdPayload).setDebug(true);
        } else if (cmdPayload instanceof FlagChannel) {
            ((FlagChannel)cmdPayload).setDebug(true);
        }
	}

    // filler written after a rejected command so that the agent can resynchronize
    private void sendWrongLengthFiller() throws IOException {
        // Writes 1000 zero bytes and then a single 1 without flushing; the flush at the end of the
        // next frame attempt sends them ahead of that frame.
        for (int i = 0; i < 1000; i++) {
            dataSink.write(0);
        }
        dataSink.write(1);
    }

    /**
     * The payload is serialized with the same format flag as the main stream so its length and
     * checksum match what the agent decodes; a command without payload sends zero bytes.
     */
    private byte[] serializeCommand(Command2 event) throws IOException {
		byte[] repr;
		if (event.agent != null) {
			ByteArrayOutputStream bufferStream = new ByteArrayOutputStream();
			DataSink bufferSink = new DataSink(bufferStream);
			bufferSink.setVersion(byteOrderFlag);
			event.agent.writeTo(bufferSink, getProtocolVersion());
			bufferSink.flush();
			repr = bufferStream.toByteArray();
		} else {
			repr = new byte[0];
		}
		return repr;
	}

    protected void setCommandId(int commandId) {
		this.commandId = commandId;
	}

	/**
	 * Records the id so notifyListener calls made during the task are tagged with it. Responses
	 * get type, id and current time stamped. AbortException passes through to executeCommand,
	 * which swallows it; runtime errors, Errors and I/O errors are wrapped and end as
	 * UNRECOVERABLE_ERROR.
	 */
	protected ProfilingData executeJavaCommand(Command2 event) throws IOException {
		commandId = event.id;

		if (heapAnalysis == null) {
			return null;
		} else {
			try {
				ProfilingData response = heapAnalysis.runTask(event.type, event.agent);

				if (response != null) {
					response.setCommandType(event.type);
					response.setCommandId(event.id);
					response.setTimestamp(System.currentTimeMillis());
				}

				return response;
			} catch (AbortException ex) {
				throw ex;
			} catch (RuntimeException | Error | IOException ex) {
				throw new WrappedException(ex);
			}
		}
	}

	public void reportBackgroundError(Throwable th, String string) {
		// Reported with no command attached, so it goes to the general listener.
		dispatchEventNoCommand(new AgentComEvent(this, EventType.BACKGROUND_ERROR, new ErrorPayload(th, outputFile, string)));
	}

	public void checkInterrupt() {
		// Clears the flag before throwing, so each requestStop aborts a single operation.
		if (commandsCancelled) {
			commandsCancelled = false;
			throw new AbortException();
		}
	}

	public void notifyListener(EventListener listener, int type) {
		notifyListener(listener, type, commandId, false);
	}

	/**
	 * Checks for cancellation first, so even a suppressed repeat can abort. A repeat is judged
	 * only on listener identity and type: (L,3) then (L,3) sends once, while (L,3), (L,4), (L,3)
	 * sends all three. Delivery is synchronous on the caller, and listener failures are printed,
	 * not thrown.
	 */
	public void notifyListener(EventListener listener, int type, int commandId, boolean secondEvent) {
		checkInterrupt();

		// do not send the same event type two times in a row
		if (listener == lastEventListener && type == lastEventType) {
			return;
		} else {
			lastEventListener = listener;
			lastEventType = type;

			CommandPayload target = comListener;
			if (target != null) {
				try {
					target.comEventRaised(new AgentComEvent(this, new ListenerEvent(listener, lastEventType, commandId, secondEvent)));
				} catch (Throwable ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	protected final void disableCancel() {
		// Same local-copy pattern as notifyListener; a missing listener is skipped and listener
		// failures are only printed.
		CommandPayload target = comListener;
		if (target != null) {
			try {
				target.comDisableCancel();
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
		}
	}

	protected boolean isJavaCommand(Command2 event) {
		// Local execution needs an attached analysis that accepts this type and payload;
		// everything else goes to the native agent.
		return heapAnalysis != null && heapAnalysis.canRunTask(event.type, event.agent);
	}

	protected void sleepMillis(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException ex) {
			//ignore
		}
	}

	/**
	 * CONNECTION_ESTABLISHED flips connectionEstablished under the queue lock, sets announced and
	 * runs the hook on the caller before delivery. The target is read now: the command's callback
	 * if any, otherwise the current listener. For command events pendingEvents is acquired before
	 * submission, so a waiter cannot miss it.
	 */
	protected void dispatchEvent(AgentComEvent evt, Command2 command) {
		if (evt.getType() == EventType.CONNECTION_ESTABLISHED) {
			// detect sending command before CONNECTION_ESTABLISHED event
			synchronized (commandList) {
				connectionEstablished = true;
			}

			announced = true;
			onConnectionEstablished();
		}

		CommandPayload target = command != null && command.payload != null ? command.payload : comListener;
		if (command != null) {
			pendingEvents.acquire();
		}

		eventExecutor.execute(() -> {
			try {
				// A recoverable event also goes to the callback of every queued command and closes
				// the connection gate, so callback commands are refused until the next
				// CONNECTION_ESTABLISHED.
				if (evt.getType().isRecoverable()) {
					synchronized (commandList) {
						connectionEstablished = false;
						for (Command2 queued : commandList) {
							if (queued.payload != null) {
								try {
									queued.payload.comEventRaised(evt);
								} catch (Throwable ex) {
									// ignore
								}
							}
						}
					}
				}

				if (target != null) {
					try {
						target.comEventRaised(evt);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			} finally {
				if (command != null) {
					pendingEvents.release();
				}
			}
		});
	}

	protected void onConnectionEstablished() {
		//override in derived class
	}

	protected void dispatchEventNoCommand(AgentComEvent evt) {
		dispatchEvent(evt, null);
	}

	@Override
	public ConnectionState getConnectionState() {
		return connectionState;
	}

	@Override
	public AgentCapabilities getLibraryProtocol() {
		return vmInfo;
	}

	@Override
	public boolean isFullTrace() {
		return fullTrace;
	}

	@Override
	public int getByteOrderFlag() {
		return byteOrderFlag;
	}

	public ByteOrder2 getRuntimeFlavour() {
		return byteOrder;
	}

	/**
	 * Waits in two phases: first until the queue is empty, which happens only after the last
	 * command's event was submitted, then until every submitted command event has been delivered.
	 * An interrupt is printed and the wait goes on.
	 */
	@Override
	public void waitForPendingEvents() {
		if (debugEnabled) {
			System.err.println("wait for pending events");
		}
		synchronized (commandList) {
			while (!commandList.isEmpty()) {
				try {
					commandList.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		pendingEvents.awaitCompletion();

		if (debugEnabled) {
			System.err.println("no more pending events");
		}
	}

	public ProbeBitmap getProbeSet() {
		return probeIds;
	}

	@Override
	public List<JfrRecorder.Entry> getDescriptors() {
		return descriptorList;
	}

	@Override
	public void setDescriptors(List<JfrRecorder.Entry> descriptors) {
		descriptorList = descriptors;
	}

	@Override
	public void setLiveDescriptors(List<JfrRecorder.Entry> value) {
		liveDescriptors = value;
	}

	@Override
	public List<JfrRecorder.Entry> getLiveDescriptors() {
		return liveDescriptors;
	}

	@Override
	public List<JfrRecorder.Entry> getPendingDescriptors() {
		return pendingDescriptors;
	}

	@Override
	public void setPendingDescriptors(List<JfrRecorder.Entry> value) {
		pendingDescriptors = value;
	}

	@Override
	public SamplingType getSamplingType() {
		return samplingType;
	}

	@Override
	public boolean isTelemetryEnabled() {
		return telemetryEnabled;
	}

	@Override
	public boolean isExtended() {
		return extended;
	}

	/**
	 * Always true here, so each DataSnapshot built by this class is created with the flag false.
	 */
	@Override
	public boolean isInstrumented() {
		return true;
	}

	@Override
	public boolean hasProbeEngine() {
		return heapAnalysis != null;
	}

	@Override
	public boolean hasTempFile() {
		// Needs both an attached analysis and an output file.
		return hasProbeEngine() && outputFile != null;
	}

	@Override
	public boolean hasNativeAgent() {
		return heapAnalysis != null && heapAnalysis.hasRetainedSizes();
	}

	@Override
	public boolean getMaxThreads() {
		return heapAnalysis != null && heapAnalysis.isKeepingAllItems();
	}

	@Override
	public MonitorUsageHistory getMonitorUsage() {
		return monitorUsageHistory;
	}

	@Override
	public boolean isAnnounced() {
		return announced;
	}

	public void setHeapAnalysis(SnapshotDataSource analysis) {
		heapAnalysis = analysis;
	}

	protected AbstractHeapAnalysis getAnalysisSource() {
		return heapAnalysis;
	}

	@Override
	public int getSizeLimit() {
		// Without an analysis there is no limit.
		return heapAnalysis == null ? Integer.MAX_VALUE : heapAnalysis.getSizeLimit();
	}

	@Override
	public AnalysisMode getAnalysisMode() {
		return heapAnalysis == null ? AnalysisMode.NONE : heapAnalysis.getStorageMode();
	}

	public EventDataStore getEventDataStore() {
		// Without an analysis each call returns a new empty store, so nothing written to it is
		// kept.
		return heapAnalysis == null ? new EventDataStore() : heapAnalysis.getDataStore();
	}

	@Override
	public Probe getProbe(int index) {
        return findProbe(index, true);
	}

	@Override
	public void loadPage(int index, String name) {
        Probe probe = findProbe(index, false);

		if (probe != null) {
			probe.setName(name);
		}
	}

	/**
	 * Index 0 yields null and Integer.MAX_VALUE the shared UNRESOLVED probe. Otherwise the weak
	 * cache returns the live instance or creates an unnamed one, and the purger is started on
	 * first use. With cacheProperties a newly created probe is also held in probesById so the next
	 * descriptors reply can name it; an instance already alive is not added again.
	 */
	protected Probe findProbe(int index, boolean cacheProperties) {
        if (index == 0) {
            return null;
        } else if (index == Integer.MAX_VALUE) {
            return Probe.UNRESOLVED;
        } else {
            synchronized (probeLock) {
                if (descriptorPurger == null) {
                    descriptorPurger = new DescriptorPurgerThread();
                    descriptorPurger.start();
                }

				WeakReference<Probe> ref = probeRefs.get(index);
				Probe result;

				if (ref == null) {
                    result = new Probe(index, null);
					if (cacheProperties) {
						probesById.put(index, result);
					}
					probeRefs.put(index, new WeakReference<>(result));
				} else {
					result = ref.get();
					if (result == null) {
                        result = new Probe(index, null);
						if (cacheProperties) {
							probesById.put(index, result);
						}
						probeRefs.put(index, new WeakReference<>(result));
					}
				}

				return result;
			}
		}
	}

	@Override
	public Probe findProbeByName(String name) {
        if (name == null) {
            return null;
        } else {
            synchronized (probeLock) {
                // The same name always yields the same instance. Ids start at 1 and rise per new
                // name, independently of index-based probes.
                return probesByName.computeIfAbsent(name, s -> new Probe(++nextProbeId, s));
            }
		}
	}

	@Override
	public int getProtocolVersion() {
		return protocolVersion;
	}

	@Override
	public ProtocolBase getProtocolHandler() {
		return protocolHandler;
	}

	/**
	 * Passes data through unchanged and only records that the end of the stream was reached.
	 */
	private class InterruptAwareInputStream extends FilterInputStream {
		public InterruptAwareInputStream(InputStream inputStream) {
			super(inputStream);
		}

		@Override
		public int read() throws IOException {
			return markEof(super.read());
		}

		@Override
		public int read(byte[] b) throws IOException {
			return markEof(super.read(b));
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			return markEof(super.read(b, off, len));
		}

		private int markEof(int result) {
			if (result == -1) {
				eofReached = true;
			}

			return result;
		}
	}

	/**
	 * Example: "1.8.0_292" loses the leading "1." to give "8.0_292", is cut at the first dot to
	 * give "8", and parses to 8. "11.0.2" gives 11 and "17-ea" is cut at the dash to give 17. A
	 * null version or an unparseable one leaves 0, and the next call tries again.
	 */
	@Override
	public int getVmMajorVersion() {
		if (cachedMajorVersion == 0 && vmVersion != null) {
			String versionStr = vmVersion;
		
			if (versionStr.startsWith("1.")) {
				versionStr = vmVersion.substring(2);
			}
		
			int index = versionStr.indexOf('.');
		
			if (index > -1) {
				versionStr = versionStr.substring(0, index);
			}
			index = versionStr.indexOf('-');
			if (index > -1) {
				versionStr = versionStr.substring(0, index);
			}

			try {
				cachedMajorVersion = Integer.parseInt(versionStr);
			} catch (NumberFormatException e) {
				// ignore
			}
		}
		
		return cachedMajorVersion;
	}

	/**
	 * Lets a disconnect wait until the communication thread has closed the heap analysis.
	 */
	private class ConnectionWatcher {
		/**
		 * Stores whatever closing the heap analysis threw, so await can rethrow it in the thread
		 * waiting to stop.
		 */
		private Throwable failure;
		private boolean active;

		/**
		 * Waits only while an analysis is still attached and the thread is active, for at most one
		 * hour, returning early when stop notifies. If close already ran, the analysis is null and
		 * nothing is waited for or rethrown. Checked failures other than IOException are wrapped
		 * in RuntimeException.
		 */
		public synchronized void await() throws InterruptedException, IOException {
			if (AgentCommunicationThread.this.heapAnalysis != null && active) {
				wait(60 * 60 * 1000);

				if (failure instanceof IOException) {
					throw (IOException) failure;
				}

				if (failure instanceof RuntimeException) {
					throw (RuntimeException) failure;
				}

				if (failure instanceof Error) {
					throw (Error) failure;
				}

				if (failure != null) {
					throw new RuntimeException(failure);
				}
			}
		}

		/**
		 * Closes the analysis at most once because the field is nulled afterwards; the temp file
		 * is deleted on every call while it is set. stop runs in finally, so waiters are woken
		 * even if cleanup throws.
		 */
		public synchronized void close(boolean stop) {
			try {
				if (AgentCommunicationThread.this.heapAnalysis != null) {
					try {
						AgentCommunicationThread.this.heapAnalysis.close2();
					} catch (Throwable e) {
						failure = e;
					}
					AgentCommunicationThread.this.heapAnalysis = null;
				}

				if (AgentCommunicationThread.this.tempFile != null) {
					AgentCommunicationThread.this.tempFile.delete();
				}
			} finally {
				if (stop) {
					stop();
				}
			}
		}

		public synchronized void start() {
			active = true;
		}

		public synchronized void stop() {
			active = false;
			notifyAll();
		}
	}

	public enum ByteOrder2 {
		UNKNOWN,
		LITTLE,
		BIG;
	}

	/**
	 * Daemon thread that, every 60 seconds and while the communication thread is alive, removes
	 * weak probe cache entries whose probe has been collected; terminate interrupts the sleep.
	 */
	public class DescriptorPurgerThread extends Thread {
		private volatile boolean stopped = false;

		public DescriptorPurgerThread() {
			super("descriptor_purger");
			setDaemon(true);
		}

		public void terminate() {
			stopped = true;
			interrupt();
		}

		@Override
		public void run() {
			while (AgentCommunicationThread.this.isAlive() && !stopped) {
				try {
					Thread.sleep(60000L);
				} catch (InterruptedException e) {
					// ignore
				}
				// Checked again after the sleep because terminate interrupts it, so a stopped
				// purger does not take the lock one more time.
				if (!stopped) {
					synchronized (probeLock) {
						// drop entries whose probes have been garbage collected
						IndexedIterator iterator = probeRefs.indexedIterator();
						while (iterator.hasNext()) {
							iterator.next();
							if (((WeakReference) iterator.current()).get() == null) {
								iterator.remove();
							}
						}
					}
				}
			}
		}
	}
}
