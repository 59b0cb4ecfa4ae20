/*
 * Runs a background thread that exchanges framed binary commands and replies with a profiling
 * agent, and hands each decoded reply to a listener as an event. Subclasses supply the transport
 * through openConnection, closeConnection, initializeSession and queryInitialState. run opens the
 * connection, checks the protocol version, agrees on an id size, then loops over a shared command
 * queue that other threads fill with enqueueCommand or sendUniqueCommand and can wait on with
 * waitForPendingCommands. Each command is either handled locally by an attached HeapAccess handler
 * or serialized with a CRC and sent, after which readResponse picks a result type by command id
 * and resynchronizes on a magic byte sequence. Shared Descriptor objects are also handed out by id
 * or name, held weakly and swept by a daemon thread.
 */
package com.zendeno.core.comm.internal;

import com.zendeno.agent.probe.Descriptor;
import com.zendeno.agent.probe.Probe2;
import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.agent.util.ProfilerDataInput;
import com.zendeno.core.statistics.AnalysisSettings;
import com.zendeno.core.model.CallNode;
import com.zendeno.core.model.PayloadEntry;
import com.zendeno.core.handler.HeapAccess;
import com.zendeno.core.handler.ReadOnlyEventHandler;
import com.zendeno.core.util.io.InputCounter;
import com.zendeno.core.util.io.OutputCounter;
import com.zendeno.core.util.collection.primitive.ReferenceHashMap;
import com.zendeno.core.util.collection.primitive.ReferenceMap;
import com.zendeno.core.util.collection.primitive.ReferenceMapIterator;
import com.zendeno.core.comm.CommandSink;
import com.zendeno.core.comm.CommandType;
import com.zendeno.core.comm.ConnectionState;
import com.zendeno.core.comm.AgentInterface;
import com.zendeno.core.comm.SnapshotConnection;
import com.zendeno.core.comm.VmState;
import com.zendeno.core.comm.command.BooleanCommandData;
import com.zendeno.core.comm.command.RecordingType;
import com.zendeno.core.comm.command.ParameterDataResponse;
import com.zendeno.core.comm.command.analysis.AnalysisRequest;
import com.zendeno.core.comm.event.CommEvent;
import com.zendeno.core.comm.event.CommEvent.CommEventType;
import com.zendeno.core.comm.event.CommEventKind;
import com.zendeno.core.comm.event.CommEventListener;
import com.zendeno.core.comm.response.AllocationHotspotResponse;
import com.zendeno.core.comm.response.AllocationUpdateResponse;
import com.zendeno.core.comm.response.ClassIdContext;
import com.zendeno.core.comm.response.ClassesResponse;
import com.zendeno.core.comm.response.CommResult;
import com.zendeno.core.comm.response.DefaultResponse;
import com.zendeno.core.comm.response.FieldsMessage;
import com.zendeno.core.comm.response.HeapDumpDataToStringResponse;
import com.zendeno.core.comm.response.HeapDumpResponse;
import com.zendeno.core.comm.response.HprofDumpResponse;
import com.zendeno.core.comm.response.InvocationTreeResponse;
import com.zendeno.core.comm.response.MethodGraphResponse;
import com.zendeno.core.comm.response.MonitorIdResponse;
import com.zendeno.core.comm.response.PayloadHotspotResponse;
import com.zendeno.core.comm.response.StringScriptResponse;
import com.zendeno.core.comm.response.RefreshResult;
import com.zendeno.core.comm.response.TracesResponse;
import com.zendeno.core.comm.response.HeapDumpEvalResponse;
import com.zendeno.core.comm.response.MonitorUsageStatsResponse;
import com.zendeno.core.comm.response.HeapItemPrimDataResponse;
import com.zendeno.core.comm.response.ThreadDescriptionsResponse;
import com.zendeno.core.comm.response.ThreadDumpResponse;
import com.zendeno.core.comm.response.ProbeEventDataResponse;
import com.zendeno.core.comm.response.ProbeEventResult;
import com.zendeno.core.comm.response.TelemetryResponse;
import com.zendeno.core.comm.response.TelemetryResponse.TelemetryFilter;
import com.zendeno.core.comm.response.ProbeTelemetriesResponse;
import com.zendeno.core.comm.response.MonitorUsageHistory;
import com.zendeno.core.comm.response.ExpandInvocationNodeResponse;
import com.zendeno.core.comm.response.HeapDumpSetData;
import com.zendeno.core.comm.response.ClassRecordsResponse;
import com.zendeno.core.comm.response.RecordedHeapUsageData;
import com.zendeno.core.comm.response.PayloadInfoResponse;
import com.zendeno.core.comm.response.ObjectTrackingData;
import com.zendeno.core.comm.response.CpuHotspotsData;
import com.zendeno.core.comm.response.SnapshotResponse;
import com.zendeno.core.comm.response.MonitorUsageCurrentResponse;
import com.zendeno.core.comm.response.CallTreeResponse;
import com.zendeno.core.comm.response.ExecutionSitesResponse;
import com.zendeno.core.comm.response.ArrayMessage;
import com.zendeno.core.comm.response.TotalHeapUsageResponse;
import com.zendeno.core.comm.ResponseVisitor;
import com.zendeno.core.comm.response.UnrecoverableErrorInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * protocolWriter and protocolReader stay null until initStreams runs, so a subclass must call it
 * before run reaches the handshake; otherwise run catches the resulting NullPointerException and
 * reports the connection as lost or failed.
 */
public abstract class AgentCommunicationThread extends Thread implements SnapshotConnection, Probe2 {
	/**
	 * Marker expected at the end of each response frame; skipToMagic compares incoming bytes
	 * against these eight bytes to find the next frame boundary.
	 */
	private static final byte[] magicNumber = {(byte)0xbc, (byte)0xc0, (byte)0x89, 0x30,
	                                           0x77, 0x71, 0x17, (byte)0xfa};
    /**
     * Starts UNINITIALIZED, becomes INITIALIZED in initializeConnection, and is replaced by the
     * value the agent reports in each GET_STATE reply.
     */
    private ConnectionState state = ConnectionState.UNINITIALIZED;
    /**
     * Null until the first GET_STATE reply is read, so isJvmpi returns false before that point.
     */
    private AgentInterface vmType;
    private String vmName;
    private String vmVersion;
    private boolean restrictedMode;

    /**
     * Set true by run only after the handshake succeeds; while false, executeCommand returns null
     * without touching the streams.
     */
    private boolean attached;
	/**
	 * Set by requestAbort from another thread and consumed by checkAbort; run clears it before
	 * each command so a request aimed at an earlier command does not cancel the next one.
	 */
	private boolean aborted = false;
	/**
	 * Non-null while a snapshot save is pending; createResponse hands it back and clears it when
	 * the SAVE_SNAPSHOT reply arrives.
	 */
	private SnapshotResponse snapshotTask;
    private CommEventListener listener;
    private InputCounter inputCounter;
    private OutputCounter outputCounter;
    private ProtocolOutputStream protocolWriter;
    private ProtocolInputStream protocolReader;
    /**
     * These result objects are reused: createResponse returns the same heapUsage and
     * totalHeapUsage instances for every matching reply, and eventData and heapItems are refilled
     * on each streamed or self-contained reply.
     */
    private final ObjectTrackingData eventData = new ObjectTrackingData();
    private final ClassIdContext heapItems = new ClassIdContext();
    private final MonitorUsageHistory monitorUsage = new MonitorUsageHistory();
    private final RecordedHeapUsageData heapUsage = new RecordedHeapUsageData();
	private final TotalHeapUsageResponse totalHeapUsage = new TotalHeapUsageResponse();
	private List<TelemetryFilter> filters;

    /**
     * Incremented under the commandQueue lock before use, so the first command gets id 1 and ids
     * are unique per instance.
     */
    private int eventIdCounter;
    /**
     * Byte width of ids agreed in exchangeIdSize; it is applied to both protocol streams and to
     * every argument writer in serializeCommand.
     */
    protected int idSize;
	protected VmState vmState = VmState.UNKNOWN;

	private long bootTime;
	private long currentTime;
	private long lastEventTime;
	private long vmStartTime;

	private Map<Integer,String> probeNames;
	List<PayloadEntry> probeDescriptions;
	private RecordingType instrumentationType;
	protected HeapAccess eventHandler;
	private int currentEventId;
	private CommandSink commandSink;
	private File dumpFile;
	private boolean connected;

	/**
	 * Two independent caches: ids from getDescriptorByName are not registered in descriptorsById.
	 * Both are guarded by descriptorLock and swept by DescriptorPurger.
	 */
	private ReferenceMap<WeakReference<Descriptor>> descriptorsById = new ReferenceHashMap<WeakReference<Descriptor>>();
	private Map<String,WeakReference<Descriptor>> descriptorsByName = new HashMap<String,WeakReference<Descriptor>>();
	private final Object descriptorLock = new Object();
	private int nextDescriptorId = 0;
	/**
	 * Static, so once any instance has started the purger, later lookups on any instance find it
	 * non-null and start no other.
	 */
	private static DescriptorPurger descriptorPurger;

	/**
	 * Tracker and event map are passed into every ProbeEventDataResponse, so probe event data
	 * accumulates across replies.
	 */
	private CallNode probeEventTracker = new CallNode();
	private ReferenceMap<CallNode> probeEvents = new ReferenceHashMap<CallNode>();
	/**
	 * Passed into every ProbeTelemetriesResponse, so probe telemetry accumulates across replies.
	 */
	private ReferenceHashMap<TrackingInfo> telemetryMap = new ReferenceHashMap<TrackingInfo>();
	/**
	 * Set when the agent's state reply names a readable snapshot file; forwarded with
	 * SAVE_SNAPSHOT and to every AnalysisRequest worker at enqueue time.
	 */
	private boolean snapshotRestored = false;
	/**
	 * Kind and value of the last progress event raised; raiseEventWithId compares against these to
	 * drop repeats.
	 */
	private CommEventKind lastEventKind;
	private int lastEventIndex;
	/**
	 * FIFO of commands; run leaves the head in place while it executes and removes it only after
	 * the result events are fired, so sendUniqueCommand and waitForPendingCommands also see the
	 * command in progress.
	 */
	private final LinkedList<PendingCommand> commandQueue = new LinkedList<PendingCommand>();
	private final Object snapshotLock = new Object();
	/**
	 * Set by recordError; run checks it after each command and turns a non-null value into an
	 * IOException so the loop ends with UNRECOVERABLE_ERROR.
	 */
	protected Throwable error;

	/**
	 * Read once when the class loads from the zendeno.printAllCommExceptions system property; when
	 * true, run prints every caught exception except DisconnectException.
	 */
	private static final boolean printAllCommExceptions = Boolean.getBoolean("zendeno.printAllCommExceptions");

    protected abstract boolean openConnection();
    protected abstract void closeConnection();
    protected abstract boolean initializeSession() throws IOException;
    protected abstract boolean queryInitialState();

    /**
     * The daemon flag decides whether this thread keeps the JVM alive; the thread itself does
     * nothing until startCommunication calls start.
     */
    protected AgentCommunicationThread(CommEventListener listener, CommandSink sink, boolean daemon) {
        super("zendeno_AgentCommunication");
        this.listener = listener;
        commandSink = sink;
        setDaemon(daemon);
    }

    /**
     * Buffers both streams and wraps them in counters, which let the debug output report how many
     * bytes each read or write took.
     */
    protected void initStreams(OutputStream os, InputStream is) {
        outputCounter = new OutputCounter(new BufferedOutputStream(os));
        inputCounter = new InputCounter(new BufferedInputStream(is));
	    protocolReader = new ProtocolInputStream(inputCounter);
	    protocolWriter = new ProtocolOutputStream(outputCounter);
    }

	@Override
	public boolean isAttached() {
		return attached;
	}

	@Override
	public void startCommunication() {
		start();
	}

	@Override
	public void disconnect(boolean killAgent) throws IOException {
		releaseEventHandler();
		if (killAgent)
			sendCommand(CommandType.INTERRUPT);
		else
			sendCommand(CommandType.DISCONNECT);
	}

	/**
	 * Synchronized on snapshotLock so that concurrent callers, such as disconnect and run's error
	 * path, close the handler once; the second caller finds it null.
	 */
	protected void releaseEventHandler() throws IOException {
		synchronized (snapshotLock) {
			if (eventHandler != null) {
				eventHandler.close();
				eventHandler = null;
				System.gc();
			}
		}
	}

	@Override
	public void requestAbort() {
		aborted = true;
	}

	protected boolean isAborted() {
		return aborted;
	}

	@Override
	public VmState getAgentState() {
		return vmState;
	}

	@Override
	public long getBootTime() {
		return bootTime;
	}

	@Override
	public long getCurrentTime() {
		return currentTime;
	}

	@Override
	public long getLastEventTime() {
		return lastEventTime;
	}

	@Override
	public long getVmStartTime() {
		return vmStartTime;
	}

	@Override
	public String getVmVersion() {
		return vmVersion;
	}

	@Override
	public boolean saveSnapshot(File snapshotFile, AnalysisSettings analysisSettings) {
		if (snapshotTask != null)
			return false;
        snapshotTask = new SnapshotResponse(this, snapshotFile,
                analysisSettings, eventHandler == null ? null : eventHandler.getSource());
		sendCommand(CommandType.SAVE_SNAPSHOT, new BooleanCommandData(snapshotRestored));
		return true;
	}

    /**
     * Unwraps one level of cause before storing: a RuntimeException wrapping an IOException stores
     * the IOException. run later reports the stored error with the dump file.
     */
    public void recordError(Throwable error) {
	    if (error.getCause() != null)
		    error = error.getCause();
	    error.printStackTrace();
        this.error = error;
    }

    public void setDumpFile(File dumpFile) {
        this.dumpFile = dumpFile;
    }

    @Override
    public ClassIdContext getHeapItems() {
        return heapItems;
    }

    @Override
    public ObjectTrackingData getEventData() {
        return eventData;
    }

	@Override
	public Map<Integer, String> getProbeNames() {
		return probeNames;
	}

	@Override
	public List<PayloadEntry> getProbeDescriptions() {
		return probeDescriptions;
	}

	/**
	 * Chooses the result object that will read the reply body. Most types get a fresh object, a
	 * few get shared fields, GET_STATE reads the state inline and returns null so readResponse
	 * skips body reading, DISCONNECT consumes two header values and throws DisconnectException,
	 * and any other type gets a DefaultResponse, which run reports as COMMAND_PROCESSED.
	 */
	public CommResult createResponse(CommandType commandType, ProfilerDataInput in) throws IOException {
		CommResult response = null;
		switch (commandType) {
			case HEAP_USAGE:
				response = heapUsage;
				break;
			case TOTAL_HEAP_USAGE:
				response = totalHeapUsage;
				break;
			case THREAD_DESCRIPTIONS:
				response = new ThreadDescriptionsResponse();
				break;
			case HOTSPOT_TREE_UPDATE:
				response = new CpuHotspotsData(this);
				break;
			case ALLOCATION_HOTSPOT_UPDATE:
				response = new AllocationHotspotResponse();
				break;
			case INVOCATION_TREE_UPDATE:
				response = new InvocationTreeResponse(this);
				break;
			case EXPAND_HOTSPOT_NODE:
			case HEAP_DUMP_DATA_EXPAND_ALLOCATION_NODE:
			case HEAP_DUMP_DATA_EXPAND_ALLOCATION_HOTSPOT:
			case EXPAND_ALLOCATION_NODE:
			case EXPAND_ALLOCATION_HOTSPOT_NODE:
				response = new CallTreeResponse(this);
				break;
			case EXPAND_INVOCATION_NODE:
				response = new ExpandInvocationNodeResponse(this);
				break;
			case HEAP_DUMP_CREATE_DATASET:
				response = new HeapDumpSetData();
				break;
			case HEAP_DUMP:
				response = new HeapDumpResponse(this);
				break;
			case HEAP_DUMP_DATA_ALLOCATIONS:
				response = new ArrayMessage();
				break;
			case HEAP_DUMP_DATA_ALLOCATION_HOTSPOTS:
				response = new FieldsMessage();
				break;
			case TELEMETRY_DATA:
				response = new TelemetryResponse(this);
				break;
			case ALLOCATION_UPDATE:
				response = new AllocationUpdateResponse();
				break;
			case MONITOR_USAGE_HISTORY:
				// The argument is true for every agent interface except JVMPI, including while
				// vmType is still null.
				response = monitorUsage.getHistory(vmType != AgentInterface.JVMPI);
				break;
			case MONITOR_USAGE_CURRENT:
				response = new MonitorUsageCurrentResponse();
				break;
			case MONITOR_USAGE_STATS:
				response = new MonitorUsageStatsResponse();
				break;
			case GET_PARAMETER_DATA:
				response = new ParameterDataResponse();
				break;
			case METHOD_GRAPH:
				response = new MethodGraphResponse();
				break;
			case PAYLOAD_HOTSPOT_UPDATE:
				response = new PayloadHotspotResponse(this);
				break;
			case GET_CLASSES:
				response = new ClassesResponse();
				break;
			case SAVE_SNAPSHOT:
				// Returning the pending task and clearing it lets saveSnapshot accept a new save
				// once this reply is handled.
				response = snapshotTask;
				snapshotTask = null;
				break;
			case GET_STATE:
				readStateInfo(in);
				break;
			case GET_VM_STATE:
				response = new RefreshResult();
				break;
			case GET_PROBE_DESCRIPTIONS:
				response = new PayloadInfoResponse();
				break;
			case HPROF_DUMP:
				response = new HprofDumpResponse();
				break;
			case HEAP_DUMP_DATA_HEAPITEM_PRIM_DATA:
				response = new HeapItemPrimDataResponse(heapItems.getIds());
				break;
			case GET_TRACES:
				response = new TracesResponse();
				break;
			case GET_METHOD_STATISTICS:
				response = new ClassRecordsResponse();
				break;
			case THREAD_DUMP:
				response = new ThreadDumpResponse();
				break;
			case GET_EXECUTION_SITES:
				response = new ExecutionSitesResponse();
				break;
			case GET_MONITOR_ID:
				response = new MonitorIdResponse();
				break;
			case HEAP_DUMP_DATA_TO_STRING:
				response = new HeapDumpDataToStringResponse();
				break;
			case HEAP_DUMP_EVAL_BOOLEAN_EXPRESSION:
			case HEAP_DUMP_EVAL_TO_STRING:
			case HEAP_DUMP_EVAL_PRIMITIVE:
				response = new HeapDumpEvalResponse();
				break;
			case HEAP_DUMP_STRING_SCRIPT:
				response = new StringScriptResponse();
				break;
			case GET_PROBE_EVENT_DATA:
				response = new ProbeEventDataResponse(this, probeEventTracker, probeEvents);
				break;
			case GET_PROBE_TELEMETRIES_DATA:
				response = new ProbeTelemetriesResponse(telemetryMap);
				break;
			case DISCONNECT:
				in.readLong();
				in.readInt();
				throw new DisconnectException();
			default:
				response = new DefaultResponse();
				break;
			}
		return response;
	}

    /**
     * Marks the connection initialized before the subclass session setup runs, and reports
     * CONNECTION_ESTABLISHED only if that setup returns true.
     */
    protected void initializeConnection() throws IOException {
        state = ConnectionState.INITIALIZED;
        if (initializeSession())
            fireEvent(new CommEvent(this, CommEvent.CommEventType.CONNECTION_ESTABLISHED, null));
    }

	/**
	 * Reads the agent's state record in a fixed order that must match the agent's write order; the
	 * leading long and int are read and discarded.
	 */
	private void readStateInfo(ProfilerDataInput in) throws IOException {
		in.readLong();
		in.readInt();
		state = ConnectionState.fromValue(in.readInt());

		boolean jvmpi = in.readBoolean();
		boolean jvmti11 = in.readBoolean();
		boolean jvmti11restricted = in.readBoolean();

		// Flags are checked in precedence order: if both jvmpi and jvmti11 are true the result is
		// JVMPI, and if all three are false it is JVMTI10.
		if (jvmpi)
			vmType = AgentInterface.JVMPI;
		else if (jvmti11)
			vmType = AgentInterface.JVMTI11;
		else if (jvmti11restricted)
			vmType = AgentInterface.JVMTI11_RESTRICTED;
		else
			vmType = AgentInterface.JVMTI10;

		vmName = in.readUTF();
		vmVersion = in.readUTF();

		bootTime = in.readLong();
		currentTime = in.readLong();
		vmStartTime = in.readLong();

		try {
			// If fromId fails with an AssertionError for an unknown id, dynamic instrumentation is
			// used instead.
			instrumentationType = RecordingType.fromId(in.readInt());
		} catch (AssertionError e) {
			instrumentationType = RecordingType.DYNAMIC_INSTRUMENTATION;
		}

		restrictedMode = in.readBoolean();

		// An empty path means no snapshot; a named file that exists and is readable marks the
		// session as restored and is then deleted.
		String snapshotFile = in.readUTF();
		if (!snapshotFile.equals("")) {
			File file = new File(snapshotFile);
			if (file.exists() && file.canRead()) {
				snapshotRestored = true;
				file.delete();
			}
		}

		// Each GET_STATE reply runs the subclass session setup again and reports
		// CONNECTION_ESTABLISHED when it returns true, which also sets connected in fireEvent.
		if (initializeSession())
			fireEvent(new CommEvent(this, CommEvent.CommEventType.CONNECTION_ESTABLISHED, null));
	}

	/**
	 * Reads eight bytes and returns if they equal the marker; otherwise prints them and slides the
	 * window one byte at a time until it matches, so with two stray bytes before the marker the
	 * loop shifts twice. Negative bytes print sign-extended, as eight hex digits.
	 */
	private static void skipToMagic(ProtocolInputStream in) throws IOException {
		byte[] buffer = new byte[magicNumber.length];
		in.readFully(buffer);
		if (Arrays.equals(buffer, magicNumber))
			return;

		System.err.println("Magic number not found. Skipping til next one.");
		for (byte b : buffer)
			System.err.print(Integer.toHexString(b) + ", ");
		System.err.println();

		while (!Arrays.equals(buffer, magicNumber)) {
			for (int i=0 ; i<magicNumber.length-1 ; ++i)
				buffer[i] = buffer[i+1];
			buffer[magicNumber.length-1] = in.readByte();
		}
	}

	/**
	 * Frame layout: a timestamp long, a command id int, the result body, optional streamed and
	 * self-contained data, an optional trailing event, then the marker. A command id of 0 returns
	 * null at once without searching for the marker.
	 */
	private CommResult readResponse(ProtocolInputStream in) throws IOException {
        inputCounter.reset();

        lastEventTime = in.readLong();

        int commandTypeId = in.readInt();
        if (commandTypeId == 0)
        	return null;

        CommandType commandType = CommandType.fromId(commandTypeId);
		CommResult response = createResponse(commandType, in);

		if (response != null) {
			response.setCommandType(commandType);

			// Each read resets inputCounter first so the debug byte count covers only that part of
			// the frame.
			response.read(in);
			if (debug) System.err.println("read " + response.getClass().getName() + " (" + inputCounter.getCount() + " bytes )");

			readEventAndData(in, response);

			// The trailing event is read as thread descriptions and fired as DATA_AVAILABLE right
			// away, before run receives and reports the main response.
			if (response.hasEvent()) {
                inputCounter.reset();
				ThreadDescriptionsResponse event = new ThreadDescriptionsResponse();
				event.read(in);
				if (debug) System.err.println("read " + event.getClass().getName() + " (" + inputCounter.getCount() + " bytes )");

				readEventAndData(in, event);

				if (debug) System.err.println("raising event " + event.getEventName());
				fireEvent(new CommEvent(this, CommEvent.CommEventType.DATA_AVAILABLE, event));
			}	
        }

		skipToMagic(in);
		return response;
	}

	/**
	 * Streamed data is read into eventData and passed to handleEventData; self-contained data is
	 * read into heapItems and then eventData is flushed into it, so streamed data must be read
	 * first for a reply that carries both.
	 */
	private void readEventAndData(ProtocolInputStream in, CommResult response) throws IOException {
		if (response.isStreamed()) {
			inputCounter.reset();
			eventData.read(in);
			if (debug) System.err.println("read " + eventData.getClass().getName() + " (" + inputCounter.getCount() + " bytes )");

			handleEventData(eventData);
		}

		if (response.isSelfContained()) {
			inputCounter.reset();

			// The JVMPI flag must be set before heapItems.read, since it is passed in ahead of the
			// read.
			heapItems.setJvmpi(isJvmpi());
			heapItems.read(in);

			/*
			 * Here we add all information read in so far to the heapItems
			 * object.
			 */
			eventData.flushTo(heapItems);

			if (debug) System.err.println("read " + heapItems.getClass().getName() + " (" + inputCounter.getCount() + " bytes )");
		}
	}

	/**
	 * No-op hook that subclasses can override to see each streamed block right after it is read.
	 */
	protected void handleEventData(@SuppressWarnings("unused") ObjectTrackingData eventData) {
	}

	protected boolean isJvmpi() {
		return vmType == AgentInterface.JVMPI;
	}

	/**
	 * A RefreshResult updates the cached VM state and start time before the local handler sees the
	 * result; the handler receives every result, not only refreshes.
	 */
	protected CommResult processResult(CommResult response) throws IOException {
		if (response instanceof RefreshResult) {
			RefreshResult refresh = (RefreshResult)response;
			vmState = refresh.getVmState();
			vmStartTime = refresh.getVmStartTime();
		}
		if (eventHandler != null)
			eventHandler.onResult(response);
		return response;
	}

	/**
	 * Only an enabled PayloadInfoResponse sets the names; while probeNames stays null, run
	 * requests the descriptions again on every pass, and sendCommandWithoutArgs skips the request
	 * if one is already queued.
	 */
	private void updateProbeDescriptions(CommResult response) {
		if (response instanceof PayloadInfoResponse) {
			PayloadInfoResponse payloadInfoResponse = (PayloadInfoResponse)response;
			if (payloadInfoResponse.isEnabled()) {
				probeNames = payloadInfoResponse.getPayloadNames();
				probeDescriptions = payloadInfoResponse.getPayloadEntries();
			}
		}
	}

	@Override
	public void run() {
		try {
			aborted = false;
		    // An error recorded before the thread starts is reported at once and no connection is
		    // opened.
		    if (error != null) {
		        fireEvent(new CommEvent(this, CommEvent.CommEventType.UNRECOVERABLE_ERROR,
		                new UnrecoverableErrorInfo(error, dumpFile)));
		        return;
		    }

		    if (!openConnection())
                return;

			boolean ok;
			try {
                ok = initializeProtocol();
		    } catch (NullPointerException ex) {
		        closeConnection();
		        if (error != null)
		            fireEvent(new CommEvent(this, CommEvent.CommEventType.UNRECOVERABLE_ERROR,
		                    new UnrecoverableErrorInfo(error, dumpFile)));
		        else
			        fireEvent(new CommEvent(this, CommEvent.CommEventType.CONNECTION_LOST, null));
		        return;
			} catch (IOException ex) {
				closeConnection();
				fireEvent(new CommEvent(this, CommEvent.CommEventType.INVALID_LIBRARY_VERSION_ANSWER, null));
				return;
			}

			if (!ok)
				return;

			// Commands queued before this point are taken from the queue but executeCommand
			// returns null for them while attached is false.
			attached = true;

			// Queued before the loop starts, so the state request is ahead of the probe
			// description request added on the first pass.
			enqueueCommand(CommandType.GET_STATE, new BooleanCommandData(queryInitialState()));

			while (true) {
				if (probeNames == null)
					sendCommandWithoutArgs(CommandType.GET_PROBE_DESCRIPTIONS);

				PendingCommand pendingCommand;
				synchronized (commandQueue) {
					if (commandQueue.size() == 0) {
						try {
							// Waits for enqueueCommand's notifyAll; peek then reads the head
							// without removing it.
							commandQueue.wait();
						} catch (InterruptedException ignored) {
						}
					}
					pendingCommand = commandQueue.peek();
				}

				aborted = false;
				CommResult result = executeCommand(pendingCommand);
				// An error recorded during execution is turned into an IOException so the catch
				// below closes the connection and reports UNRECOVERABLE_ERROR.
				if (error != null)
					throw new IOException();

				if (result != null) {
					CommResult processedResult = processResult(result);
					if (error != null)
						throw new IOException();
					// A DefaultResponse only confirms that the command ran, so it is reported as
					// COMMAND_PROCESSED; every other result carries data and is reported as
					// DATA_AVAILABLE.
					if (processedResult instanceof DefaultResponse) {
						if (debug) System.err.println("raising processed event " + processedResult.getEventName());
						fireEvent(new CommEvent(this, CommEvent.CommEventType.COMMAND_PROCESSED, processedResult));
					} else {
						if (debug) System.err.println("raising event " + processedResult.getEventName());
						fireEvent(new CommEvent(this, CommEvent.CommEventType.DATA_AVAILABLE, processedResult));
					}

					updateProbeDescriptions(processedResult);
				}
				// Reaching this line means the command finished without an error, so any leftover
				// value is discarded before the next pass.
				error = null;

				// Removal happens only after the events are fired; notifyAll wakes threads blocked
				// in waitForPendingCommands.
				synchronized (commandQueue) {
					commandQueue.removeFirst();
					commandQueue.notifyAll();
				}

				// These three command types end the session once executed; DisconnectException is
				// an IOException, so it takes the connection-lost path below without a stack
				// trace.
				if (pendingCommand.type == CommandType.DISCONNECT || pendingCommand.type == CommandType.KILL || pendingCommand.type == CommandType.INTERRUPT)
					throw new DisconnectException();
			}
        } catch (IOException e) {
            // Handler release failures are ignored so the connection is still closed and the
            // listener still learns why the session ended.
            if (printAllCommExceptions && !(e instanceof DisconnectException))
                e.printStackTrace();

	        try {
		        releaseEventHandler();
	        } catch (Throwable ignored) {
	        }

	        closeConnection();

            if (error != null)
                fireEvent(new CommEvent(this, CommEvent.CommEventType.UNRECOVERABLE_ERROR,
                        new UnrecoverableErrorInfo(error, dumpFile)));
            else
                fireEvent(new CommEvent(this, CommEvent.CommEventType.CONNECTION_LOST, null));
        } catch (Throwable t) {
            // Errors are printed regardless of the property; an OutOfMemoryError is printed and
            // rethrown after the listener has been told.
            if (printAllCommExceptions || t instanceof Error)
                t.printStackTrace();

	        try {
		        releaseEventHandler();
	        } catch (Throwable ignored) {
	        }

	        if (error != null)
				fireEvent(new CommEvent(this, CommEvent.CommEventType.UNRECOVERABLE_ERROR,
			            new UnrecoverableErrorInfo(error, dumpFile)));
            else
	            fireEvent(new CommEvent(this, CommEvent.CommEventType.CONNECTION_LOST, null));

	        if (t instanceof OutOfMemoryError) {
		        t.printStackTrace();
		        throw (OutOfMemoryError)t;
	        }
		}
	}

	/**
	 * Sends GET_LIBRARY_VERSION with a zero-length argument block, expects a fixed magic int and
	 * then a version string. The string must equal "34"; on a match the same magic int is echoed
	 * back, otherwise WRONG_LIBRARY_VERSION is fired. A bad magic fires
	 * INVALID_LIBRARY_VERSION_ANSWER.
	 */
	protected boolean checkLibraryVersion() throws IOException {
        protocolWriter.writeInt(CommandType.GET_LIBRARY_VERSION.getId());
        protocolWriter.writeInt(0);
		protocolWriter.flush();

		int magic = protocolReader.readInt();
		if (magic != -889270259) {
			System.err.println("protocol version: wrong magic number: " + Integer.toHexString(magic));
			fireEvent(new CommEvent(this, CommEvent.CommEventType.INVALID_LIBRARY_VERSION_ANSWER, null));
			return false;
		}

		String libraryVersion = protocolReader.readUTF();
        boolean versionOK = "34".startsWith("@") || libraryVersion.equals("34");
        if (!versionOK)
        	System.err.println("wrong protocol version: library: " + libraryVersion + " frontend: " + "34");
		if (versionOK) {
			protocolWriter.writeInt(-889270259);
			protocolWriter.flush();
		}
		else {
			fireEvent(new CommEvent(this, CommEvent.CommEventType.WRONG_LIBRARY_VERSION, null));
		}
		return versionOK;
	}

	/**
	 * Sends ID_SIZE with no arguments; the reply header gives the event time, then the id size is
	 * applied to both streams and the session id read from the agent is stored in the reader and
	 * written back through the writer.
	 */
	protected void exchangeIdSize() throws IOException {
        protocolWriter.writeInt(CommandType.ID_SIZE.getId());
        protocolWriter.writeInt(0);
		protocolWriter.flush();

        lastEventTime = protocolReader.readLong();
		// skip unused header fields
		protocolReader.readInt();
		protocolReader.readLong();
		protocolReader.readInt();

		idSize = protocolReader.readInt();
		protocolReader.setIdSize(idSize);
		protocolWriter.setIdSize(idSize);

		long sessionId = protocolReader.readSessionId();
		protocolReader.setSessionId(sessionId);
		protocolWriter.writeSessionId(sessionId);
	}

	/**
	 * The version check must run before the id size exchange, and the subclass hook runs last;
	 * each failure closes the connection before returning false.
	 */
	private boolean initializeProtocol() throws IOException {
		if (!checkLibraryVersion()) {
			closeConnection();
			return false;
		}
		exchangeIdSize();
		if (!afterHandshake(protocolWriter, protocolReader)) {
			closeConnection();
			return false;
		}
		return true;
	}

	/**
	 * Hook for subclasses to exchange extra data over the agreed streams; returning false makes
	 * initializeProtocol close the connection.
	 */
	protected boolean afterHandshake(@SuppressWarnings("unused") ProtocolOutputStream writer,
	                                 @SuppressWarnings("unused") ProtocolInputStream reader) throws IOException {
		return true;
	}

	@Override
	public void clearListener() {
		listener = null;
	}

	@Override
	public int sendCommand(CommandType type) {
		return enqueueCommand(type, null);
	}

	@Override
	public int sendCommandWithoutArgs(CommandType type) {
		return sendUniqueCommand(type, null);
	}

	/**
	 * The duplicate check covers every queued command, including the one run is executing; a
	 * duplicate returns -1 and nothing is added.
	 */
	@Override
	public int sendUniqueCommand(CommandType type, ResponseVisitor worker) {
		synchronized (commandQueue) {
			for (PendingCommand element : commandQueue) {
				if (element.type == type)
					return -1;
			}

			return enqueueCommand(type, worker);
		}
	}

	@Override
	public int enqueueCommand(CommandType type, ResponseVisitor worker) {
		if (worker instanceof AnalysisRequest)
			((AnalysisRequest)worker).setSnapshotRestored(snapshotRestored);

		int eventId;
		synchronized (commandQueue) {
			PendingCommand pendingCommand = new PendingCommand(type, worker, ++eventIdCounter);
			commandQueue.add(pendingCommand);
			if (debug) System.err.println("added command " + type +
			                              " to commandList, id " + pendingCommand.id);
			commandQueue.notifyAll();
			eventId = pendingCommand.id;
		}
		return eventId;
	}

	/**
	 * Runs the command on the calling thread without putting it in the queue, so
	 * waitForPendingCommands does not see it; holding the queue lock blocks enqueuing for the
	 * duration, and executeCommand's own lock keeps it from overlapping the run loop's command.
	 */
	public CommResult executeNow(CommandType type, ResponseVisitor worker) throws IOException {
		CommResult result;
		synchronized (commandQueue) {
			result = executeCommand(new PendingCommand(type, worker, ++eventIdCounter));
		}
		return result;
	}

	/**
	 * Synchronized on this so only one command is on the wire or in the local handler at a time.
	 * Returns null when not attached or when the command was aborted with CommandAbortException.
	 */
	protected synchronized CommResult executeCommand(PendingCommand pendingCommand) throws IOException {
		if (debug) System.err.println("executing command " + pendingCommand.type + ", event id " + pendingCommand.id + ", attached " + attached);
		CommResult result = null;
		try {
			if (attached) {
				if (canHandleLocally(pendingCommand)) {
					result = handleJavaCommand(pendingCommand);
					if (debug) System.err.println("handled java command " + pendingCommand.type + ", event id " + pendingCommand.id);
				} else
					result = sendCommandBytes(pendingCommand);
			}
		} catch (CommandAbortException ignored) {
		}
		return result;
	}

	/**
	 * Writes the type and event id, then the argument length three times, and reads a flag: true
	 * means the agent rejected the header, so a resend marker is written and the whole command
	 * starts over. The CRC32 of the arguments, truncated to an int, and the arguments follow, with
	 * a second flag for a CRC mismatch. The loop ends only when both flags are false.
	 */
	private CommResult sendCommandBytes(PendingCommand pendingCommand) throws IOException {
		while (true) {
			outputCounter.reset();
			protocolWriter.writeInt(pendingCommand.type.getId());
			protocolWriter.writeInt(pendingCommand.id);

			byte[] serializedArgs = serializeCommand(pendingCommand);
			protocolWriter.writeInt(serializedArgs.length);
			protocolWriter.writeInt(serializedArgs.length);
			protocolWriter.writeInt(serializedArgs.length);
			protocolWriter.flush();

			if (protocolReader.readBoolean()) {
				// wrong count, resend
				if (debug) System.err.println("wrong length for command " + pendingCommand.type + " (" + outputCounter.getCount() + " bytes), event id " + pendingCommand.id);
				sendResendMarker();
				continue;
			}

			CRC32 crc = new CRC32();
			crc.reset();
			crc.update(serializedArgs);

			protocolWriter.writeInt((int)crc.getValue());
			protocolWriter.write(serializedArgs);
			protocolWriter.flush();

			if (protocolReader.readBoolean()) {
				// wrong crc, resend
				if (debug) System.err.println("wrong crc for command " + pendingCommand.type + " (" + outputCounter.getCount() + " bytes), event id " + pendingCommand.id);
				sendResendMarker();
				continue;
			}

			break;
		}

		if (debug) System.err.println("wrote command " + pendingCommand.type + " (" + outputCounter.getCount() + " bytes), event id " + pendingCommand.id);
		return readResponse(protocolReader);
	}

	/**
	 * Writes 1000 zero bytes followed by a single one byte before the command is sent again.
	 */
	private void sendResendMarker() throws IOException {
		for (int i=0 ; i<1000 ; ++i)
			protocolWriter.write(0);
		protocolWriter.write(1);
	}

	/**
	 * A command without data yields an empty array, so its three length fields and CRC input are
	 * all empty.
	 */
	private byte[] serializeCommand(PendingCommand pendingCommand) throws IOException {
		byte[] serializedArgs;
		if (pendingCommand.data != null) {
			ByteArrayOutputStream args = new ByteArrayOutputStream();
			ProtocolOutputStream argsWriter = new ProtocolOutputStream(args);
			argsWriter.setIdSize(idSize);
			pendingCommand.data.write(argsWriter);
			argsWriter.flush();
			serializedArgs = args.toByteArray();
		} else
			serializedArgs = new byte[0];
		return serializedArgs;
	}

	protected void setCurrentEventId(int eventId) {
		currentEventId = eventId;
	}

	/**
	 * Sets currentEventId so progress events from raiseEvent carry this command's id. A response
	 * is stamped with type, id and current time; when the result also carries an event, the
	 * response is fired as DATA_AVAILABLE and the result released before returning. Aborts pass
	 * through as is, and other failures are recorded and rethrown so run ends the session.
	 */
	protected CommResult handleJavaCommand(PendingCommand pendingCommand) throws IOException {
		currentEventId = pendingCommand.id;
		if (eventHandler == null)
			return null;

		try {
			ProbeEventResult result = eventHandler.handleCommand(pendingCommand.type, pendingCommand.data);
			if (result.getResponse() != null) {
				result.getResponse().setCommandType(pendingCommand.type);
				result.getResponse().setEventId(pendingCommand.id);
				result.getResponse().setTimestamp(System.currentTimeMillis());
			}
			if (result.getEvent() != null) {
				if (result.getResponse() != null)
					fireEvent(new CommEvent(this, CommEvent.CommEventType.DATA_AVAILABLE, result.getResponse()));
				result.release();
			}
			return result.getResponse();
		} catch (CommandAbortException cae) {
			throw cae;
		} catch (RuntimeException re) {
			recordError(re);
			throw re;
		} catch (IOException ioe) {
			recordError(ioe);
			throw ioe;
		} catch (Error e) {
			recordError(e);
			throw e;
		}
	}

	/**
	 * Consumes the abort flag and throws, so local handling stops at the next progress report and
	 * executeCommand returns null.
	 */
	public void checkAbort() {
		if (aborted) {
			aborted = false;
			throw new CommandAbortException();
		}
	}

	public void raiseEvent(CommEventKind kind, int value, String message) {
		raiseEventWithId(kind, value, currentEventId, message);
	}

	/**
	 * Checks for an abort first, then drops the event if kind and value match the previous one:
	 * raising kind K with value 5 twice notifies once, and value 6 notifies again. Unlike
	 * fireEvent, this calls the listener directly.
	 */
	public void raiseEventWithId(CommEventKind kind, int value, int id, String message) {
		checkAbort();
		if (kind != lastEventKind || value != lastEventIndex) {
			lastEventKind = kind;
			lastEventIndex = value;
			listener.comEventRaised(new CommEvent(this, kind, value, id, message));
		}
	}

	protected boolean canHandleLocally(PendingCommand pendingCommand) {
		return eventHandler != null && eventHandler.canHandle(pendingCommand.type, pendingCommand.data);
	}

    protected void sleepQuietly(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * The connected flag is set even when no listener is attached; a listener exception is printed
     * and does not reach the caller.
     */
    protected void fireEvent(CommEvent event) {
        if (event.getType() == CommEventType.CONNECTION_ESTABLISHED)
            connected = true;
        if (listener != null) {
            try {
                listener.comEventRaised(event);
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }
    }

    @Override
    public ConnectionState getConnectionState() {
        return state;
    }

    @Override
    public AgentInterface getVmType() {
        return vmType;
    }

	@Override
	public boolean isRestrictedMode() {
		return restrictedMode;
	}

    @Override
    public boolean isHotSpotJava6Plus() {
        // Needs vmName and vmVersion from a GET_STATE reply. The version test is a string
        // comparison, so "1.5.0_22" fails and "1.6.0_45" or "1.8" pass.
        return vmName.startsWith("Java HotSpot") && vmVersion.compareTo("1.6") >= 0;
    }

	@Override
	public int getIdSize() {
		return idSize;
	}

	/**
	 * Returns once the queue is empty, which, because run removes each command after firing its
	 * events, means every queued command has been reported; interrupts are printed and waiting
	 * continues.
	 */
	@Override
	public void waitForPendingCommands() {
		if (debug) System.err.println("wait for pending events");
		synchronized (commandQueue) {
			while (!commandQueue.isEmpty()) {
				try {
					commandQueue.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		if (debug) System.err.println("no more pending events");
	}

	@Override
	public List<TelemetryFilter> getFilters() {
		return filters;
	}

	@Override
	public void setFilters(List<TelemetryFilter> filters) {
		this.filters = filters;
	}

	@Override
	public RecordingType getInstrumentationType() {
		return instrumentationType;
	}

	@Override
	public boolean isAvailable() {
		return true;
	}

	@Override
	public boolean hasEventHandler() {
		return eventHandler != null;
	}

	@Override
	public boolean hasActiveProbes() {
		return eventHandler != null && eventHandler.isActive();
	}

	@Override
	public boolean isEventHandlerReady() {
		return eventHandler != null && eventHandler.isReady();
	}

	@Override
	public MonitorUsageHistory getMonitorUsage() {
		return monitorUsage;
	}

	@Override
	public boolean isConnected() {
		return connected;
	}

	public void setEventHandler(HeapAccess eventHandler) {
		this.eventHandler = eventHandler;
	}

	protected ReadOnlyEventHandler getEventHandler() {
		return eventHandler;
	}

	@Override
	public int getQueueSize() {
		// With no handler the queue size is reported as Integer.MAX_VALUE.
		return eventHandler == null ? Integer.MAX_VALUE : eventHandler.getSize();
	}

	@Override
	public boolean wasSnapshotRestored() {
		return snapshotRestored;
	}

	protected CommandSink getCommandSink() {
		return commandSink;
	}

	@Override
	public Descriptor getDescriptorById(int id) {
		if (id == 0)
			return null;

		Descriptor descriptor;

		synchronized (descriptorLock) {
			if (descriptorPurger == null) {
				descriptorPurger = new DescriptorPurger();
				descriptorPurger.start();
			}

			WeakReference<Descriptor> weakReference = descriptorsById.get(id);
			if (weakReference == null) {
				descriptor = new Descriptor(id, null);
				WeakReference<Descriptor> newRef = new WeakReference<Descriptor>(descriptor);
				descriptorsById.put(id, newRef);
			} else {
				descriptor = weakReference.get();
				if (descriptor == null) {
					descriptor = new Descriptor(id, null);
					WeakReference<Descriptor> newRef = new WeakReference<Descriptor>(descriptor);
					descriptorsById.put(id, newRef);
				}
			}
		}

		return descriptor;
	}

	@Override
	public Descriptor getDescriptorByName(String name) {
		if (name == null)
			return null;

		Descriptor descriptor;

		synchronized (descriptorLock) {
			if (descriptorPurger == null) {
				descriptorPurger = new DescriptorPurger();
				descriptorPurger.start();
			}

			WeakReference<Descriptor> weakReference = descriptorsByName.get(name);
			if (weakReference == null) {
				descriptor = new Descriptor(++nextDescriptorId, name);
				WeakReference<Descriptor> newRef = new WeakReference<Descriptor>(descriptor);
				descriptorsByName.put(name, newRef);
			} else {
				descriptor = weakReference.get();
				if (descriptor == null) {
					descriptor = new Descriptor(++nextDescriptorId, name);
					WeakReference<Descriptor> newRef = new WeakReference<Descriptor>(descriptor);
					descriptorsByName.put(name, newRef);
				}
			}
		}

		return descriptor;
	}

	/**
	 * Every minute, while the owning communication thread is alive, removes cache entries whose
	 * descriptors have been collected; it holds descriptorLock during the sweep, so lookups wait
	 * until it finishes.
	 */
	public class DescriptorPurger extends Thread {
		public DescriptorPurger() {
			super("descriptor_purger");
			setDaemon(true);
		}

		@Override
		public void run() {
			while (AgentCommunicationThread.this.isAlive()) {
				try {
					// Sleeps before sweeping, so the first sweep comes a minute after start; an
					// interrupt is printed and the sweep runs early.
					Thread.sleep(60 * 1000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				synchronized (descriptorLock) {
					Iterator it = descriptorsByName.entrySet().iterator();
					while (it.hasNext()) {
						Map.Entry entry = (Map.Entry)it.next();
						WeakReference<Descriptor> weakReference = (WeakReference<Descriptor>)entry.getValue();
						if (weakReference.get() == null)
							it.remove();
					}
					ReferenceMapIterator<WeakReference<Descriptor>> jt = descriptorsById.iterator();
					while (jt.hasNext()) {
						jt.next();
						WeakReference<Descriptor> weakReference = jt.getValue();
						if (weakReference.get() == null)
							jt.remove();
					}
				}
			}
		}
	}
}
