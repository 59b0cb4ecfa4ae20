/*
 * Runs a dedicated thread that talks to a profiling agent over a pair of byte streams. After a
 * version check, an id-size negotiation and an optional subclass handshake, it drains a shared
 * command queue one request at a time. Callers enqueue commands through the sendCommand variants.
 * The thread either hands each command to an optional local HeapAnalysis backend, or frames it
 * with length and CRC32 checks and sends it to the agent. It then decodes the reply into a
 * ProfilingData object chosen by command type, updating shared class, heap, thread and probe
 * state, and delivers results to listeners on a single-threaded executor so they arrive in command
 * order.
 */
package com.zendeno.core.comm;

import com.zendeno.agent.AgentConstants;
import com.zendeno.agent.io.AgentCountingInputStream;
import com.zendeno.agent.io.AgentDataInput;
import com.zendeno.agent.io.AgentInput;
import com.zendeno.agent.io.AgentOutput;
import com.zendeno.agent.io.AgentSerializable;
import com.zendeno.agent.io.FlaggedPayload;
import com.zendeno.agent.probe.Probe3;
import com.zendeno.agent.probe.ProfileNode;
import com.zendeno.agent.probe.ProbeTypeFlags;
import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.core.comm.AgentCommand;
import com.zendeno.core.comm.AgentConnection;
import com.zendeno.core.comm.CommandNotSentException;
import com.zendeno.core.comm.ConnectionState;
import com.zendeno.core.comm.JvmVersion;
import com.zendeno.core.comm.ProcessStatus;
import com.zendeno.core.comm.javascript.Environment;
import com.zendeno.core.comm.environment.EnvironmentHandle;
import com.zendeno.core.comm.event.ConnectionContext;
import com.zendeno.core.comm.event.ConnectionEvent;
import com.zendeno.core.comm.event.ProgressPhase;
import com.zendeno.core.comm.mbean.MBeanList;
import com.zendeno.core.comm.mbean.MBeanOperation;
import com.zendeno.core.comm.mbean.MBeanSetAttribute;
import com.zendeno.core.comm.mbean.MBeanSnapshot;
import com.zendeno.core.analysis.HeapActionType;
import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.LoadStats;
import com.zendeno.core.dataset.DataSet;
import com.zendeno.core.recording.IntListWriter;
import com.zendeno.core.comm.request.InitialStateRequest;
import com.zendeno.core.recording.LoadInfo;
import com.zendeno.core.recording.MethodRecordingType;
import com.zendeno.core.comm.request.SaveSnapshotRequest;
import com.zendeno.core.calltree.ClassKind;
import com.zendeno.core.calltree.ClassData;
import com.zendeno.core.calltree.FilterLevel;
import com.zendeno.core.calltree.MethodInfo2;
import com.zendeno.core.calltree.ProbeEventBuffer;
import com.zendeno.core.calltree.StackNodeRegistry;
import com.zendeno.core.calltree.ThreadInfo2;
import com.zendeno.core.snapshot.AllocationData;
import com.zendeno.core.snapshot.AllocationFilter;
import com.zendeno.core.snapshot.CountedResponse;
import com.zendeno.core.snapshot.ClassRegistry;
import com.zendeno.core.snapshot.CpuHotspotData;
import com.zendeno.core.snapshot.DeadThreadData;
import com.zendeno.core.snapshot.ErrorResponse;
import com.zendeno.core.comm.response.ExecutionSitesData;
import com.zendeno.core.comm.response.ExpandInvocationNodeData;
import com.zendeno.core.comm.response.ExpandNodeData;
import com.zendeno.core.comm.response.ExpandPayloadCalltreeNodeData;
import com.zendeno.core.snapshot.FieldValuesResponse;
import com.zendeno.core.comm.response.HeapDumpAllocationHotspots;
import com.zendeno.core.comm.response.HeapDumpAllocations;
import com.zendeno.core.snapshot.HeapDumpData;
import com.zendeno.core.snapshot.HeapDumpResponse;
import com.zendeno.core.snapshot.HeapDumpSetData;
import com.zendeno.core.snapshot.HeapObjectTable;
import com.zendeno.core.snapshot.HeapUsageCollector;
import com.zendeno.core.snapshot.IdSetResponse;
import com.zendeno.core.snapshot.MarkerData;
import com.zendeno.core.snapshot.MethodSet;
import com.zendeno.core.comm.response.MethodStatistics;
import com.zendeno.core.comm.response.MonitorUsageCurrent;
import com.zendeno.core.comm.response.MonitorUsageHistory;
import com.zendeno.core.comm.response.MonitorUsageStats;
import com.zendeno.core.snapshot.NameTable;
import com.zendeno.core.snapshot.ObjectListData;
import com.zendeno.core.comm.response.PingResponse;
import com.zendeno.core.comm.response.PayloadCalltreeUpdate;
import com.zendeno.core.comm.response.PayloadHotspotData;
import com.zendeno.core.snapshot.ComplexityData;
import com.zendeno.core.snapshot.ProbeChangeEvent;
import com.zendeno.core.snapshot.ProbeInfo2;
import com.zendeno.core.snapshot.ProbeSettings;
import com.zendeno.core.snapshot.ProbeTelemetryData;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.core.snapshot.ProfilingData2;
import com.zendeno.core.snapshot.ProfilingLongData;
import com.zendeno.core.snapshot.RootNodeData;
import com.zendeno.core.snapshot.SessionStateEvent;
import com.zendeno.core.snapshot.SnapshotResponse;
import com.zendeno.core.snapshot.StatsResult;
import com.zendeno.core.snapshot.SymbolResolver;
import com.zendeno.core.snapshot.ThreadSnapshotData;
import com.zendeno.core.snapshot.ThreadTraceData;
import com.zendeno.core.snapshot.TraceData;
import com.zendeno.core.snapshot.UnsupportedData;
import com.zendeno.core.snapshot.EntryListData;
import com.zendeno.core.util.collections.list.ArrayIntSequence;
import com.zendeno.core.util.collections.list.IntSequence;
import com.zendeno.core.util.collections.map.ClassLookup;
import com.zendeno.core.util.collections.map.ClassMap;
import com.zendeno.core.util.collections.map.IntKeyArrayMap;
import com.zendeno.core.util.collections.map.IntKeyMap;
import com.zendeno.core.util.collections.map.MapIterator;
import com.zendeno.core.util.stream.CountingOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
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
 * The AgentCommunication class is responsible
 * for connecting to an agent and communicating with it.
 *
 */
public abstract class AgentCommunication extends Thread implements AgentConnection {

    /**
     * Default root descriptor for unrecorded code. updateUnrecordedRoot replaces the
     * per-connection copy with the first unrecorded descriptor the agent reports, and an identity
     * comparison against this constant tells whether that replacement has already happened.
     */
    public static final MethodInfo2 UNRECORDED_CLASS = new MethodInfo2(1L, "unrecorded", "()V",
            new ClassData(1L, ClassKind.UNRECORDED, "_zendeno_unrecorded_class"));
    public static final int TIMEOUT_MS = 10000;
    protected final Environment environment;
    protected final EnvironmentHandle libraryHelper;
    /**
     * Read once at class load; Boolean.getBoolean yields true only when the system property holds
     * "true", ignoring case.
     */
    public static final boolean omitSanitize = Boolean.getBoolean("zendeno.omitSanitize");
    /**
     * Returned by getSamplingMode; the shown methods never assign it after initialization, so any
     * value other than UNKNOWN comes from a subclass.
     */
    protected Endianness vmKind = Endianness.UNKNOWN;
    protected int processId;
    protected ProcessStatus vmStatus = ProcessStatus.UNKNOWN;
    private boolean supportsRedefinition;
    private boolean extendedRecording;
    /**
     * startTime, snapshotTime, dumpTime and lastTime are filled from the GET_STATE record;
     * dumpTime is also overwritten by each ProbeSettings response.
     */
    private long startTime;
    private long snapshotTime;
    /**
     * Updated from the leading long of every response when that value is positive, and
     * unconditionally during id-size negotiation.
     */
    private long clockOffset;
    private long dumpTime;
    private long lastTime;
    /**
     * SAMPLING makes getRecordingLevel report FilterLevel.NONE; readState and ProbeSettings
     * responses replace it.
     */
    private MethodRecordingType samplingMode = MethodRecordingType.SAMPLING;
    private boolean heapEnabled = false;
    private ConnectionState state = ConnectionState.UNINITIALIZED;
    /**
     * Set by requestStop, cleared before each command runs, and consumed by checkInterrupt, which
     * turns it into a ComputationException inside long computations.
     */
    private boolean cancelRequested = false;
    private ConnectionContext listener;
    protected File tempFile;
    private JvmVersion jvmtiVersion;
    /**
     * Non-null only while a snapshot save is pending: saveSnapshot refuses a second save until the
     * SAVE_SNAPSHOT reply hands this writer over as the response object and clears the field.
     */
    private SnapshotResponse snapshotWriter;
    private boolean attached;
    /**
     * Request id attached to progress events raised through setProgress; executeLocal sets it
     * before the backend starts working.
     */
    private int lastCommandId;
    protected volatile File dumpFile;
    /**
     * Becomes true when CONNECTION_ESTABLISHED is dispatched; until then canExecute lets only
     * blocking commands and GET_VM_STATE through.
     */
    private volatile boolean connectedFlag = false;
    /**
     * Guarded by the commandList lock. enqueueCommand rejects commands with their own listener
     * while this is false. It is set by a CONNECTION_ESTABLISHED event and cleared whenever a
     * queueable event is delivered.
     */
    private boolean handshakeDone = false;
    private Set<String> mbeanNames;
    /**
     * Incremented under the commandList lock for every request, so ids start at 1 and are unique
     * within one connection until the int wraps.
     */
    private int commandCounter;
    /**
     * Cache from agent probe id to weak reference, so repeated lookups of one id yield the same
     * ProfileNode while someone still holds it; DescriptorPurger drops cleared entries.
     */
    private IntKeyMap<WeakReference<ProfileNode>> weakProbes = new IntKeyArrayMap<>();
    /**
     * Strongly held nodes keyed by name; their ids come from nameCounter rather than from the
     * agent.
     */
    private Map<String, ProfileNode> probesByName = new HashMap<>();
    /**
     * Monitor for the weak id cache, the by-name map and its counter, and for creating the purger
     * thread.
     */
    private final Object probeLock = new Object();
    private int nameCounter = 0;
    private DescriptorPurger purgerThread;
    protected volatile HeapAnalysis probeBackend;
    /**
     * Nodes created through getProbe whose names the agent may still have to supply.
     * processResponse requests names for the unnamed ones, and readPayloadDescriptors applies them
     * and then empties this map.
     */
    private IntKeyMap<ProfileNode> probeRegistry = new IntKeyArrayMap<>();
    private final ProbeEventBuffer probeEvents = new ProbeEventBuffer();
    private IntKeyArrayMap<TrackingInfo> probeTelemetries = new IntKeyArrayMap<>();
    /**
     * GET_VM_STATE commands may execute only while this is true; it is cleared once a
     * ProbeSettings response reports itself active.
     */
    private boolean stateFlag = true;
    /**
     * Enabled by readState when the file named by the agent is visible here and
     * zendeno.noTempFileTransfer is not set. Its value is copied into every FlaggedPayload at
     * enqueue time and into SaveSnapshotRequest.
     */
    private boolean tempTransfer = false;
    /**
     * Phase and count of the last progress event, kept so that raiseProgress skips repeated
     * identical events.
     */
    private ProgressPhase currentEventType;
    private int currentEventId;
    /**
     * FIFO of pending requests shared between callers and the communication thread; it is also the
     * wait/notify monitor. The head stays in the list while it executes, so sendCommandUnique and
     * waitForPendingEvents still see it as pending.
     */
    private final LinkedList<CommandRequest> commandList = new LinkedList<>();
    /**
     * Counts listener deliveries begun for queued commands and not yet finished;
     * waitForPendingEvents blocks on it.
     */
    private EventQueue eventQueue = new EventQueue();
    /**
     * Lets disconnect block until the communication thread has released the backend or ended.
     */
    private final CommandGate commandGate = new CommandGate();
    /**
     * Replaced by the version the agent reports in checkLibraryVersion; only 59 is accepted there.
     * It is passed to every readFrom and write call.
     */
    private int protocolVersion = 59;
    public static final boolean printCommExceptions;
    /**
     * Value read during id-size negotiation; it configures the id width of both protocol streams
     * and every serialized payload, and getEventCount returns it.
     */
    protected int protocolFlags;

    // low level communication streams
    private CountingOutputStream outputWriter;
    /**
     * The counting input stream is reset before each section is read, so the debug output can
     * report the bytes each section took.
     */
    private AgentCountingInputStream inputReader;
    private AgentOutput protocolWriter;
    private AgentInput protocolReader;

    /**
     * Shared with monitorHistory, which is built from the same instance below.
     */
    private StackNodeRegistry telemetry = new StackNodeRegistry();
    private final HeapObjectTable monitorEvents = new HeapObjectTable();
    /**
     * Class data that is read into again on every sampled response and attached to results, so
     * later responses extend one shared table.
     */
    private final ClassRegistry heapData = new ClassRegistry();

    private final MonitorUsageHistory monitorHistory = new MonitorUsageHistory(telemetry);
    /**
     * heapUsage, totalHeapUsage and monitorHistory are long-lived: readResponseFrom returns these
     * same instances for their commands, so each reply is read into the existing object.
     */
    private final HeapUsageCollector heapUsage = new HeapUsageCollector();
    private final CountedResponse totalHeapUsage = new CountedResponse();
    /**
     * Thread descriptors keyed by thread id; dead-thread records from responses are merged in,
     * later entries replacing earlier ones.
     */
    private final ClassLookup<ThreadInfo2> threadStates = new ClassMap<>();
    private Map<Integer, String> threadNames;
    private Map<String, Probe3> probeMap;
    private List<ProfilingData2.TelemetryInfo> classTrackingList = new ArrayList<>();

    /**
     * Volatile so a list swapped in by a setter on one thread is seen by readers on another; the
     * lists are replaced whole, never modified here.
     */
    private volatile List<ProfilingData2.TelemetryInfo> telemetryListA = new ArrayList<>();
    private volatile List<ProfilingData2.TelemetryInfo> telemetryListB = new ArrayList<>();
    protected ProbeTypeFlags agentTracker = new ProbeTypeFlags();
    private MethodInfo2 unrecordedRoot = UNRECORDED_CLASS;
    /**
     * Runs all listener callbacks one after another in submission order, off the communication
     * thread; run shuts it down when the thread ends, letting already submitted callbacks finish.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    static {
        // Enables stack traces for communication exceptions that run would otherwise report only
        // as CONNECTION_LOST.
        printCommExceptions = Boolean.getBoolean("zendeno.printAllCommExceptions");
    }

    /**
     * createLibraryHandle is an overridable call made from the constructor, so an override runs
     * before subclass field initializers and must not rely on them.
     */
    protected AgentCommunication(ConnectionContext listener, boolean isDaemon) {
        super("zendeno_AgentCommunication");
        this.listener = listener;
        environment = createLibraryHandle();
        libraryHelper = environment.getHandle();
        setDaemon(isDaemon);
    }

    @Override
    public int getVmMajorVersion() {
        // A cached value of 0 means not yet parsed; while vmVersion is null, or the text cannot be
        // parsed, this returns 0 and parses again on the next call.
        if (majorVersion != 0 || vmVersion == null) {
            return majorVersion;
        }
        // Examples: "1.8.0_292" loses "1." to give "8.0_292", then is cut at the dot to give 8;
        // "17.0.2" gives 17; "21-ea" has no dot and is cut at the dash to give 21.
        String dataPart = vmVersion;
        if (dataPart.startsWith("1.")) {
            dataPart = vmVersion.substring("1.".length());
        }
        int dot = dataPart.indexOf('.');
        if (dot > -1) {
            dataPart = dataPart.substring(0, dot);
        }
        int sep = dataPart.indexOf('-');
        if (sep > -1) {
            dataPart = dataPart.substring(0, sep);
        }
        try {
            majorVersion = Integer.parseInt(dataPart);
        } catch (NumberFormatException ignored) {
        }
        return majorVersion;
    }

    /**
     * vmName and vmVersion come from the GET_STATE record; majorVersion is derived lazily by
     * getVmMajorVersion.
     */
    private String vmName;
    private String vmVersion;
    private int majorVersion;

    /**
     * Factory hook; its result also provides libraryHelper, which JavaScript tree responses
     * receive.
     */
    protected Environment createLibraryHandle() {
        return new Environment();
    }

    /**
     * Both streams are buffered, so nothing reaches the agent until the protocol writer flushes.
     * This must be called before the handshake, which is the first code to use the protocol reader
     * and writer.
     */
    protected void setStreams(OutputStream so, InputStream si) {
        outputWriter = new CountingOutputStream(new BufferedOutputStream(so));
        inputReader = new AgentCountingInputStream(new BufferedInputStream(si));
        protocolReader = new AgentInput(inputReader);
        protocolWriter = new AgentOutput(outputWriter);
    }

    @Override
    public boolean isConnected() {
        // Becomes true only after the handshake succeeds in run; executeCommand returns null
        // without contacting anyone while it is false.
        return attached;
    }

    @Override
    public void connect() {
        // Thread.start may be called only once; a second connect on the same object throws
        // IllegalThreadStateException.
        start();
    }

    @Override
    public void disconnect(boolean kill) throws IOException, InterruptedException {
        AgentCommand command = kill ? AgentCommand.INTERRUPT : AgentCommand.DISCONNECT;
        sendCommand(command);
        commandGate.awaitGate();
    }

    /**
     * Disposes the backend and deletes the temp file; the gate is opened only when lockOpen is
     * true.
     */
    protected void setCommandLock(boolean lockOpen) {
        commandGate.releaseGate(lockOpen);
    }

    @Override
    public void requestStop() {
        // Does not stop the thread: the current computation aborts at its next checkInterrupt, and
        // the flag is cleared again before the next command.
        cancelRequested = true;
    }

    protected boolean isStopRequested() {
        return cancelRequested;
    }

    @Override
    public ProcessStatus getVmType() {
        return vmStatus;
    }

    /**
     * Sampling maps to NONE; otherwise the extended flag from the agent decides between EXTENDED
     * and DEFAULT.
     */
    @Override
    public FilterLevel getRecordingLevel() {
        if (samplingMode == MethodRecordingType.SAMPLING) {
            return FilterLevel.NONE;
        } else if (extendedRecording) {
            return FilterLevel.EXTENDED;
        } else {
            return FilterLevel.DEFAULT;
        }
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    @Override
    public long getDumpTime() {
        return lastTime;
    }

    @Override
    public long getSnapshotTime() {
        return snapshotTime;
    }

    @Override
    public long getClockOffset() {
        return clockOffset;
    }

    @Override
    public long getLastTime() {
        return dumpTime;
    }

    @Override
    public MethodInfo2 getUnrecordedDescriptor() {
        return unrecordedRoot;
    }

    @Override
    public boolean isSamplingOnly() {
        return false;
    }

    /**
     * The snapshot is written into the backend's snapshot directory when a backend exists,
     * otherwise into tempFile. The request goes through the queue asynchronously, and the prepared
     * writer is later returned as the response object for SAVE_SNAPSHOT.
     */
    @Override
    public boolean saveSnapshot(File output, DataSet data, boolean saveHeapdump, boolean saveProbePositions) {
        if (this.snapshotWriter != null) {
            return false;
        }
        this.snapshotWriter = new SnapshotResponse(this, output, data, probeBackend == null ? tempFile : probeBackend.getSnapshotDir());
        SaveSnapshotRequest request = new SaveSnapshotRequest(tempTransfer, saveHeapdump, saveProbePositions);
        sendCommand(AgentCommand.SAVE_SNAPSHOT, request);
        return true;
    }

    public void setDumpFile(File data) {
        this.dumpFile = data;
    }

    @Override
    public ClassRegistry getHeapData() {
        return heapData;
    }

    @Override
    public HeapObjectTable getMonitorEvents() {
        return monitorEvents;
    }

    @Override
    public Map<Integer, String> getThreadNames() {
        return threadNames;
    }

    @Override
    public Map<String, Probe3> getProbeMap() {
        // Never returns null: before session names arrive callers get an empty immutable map.
        return (probeMap == null) ? Collections.emptyMap() : probeMap;
    }

    /**
     * Maps a command to the object that will decode its reply; readResponse then calls readFrom on
     * it. GET_STATE and GET_PAYLOAD_DESCRIPTORS consume their body here and return null, so
     * nothing more is decoded for them. Any unlisted command yields UnsupportedData, which run
     * reports as COMMAND_PROCESSED rather than DATA_AVAILABLE.
     */
    public ProfilingData readResponseFrom(AgentCommand cmd, AgentDataInput proxyReader) throws IOException {
        switch (cmd) {
            case HPROF_DUMP:
                return new HeapDumpData(this);
            case MBEAN_LIST:
                return new MBeanList(mbeanNames);
            case TELEMETRY_DATA:
                return new ProfilingData2(this);
            case ALLOCATION_UPDATE:
                return new EntryListData();
            case GET_MONITOR_TAG:
            case GET_CONTROL_OBJECT_TAG:
                return new ProfilingLongData();
            case HEAP_DUMP_DATA_ALLOCATIONS:
                return new HeapDumpAllocations();
            case PAYLOAD_HOTSPOT_UPDATE:
                return new PayloadHotspotData(this);
            case HEAP_DUMP_DATA_HEAPITEM_PRIM_DATA:
                return new FieldValuesResponse(heapData.getHeapItems());
            case HEAP_USAGE:
                return heapUsage;
            case TOTAL_HEAP_USAGE:
                return totalHeapUsage;
            case HEAP_DUMP_CREATE_DATASET:
                return new HeapDumpSetData();
            case PAYLOAD_CALLTREE_UPDATE:
                return new PayloadCalltreeUpdate(this);
            case EXPAND_ALLOCATION_NODE:
            case HEAP_DUMP_DATA_EXPAND_ALLOCATION_HOTSPOT:
            case HEAP_DUMP_DATA_EXPAND_ALLOCATION_NODE:
            case EXPAND_HOTSPOT_NODE:
            case EXPAND_ALLOCATION_HOTSPOT_NODE:
                return new ExpandNodeData(this);
            case EXPAND_PAYLOAD_CALLTREE_NODE:
                return new ExpandPayloadCalltreeNodeData(this);
            case EXPAND_INVOCATION_NODE:
                return new ExpandInvocationNodeData(this);
            case GET_EXECUTION_SITES:
                return new ExecutionSitesData();
            case INVOCATION_TREE_UPDATE:
                return new ThreadSnapshotData(this);
            case ALLOCATION_HOTSPOT_UPDATE:
                return new AllocationData();
            case HOTSPOT_TREE_UPDATE:
                return new CpuHotspotData(this);
            case GET_COMPLEXITY_DATA:
                return new ComplexityData();
            case INDEPENDENT_CPU_TREE:
                return new RootNodeData(this);
            case GET_METHODS_OF_CLASS:
                return new MethodSet();
            case GET_PROBE_TELEMETRIES_DATA:
                return new ProbeTelemetryData(probeTelemetries);
            case GET_PROBE_EVENT_DATA:
                return new ProbeChangeEvent(this, probeEvents);
            case GET_VM_STATE:
                return new ProbeSettings();
            case HEAP_DUMP_DATA_TO_STRING:
                return new NameTable();
            case SAVE_SNAPSHOT:
                // Hands the pending writer over exactly once; without a pending save this yields
                // null, and no further body is decoded.
                ProfilingData result = snapshotWriter;
                snapshotWriter = null;
                return result;
            case HEAP_DUMP:
                return new HeapDumpResponse(this);
            case QUICK_INFO_ALLOCATION_NODE:
            case HEAP_DUMP_DATA_QUICK_INFO_ALLOCATION_NODE:
            case QUICK_INFO_INVOCATION_NODE:
            case QUICK_INFO_PAYLOAD_CALLTREE_NODE:
                return new StatsResult();
            case MBEAN_OPERATION:
                return new MBeanOperation();
            case MBEAN_SET_ATTRIBUTE:
                return new MBeanSetAttribute();
            case MBEAN_DATA:
                return new MBeanSnapshot();
            case MONITOR_USAGE_CURRENT:
                return new MonitorUsageCurrent(telemetry);
            case MONITOR_USAGE_HISTORY:
                return monitorHistory;
            case MONITOR_USAGE_STATS:
                return new MonitorUsageStats();
            case HEAP_DUMP_EVAL_BOOLEAN_EXPRESSION:
            case HEAP_DUMP_EVAL_PRIMITIVE:
            case HEAP_DUMP_EVAL_TO_STRING:
                return new IdSetResponse();
            case HEAP_DUMP_DATA_ALLOCATION_HOTSPOTS:
                return new HeapDumpAllocationHotspots();
            case GET_PROBE_DESCRIPTIONS:
                return new SessionStateEvent();
            case HEAP_DUMP_STRING_SCRIPT:
            case HEAP_DUMP_EVAL_STRING_EXPRESSION:
                return new ProbeInfo2();
            case GET_STATE:
                readState(proxyReader);
                return null;
            case GET_PAYLOAD_DESCRIPTORS:
                readPayloadDescriptors(proxyReader);
                return null;
            case GET_METHOD_STATISTICS:
                return new MethodStatistics();
            case GET_PARAMETER_DATA:
                return new LoadInfo();
            case GET_TRACES:
                return new TraceData();
            case DISCONNECT:
                // Skips the body's header long and int, then ends the read loop; run handles the
                // exception in its IOException branch.
                proxyReader.readLong();
                proxyReader.readInt();
                throw new DisconnectException();
            case THREAD_DUMP:
                return new ThreadTraceData();
            case GET_CLASSES:
                return new MarkerData();
            case ALLOCATION_TREE_CLASSES:
                return new ObjectListData();
            case THREAD_DESCRIPTIONS:
                // isUsingTempFiles returns true here, so the flag is false unless a subclass
                // overrides that method.
                return new DeadThreadData(!isUsingTempFiles());
            case GET_JAVA_SCRIPT_TREE:
                return new AllocationFilter(libraryHelper);
            case PING:
                return new PingResponse();
            default:
                return new UnsupportedData();
        }
    }

    /**
     * The body is a header long and int followed by boolean-prefixed id/name pairs, ending at the
     * first false. Names go only to ids still registered; unknown ids are ignored. The whole
     * registry is cleared afterwards, including entries the agent did not name.
     */
    private void readPayloadDescriptors(AgentDataInput proxyReader) throws IOException {
        proxyReader.readLong();
        proxyReader.readInt();
        while (proxyReader.readBoolean()) {
            int id = proxyReader.readInt();
            String name = proxyReader.readUTF();
            ProfileNode descriptor = probeRegistry.get(id);
            if (descriptor != null) {
                descriptor.setName(name);
            }
        }
        probeRegistry.clear();
    }

    public ProbeEventBuffer getProbeEventBuffer() {
        return probeEvents;
    }

    @Override
    public StackNodeRegistry getTelemetry() {
        return telemetry;
    }

    /**
     * awaitConnection decides whether CONNECTION_ESTABLISHED is raised, which in turn unlocks
     * non-blocking commands in canExecute.
     */
    protected void onConnected() throws IOException {
        state = ConnectionState.INITIALIZED;
        if (awaitConnection()) {
            dispatchEvent(new ConnectionEvent(this, ConnectionEvent.EventType.CONNECTION_ESTABLISHED, null));
        }
    }

    /**
     * Field order is fixed by the agent's GET_STATE record and must match exactly; the first JVMTI
     * boolean takes precedence over the second.
     */
    private void readState(AgentDataInput proxyReader) throws IOException {
        proxyReader.readLong();
        proxyReader.readInt();
        state = ConnectionState.fromCode(proxyReader.readInt());
        boolean jvm110 = proxyReader.readBoolean();
        boolean isJdk16Subset = proxyReader.readBoolean();
        if (jvm110) {
            jvmtiVersion = JvmVersion.JVMTI11;
        } else if (isJdk16Subset) {
            jvmtiVersion = JvmVersion.JVMTI11_RESTRICTED;
        } else {
            jvmtiVersion = JvmVersion.JVMTI10;
        }
        vmName = proxyReader.readUTF();
        vmVersion = proxyReader.readUTF();
        processId = proxyReader.readInt();
        startTime = proxyReader.readLong();
        snapshotTime = proxyReader.readLong();
        dumpTime = proxyReader.readLong();
        try {
            // A recording id that fromId rejects with an AssertionError falls back to
            // DYNAMIC_INSTRUMENTATION rather than failing the connection.
            samplingMode = MethodRecordingType.fromId(proxyReader.readInt());
        } catch (AssertionError e) {
            samplingMode = MethodRecordingType.DYNAMIC_INSTRUMENTATION;
        }
        heapEnabled = proxyReader.readBoolean();
        supportsRedefinition = proxyReader.readBoolean();
        extendedRecording = proxyReader.readBoolean();
        lastTime = proxyReader.readLong();
        // An empty path skips the check. Otherwise temp-file transfer is enabled only if the named
        // file exists and is readable from here, and the file is deleted either way.
        String data = proxyReader.readUTF();
        if (!data.equals("")) {
            File doneFile = new File(data);
            if (doneFile.exists() && doneFile.canRead()) {
                doneFile.delete();
                if (!Boolean.getBoolean("zendeno.noTempFileTransfer")) {
                    tempTransfer = true;
                }
            }
        }
        if (awaitConnection()) {
            dispatchEvent(new ConnectionEvent(this, ConnectionEvent.EventType.CONNECTION_ESTABLISHED, null));
        }
    }

    /**
     * Reads a window the size of the marker; on a mismatch it prints the bytes and slides the
     * window one byte at a time until it matches. With a 4-byte marker, the window [a,b,c,d]
     * becomes [b,c,d,e] after one more byte, so the stream resynchronizes on the next marker.
     */
    private static void skipToMagicNumber(AgentInput reader) throws IOException {
        byte[] testBytes = new byte[AgentConstants.COMM_MAGIC_NUMBER.length];
        reader.readFully(testBytes);
        if (Arrays.equals(testBytes, AgentConstants.COMM_MAGIC_NUMBER)) {
            return;
        }
        System.err.println("Magic number not found. Skipping til next one.");
        for (byte testByte : testBytes) {
            System.err.print(Integer.toHexString(testByte) + ", ");
        }
        System.err.println();
        while (!Arrays.equals(testBytes, AgentConstants.COMM_MAGIC_NUMBER)) {
            for (int i1 = 0; i1 < AgentConstants.COMM_MAGIC_NUMBER.length - 1; i1++) {
                testBytes[i1] = testBytes[i1 + 1];
            }
            testBytes[AgentConstants.COMM_MAGIC_NUMBER.length - 1] = reader.readByte();
        }
    }

    @Override
    public ClassLookup<ThreadInfo2> getThreadStates() {
        return threadStates;
    }

    /**
     * Read an agent response command from the reader.
     *
     * @param protocolReader the input
     */
    private ProfilingData readResponse(AgentInput protocolReader) throws IOException {
        // Reply layout: a clock-offset long (stored only when positive), a command-id int, the
        // body, optional loadable, sampled and persistent sections, and the marker. Command id 0
        // means an empty reply and returns null without looking for the marker.
        inputReader.reset();
        long newClockOffset = protocolReader.readLong();
        ProfilingData result;
        if (newClockOffset > 0) {
            clockOffset = newClockOffset;
        }
        int commandId = protocolReader.readInt();

        if (commandId == 0) {
            return null;
        }

        AgentCommand cmd = AgentCommand.fromId(commandId);
        result = readResponseFrom(cmd, protocolReader);

        if (result != null) {
            result.setCommandType(cmd);
            result.readFrom(protocolReader, getProtocolVersion());
            // Dead-thread records are merged into threadStates by thread id, replacing older
            // descriptors.
            if (result instanceof DeadThreadData) {
                DeadThreadData data = (DeadThreadData) result;
                for (ThreadInfo2 descriptor : data.getDeadThreads()) {
                    threadStates.put(descriptor.getThreadId(), descriptor);
                }
            }
            if (debugPrint) {
                System.err.println("read " + result.getClass().getName() + " (" + inputReader.getCount() + " bytes )");
            }

            readHeapAndClassData(protocolReader, result);

            // A persistent result is followed by a second dead-thread record that gets its own
            // heap and class sections and is dispatched here as a separate DATA_AVAILABLE event,
            // ahead of the main result.
            if (result.isPersistent()) {
                inputReader.reset();
                DeadThreadData deadThreadData = new DeadThreadData(!isUsingTempFiles());
                deadThreadData.readFrom(protocolReader, getProtocolVersion());
                for (ThreadInfo2 descriptor : deadThreadData.getDeadThreads()) {
                    threadStates.put(descriptor.getThreadId(), descriptor);
                }
                if (debugPrint) {
                    System.err.println("read " + deadThreadData.getClass().getName() + " (" + inputReader.getCount() + " bytes )");
                }
                readHeapAndClassData(protocolReader, deadThreadData);
                if (debugPrint) {
                    System.err.println("raising event " + deadThreadData.getCommandType());
                }
                dispatchEvent(new ConnectionEvent(this, ConnectionEvent.EventType.DATA_AVAILABLE, deadThreadData));
            }
        }

        // Consumes the trailing marker, so the next read starts at a clean reply boundary even if
        // the body was not fully consumed.
        skipToMagicNumber(protocolReader);

        return result;
    }

    /**
     * The monitor table is read first because the class section is combined with it: applyTo must
     * run before the result is attached to the two tables.
     */
    private void readHeapAndClassData(AgentInput protocolReader, ProfilingData result) throws IOException {
        if (result.isLoadable()) {
            inputReader.reset();
            monitorEvents.readFrom(protocolReader, getProtocolVersion());
            if (debugPrint) {
                System.err.println("read " + monitorEvents.getClass().getName() + " (" + inputReader.getCount() + " bytes )");
            }
            onHeapObjects(monitorEvents);
        }
        if (result.isSampled()) {
            inputReader.reset();
            heapData.readFrom(protocolReader, getProtocolVersion());
            if (heapData.getLoadedIds() != null && !heapData.getLoadedIds().isEmpty()) {
                // The hook is called only when the class section reports a non-empty set of loaded
                // ids.
                onCollectionIds(heapData.getLoadedIds());
            }
            monitorEvents.applyTo(heapData);
            if (debugPrint) {
                System.err.println("read " + heapData.getClass().getName() + " (" + inputReader.getCount() + " bytes )");
            }
            updateUnrecordedRoot();
            result.attachTo(heapData, monitorEvents);
        }
    }

    /**
     * Hook for subclasses; empty by default.
     */
    protected void onCollectionIds(Collection<Long> loadedIds) {
    }

    /**
     * Runs its scan only while the default root is still in use: the first descriptor whose class
     * has UNRECORDED provenance becomes the root, and later calls return at once.
     */
    protected void updateUnrecordedRoot() {
        if (unrecordedRoot != UNRECORDED_CLASS) {
            return;
        }
        for (MethodInfo2 descriptor : monitorEvents.getObjects().getReferences()) {
            ClassData classRef = descriptor.getClassData();
            if (classRef != null && classRef.getProvenance() == ClassKind.UNRECORDED) {
                unrecordedRoot = descriptor;
                return;
            }
        }
    }

    /**
     * Hook for subclasses that receives the freshly read monitor table; empty by default.
     */
    protected void onHeapObjects(HeapObjectTable monitorEvents) {
    }

    /**
     * Applies connection-wide side effects of a response before delivery. ProbeSettings replaces
     * mode, duration, detail and recording flags, and MBeanList stores the names later used to
     * decode MBEAN_LIST replies.
     */
    protected ProfilingData processResponse(ProfilingData data, CommandRequest nextEvent) throws IOException {
        if (data instanceof ProbeSettings) {
            ProbeSettings probeSettings = (ProbeSettings) data;
            if (probeSettings.isActive()) {
                stateFlag = false;
            }
            if (probeSettings.getProbe() != null) {
                ProbeTypeFlags trackSetup = probeSettings.getProbe();
                agentTracker = trackSetup;
            }
            vmStatus = probeSettings.getMode();
            dumpTime = probeSettings.getDuration();
            samplingMode = probeSettings.getDetail();
            heapEnabled = probeSettings.isFlagged();
        } else if (data instanceof MBeanList) {
            MBeanList mBeanList = (MBeanList) data;
            mbeanNames = mBeanList.getNames();
        }

        // Asks the agent synchronously, on this thread, for the names of every registered node
        // that still has none; the request is sent even when that list is empty, and
        // readPayloadDescriptors consumes the reply.
        if (data.requiresPayloadNames()) {
            // find unknown Probe descriptors
            IntSequence unknownIds = new ArrayIntSequence();
            for (ProfileNode descriptor : probeRegistry.values()) {
                if (descriptor.getName() == null) {
                    unknownIds.add(descriptor.getId());
                }
            }
            sendAndReceive(AgentCommand.GET_PAYLOAD_DESCRIPTORS, new IntListWriter(unknownIds));
        }
        // With a backend present, the backend may replace the response before it is delivered.
        if (probeBackend != null) {
            return probeBackend.adaptResponse(data);
        }

        return data;
    }

    /**
     * Session names become visible only from a ready event; until then threadNames stays null, and
     * run keeps queuing GET_PROBE_DESCRIPTIONS.
     */
    private void applyProbeNames(ProfilingData dataObject) {
        if (dataObject instanceof SessionStateEvent) {
            SessionStateEvent sessionEvent = (SessionStateEvent) dataObject;
            if (sessionEvent.isReady()) {
                threadNames = sessionEvent.getThreadNames();
                probeMap = sessionEvent.getProbeMap();
            }
        }
    }

    /**
     * Run method of the separate communication thread.
     */
    @Override
    public void run() {
        // Kept outside the try so the error handlers can name the command that was executing when
        // a failure happened.
        CommandRequest command = null;
        try {
            // Marks the gate active so that a disconnect waits for this thread while a backend
            // exists.
            commandGate.closeGate();
            cancelRequested = false;
            if (!isReadyToConnect()) {
                return;
            }

            // A NullPointerException during the handshake is treated as a lost connection; an
            // IOException is reported as an invalid library answer. Both close the channel first.
            try {
                if (!handshake()) {
                    return;
                }
            } catch (NullPointerException e2) {
                e2.printStackTrace();
                closeChannel();
                dispatchEvent(new ConnectionEvent(this, ConnectionEvent.EventType.CONNECTION_LOST, null));
                return;
            } catch (IOException e) {
                closeChannel();
                dispatchEvent(new ConnectionEvent(this, ConnectionEvent.EventType.INVALID_LIBRARY_VERSION_ANSWER, null));
                return;
            }

            attached = true;

            // The first queued command; its reply is handled by readState, which raises
            // CONNECTION_ESTABLISHED when awaitConnection agrees.
            sendCommand(AgentCommand.GET_STATE, new InitialStateRequest(getStateFlags()));

            while (true) {
                // Queued again on every pass until session names arrive; the unique send keeps at
                // most one such request pending.
                if (threadNames == null) {
                    sendCommandUnique(AgentCommand.GET_PROBE_DESCRIPTIONS);
                }
                // Waits once for a notify from enqueueCommand, then takes the head without
                // removing it, so it still counts as pending while it executes.
                synchronized (commandList) {
                    if (commandList.size() == 0) {
                        try {
                            commandList.wait();
                        } catch (InterruptedException ignored) {
                        }
                    }
                    command = commandList.peek();
                }
                // A command that cannot execute yet is still removed below, without a reply or an
                // event.
                if (canExecute(command)) {
                    ProfilingData response;
                    cancelRequested = false;
                    // A terminating command releases the backend and opens the gate before it is
                    // sent, so a caller blocked in disconnect can resume.
                    if (isTerminating(command)) {
                        setCommandLock(true);
                    }
                    response = executeCommand(command);
                    if (response != null) {
                        response = response.bindContext(monitorEvents, heapData);
                        ProfilingData result;
                        try {
                            // A SocketException passes through to the IOException branch as a lost
                            // connection; any other failure here becomes an unrecoverable error.
                            result = processResponse(response, command);
                        } catch (SocketException se) {
                            throw se;
                        } catch (Throwable ex) { // some error in processResponse
                            throw new UnrecoverableException(ex);
                        }
                        if (!(result instanceof UnsupportedData)) {
                            if (debugPrint) {
                                System.err.println("raising event " + result.getCommandType());
                            }
                            // Passing the command routes the event to its own listener, if it has
                            // one, and lets waitForPendingEvents track the delivery.
                            dispatchEvent(new ConnectionEvent(this, ConnectionEvent.EventType.DATA_AVAILABLE, result), command);
                        } else {
                            if (debugPrint) {
                                System.err.println("raising processed event " + result.getCommandType());
                            }
                            dispatchEvent(new ConnectionEvent(this, ConnectionEvent.EventType.COMMAND_PROCESSED, result), command);
                        }
                        applyProbeNames(result);
                    }
                }
                // The head is removed only after processing, then every waiter is woken, including
                // waitForPendingEvents and callers checking for duplicates.
                synchronized (commandList) {
                    commandList.removeFirst();
                    commandList.notifyAll();
                }

                if (isTerminating(command)) {
                    break;
                }
            } // loop until a terminating command has been processed
            // A normal end also leaves through the IOException branch, so listeners receive
            // CONNECTION_LOST after a disconnect as well.
            throw new DisconnectException();
        } catch (IOException e) {
            // UTF decoding errors are always logged; other I/O errors, except the disconnect
            // signal, are logged only when printCommExceptions is set.
            if (e instanceof UTFDataFormatException || printCommExceptions && !(e instanceof DisconnectException)) {
                logError(command, e);
            }

            cleanupAfterError();
            dispatchEvent(new ConnectionEvent(this, ConnectionEvent.EventType.CONNECTION_LOST, null));
        } catch (UnrecoverableException e) {
            cleanupAfterError();
            Throwable cause = e.getCause();
            logError(command, cause);
            dispatchEvent(new ConnectionEvent(this, ConnectionEvent.EventType.UNRECOVERABLE_ERROR, new ErrorResponse(cause, dumpFile)));
        } catch (Throwable t) {
            if (printCommExceptions ||
                    t instanceof Error ||
                    t instanceof NullPointerException ||
                    t instanceof IllegalArgumentException) {
                logError(command, t);
            }
            cleanupAfterError();
            dispatchEvent(new ConnectionEvent(this, ConnectionEvent.EventType.CONNECTION_LOST, null));
            // An OutOfMemoryError is rethrown after cleanup and the event, so it still reaches the
            // thread's uncaught-exception handling.
            if (t instanceof OutOfMemoryError) {
                logError(command, t);
                throw (OutOfMemoryError) t;
            }
        } finally {
            // Always opens the gate so disconnect callers cannot stay blocked after the thread
            // ends.
            commandGate.openGate();
            executor.shutdown();
        }
    }

    /**
     * GET_VM_STATE depends only on stateFlag; other commands need the established flag unless the
     * command type marks itself as blocking.
     */
    public boolean canExecute(CommandRequest command) {
        if (command.command == AgentCommand.GET_VM_STATE) {
            return stateFlag;
        }
        return connectedFlag || command.command.isBlocking();
    }

    private static void logError(CommandRequest command, Throwable t) {
        if (command != null) {
            System.err.println("error occurred during " + command.command);
        }
        t.printStackTrace();
    }

    /**
     * These three command types end the run loop once they have been processed.
     */
    protected static boolean isTerminating(CommandRequest command) {
        return command.command == AgentCommand.DISCONNECT || command.command == AgentCommand.KILL ||
                command.command == AgentCommand.INTERRUPT;
    }

    /**
     * Releases the command lock and closes the channel, ignoring any errors.
     */
    protected void cleanupAfterError() {
        // The lock is released before closing, so waiters resume even if closing the channel
        // fails.
        setCommandLock(true);
        try {
            closeChannel();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Requests the protocol version of the agent library and checks it
     * against the version of the frontend. If it is compatible, the
     * magic number is sent back to the agent.
     */
    protected boolean checkLibraryVersion() throws IOException {
        // Sends the version command with a zero-length body and expects a fixed int in reply. A
        // wrong value raises INVALID_LIBRARY_VERSION_ANSWER. A non-numeric version string is
        // printed and treated as incompatible, which raises WRONG_LIBRARY_VERSION.
        protocolWriter.writeInt(AgentCommand.GET_LIBRARY_VERSION.getId());
        protocolWriter.writeInt(0);
        protocolWriter.flush();
        int magicNumber = protocolReader.readInt();
        if (magicNumber != 0xCAFED00D) {
            System.err.println("protocol version: wrong magic number: " + Integer.toHexString(magicNumber));
            dispatchEvent(new ConnectionEvent(this, ConnectionEvent.EventType.INVALID_LIBRARY_VERSION_ANSWER, null));
            return false;
        }

        boolean compatible = false;
        try {
            protocolVersion = Integer.parseInt(protocolReader.readUTF());
            compatible = protocolVersion == 59;
            if (!compatible) {
                System.err.println("incompatible protocol version: library: " + protocolVersion +
                        " frontend: " + 59);
            }
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
        }

        if (compatible) {
            // Echoing the fixed int back confirms the version to the agent; it is sent only after
            // a compatible version was read.
            protocolWriter.writeInt(0xCAFED00D);
            protocolWriter.flush();
            return true;
        }
        dispatchEvent(new ConnectionEvent(this, ConnectionEvent.EventType.WRONG_LIBRARY_VERSION, null));
        return false;
    }

    /**
     * Choose an id size for further communication.
     */
    protected void negotiateIdSize() throws IOException {
        // After the reply header (clock offset and command id) come a long and an int that are
        // skipped, then the id-size value and an endianness flag. The same value configures the
        // reader and the writer.
        protocolWriter.writeInt(AgentCommand.ID_SIZE.getId());
        protocolWriter.writeInt(0);
        protocolWriter.flush();
        clockOffset = protocolReader.readLong();
        protocolReader.readInt();
        protocolReader.readLong();
        protocolReader.readInt();
        protocolFlags = protocolReader.readInt();
        setEndianness(protocolReader.readBoolean() ? Endianness.BIG : Endianness.LITTLE);
        protocolReader.setIdSize(protocolFlags);
        protocolWriter.setIdSize(protocolFlags);
    }

    /**
     * Hook for subclasses; true from the agent maps to BIG and false to LITTLE.
     */
    protected void setEndianness(Endianness littleEndian) {
        // do nothing
    }

    /**
     * Carry out the checked handshake.
     *
     * @return true if succeeded
     */
    private boolean handshake() throws IOException {
        // The order is fixed: version check, id-size negotiation, then the subclass exchange. The
        // channel is closed on any failure, before run reports anything.
        if (!checkLibraryVersion()) {
            closeChannel();
            return false;
        }
        negotiateIdSize();
        if (!exchangeHandshake(protocolWriter, protocolReader)) {
            closeChannel();
            return false;
        }
        return true;
    }

    /**
     * Subclass hook for an extra exchange; the default accepts without traffic.
     */
    protected boolean exchangeHandshake(AgentOutput output, AgentInput protocolReader) throws IOException {
        return true;
    }

    /**
     * Detaches the communication from the ConnectionContext, but does not
     * close the connection.
     */
    @Override
    @OverridingMethodsMustInvokeSuper
    public void detach() {
        // Afterwards progress events and events without their own listener are dropped, but
        // callbacks that already captured the old listener in dispatchEvent still reach it.
        listener = null;
    }

    @Override
    public int sendCommand(AgentCommand command) {
        return sendCommand(command, (AgentSerializable) null);
    }

    @Override
    public int sendCommandUnique(AgentCommand command) {
        return sendCommandUnique(command, null);
    }

    @Override
    public int sendCommandUnique(AgentCommand command, AgentSerializable payload) {
        // The check sees queued commands and the one currently executing, and returns -1 if the
        // type is present. The list lock is reentrant, so the nested enqueue happens atomically
        // with the check.
        synchronized (commandList) {
            for (CommandRequest request : commandList) {
                if (request.command == command) {
                    return -1;
                }
            }
            return sendCommand(command, payload);
        }
    }

    @Override
    public int sendCommand(AgentCommand command, AgentSerializable payload) {
        return enqueueCommand(command, payload, null);
    }

    @Override
    public void sendCommand(AgentCommand command, AgentSerializable payload, ConnectionContext listener) throws CommandNotSentException {
        // -1 is returned only when a command with its own listener is sent before the handshake
        // has completed.
        if (enqueueCommand(command, payload, listener) == -1) {
            throw new CommandNotSentException();
        }
    }

    private int enqueueCommand(AgentCommand command, AgentSerializable payload, ConnectionContext listener1) {
        // The flag is stamped when the command is queued, so a later change of tempTransfer does
        // not affect payloads already waiting.
        if (payload instanceof FlaggedPayload) {
            ((FlaggedPayload) payload).setFlag(tempTransfer);
        }
        int id;
        synchronized (commandList) {
            // commands with their own listener are rejected while no connection is established
            if (listener1 != null && !handshakeDone) {
                return -1;
            }
            CommandRequest req = new CommandRequest(command, payload, listener1, ++commandCounter);
            id = req.id;
            commandList.add(req);
            if (debugPrint) {
                System.err.println("added command " + command + " to commandList, id " + id);
            }
            // signal the thread to start working in the List
            commandList.notifyAll();
        }
        return id;
    }

    /**
     * Sends a command to the agent and waits for the response.
     *
     * @return the response
     */
    public ProfilingData sendAndReceive(AgentCommand command, AgentSerializable payload) throws IOException {
        // Bypasses the queue and runs on the calling thread, holding the list lock so no other
        // command can be queued until the reply has been read. processResponse calls it from the
        // communication thread.
        synchronized (commandList) {
            return executeCommand(new CommandRequest(command, payload, null, ++commandCounter));
        }
    }

    /**
     * Executes a command locally or on the agent and returns the response.
     */
    protected synchronized ProfilingData executeCommand(CommandRequest command) throws IOException {
        // Synchronized so only one exchange with the agent or backend is in progress at a time. It
        // returns null when not attached or when a local computation was cancelled through
        // checkInterrupt.
        if (debugPrint) {
            System.err.println("executing command " + command.command + ", event id " + command.id + ", attached " + attached);
        }
        ProfilingData response = null;
        try {
            if (attached) {
                if (isHandledLocally(command)) {
                    response = executeLocal(command);
                    if (debugPrint) {
                        System.err.println("handled java command " + command.command + ", event id " + command.id);
                    }
                } else {
                    response = sendRaw(command);
                }
            }
        } catch (ComputationException expected) {
            // the computation was cancelled on request
        }
        return response;
    }

    /**
     * Frame: command id, request id and the payload length three times, then a flush. A true
     * answer rejects the header; otherwise the CRC32 of the payload and the payload follow, and a
     * true answer rejects the checksum. Each rejection sends filler and repeats the frame. An
     * empty payload sends three zero lengths and a checksum of 0.
     */
    private ProfilingData sendRaw(CommandRequest command) throws IOException {
        byte[] data;
        boolean doThisAgain;
        // resend until the agent accepts length and checksum
        do {
            // Resets the byte count so the debug output reports only the final attempt.
            outputWriter.reset();
            protocolWriter.writeInt(command.command.getId());
            protocolWriter.writeInt(command.id);
            data = serializePayload(command);
            protocolWriter.writeInt(data.length);
            protocolWriter.writeInt(data.length);
            protocolWriter.writeInt(data.length);
            protocolWriter.flush();
            if (protocolReader.readBoolean()) {
                if (debugPrint) {
                    System.err.println("wrong length for command " + command.command +
                            " (" + outputWriter.getCount() + " bytes), event id " + command.id);
                }
                sendGarbage();
                doThisAgain = true;
            } else {
                CRC32 crc32 = new CRC32();
                crc32.reset();
                crc32.update(data);
                // CRC32 values are 32-bit, so the cast to int keeps all their bits for the agent
                // to compare.
                protocolWriter.writeInt((int) crc32.getValue());

                protocolWriter.write(data);
                protocolWriter.flush();
                doThisAgain = protocolReader.readBoolean();
                if (doThisAgain) {
                    if (debugPrint) {
                        System.err.println("wrong crc for command " + command.command +
                                " (" + outputWriter.getCount() + " bytes), event id " + command.id);
                    }
                    sendGarbage();
                }
            }
        } while (doThisAgain);

        if (debugPrint) {
            System.err.println("wrote command " + command.command
                    + " (" + outputWriter.getCount() + " bytes), event id " + command.id);
        }
        // read the response from the agent
        return readResponse(protocolReader);
    }

    /**
     * Writes 1000 zero bytes and a single 1 without flushing; the flush of the next attempt sends
     * them ahead of the repeated header.
     */
    private void sendGarbage() throws IOException {
        for (int i1 = 0; i1 < 1000; i1++) {
            protocolWriter.write(0);
        }
        protocolWriter.write(1);
    }

    /**
     * Serialized to memory, with the negotiated id size, so the length and checksum are known
     * before anything is sent; a null payload becomes an empty array.
     */
    private byte[] serializePayload(CommandRequest command) throws IOException {
        byte[] data;
        if (command.payload != null) {
            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            AgentOutput aos = new AgentOutput(bao);
            aos.setIdSize(protocolFlags);
            command.payload.write(aos, getProtocolVersion());
            aos.flush();
            data = bao.toByteArray();
        } else {
            data = new byte[0];
        }
        return data;
    }

    protected void setLastCommandId(int lastCommandId) {
        this.lastCommandId = lastCommandId;
    }

    /**
     * Lets the probe backend handle the command.
     */
    protected ProfilingData executeLocal(CommandRequest command) throws IOException {
        // Records the request id so progress events raised during the backend call carry it.
        // Without a backend the result is null.
        lastCommandId = command.id;
        if (probeBackend == null) {
            return null;
        }
        try {
            ProfilingData response = probeBackend.handleCommand(command.command, command.payload);
            // Locally produced responses are stamped with command type, request id and current
            // time, as agent replies would be.
            if (response != null) {
                response.setCommandType(command.command);
                response.setEventId(command.id);
                response.setTimeStamp(System.currentTimeMillis());
            }
            return response;
        } catch (ComputationException expected) {
            throw expected;
        } catch (RuntimeException | Error | IOException e) {
            throw new UnrecoverableException(e);
        }
    }

    /**
     * Delivered through the executor to the main listener, with the current dump file attached.
     */
    public void reportBackgroundError(Throwable throwable, String hint) {
        dispatchEvent(new ConnectionEvent(this, ConnectionEvent.EventType.BACKGROUND_ERROR, new ErrorResponse(throwable, dumpFile, hint)));
    }

    /**
     * Consumes the stop request, so one requestStop cancels at most one computation.
     */
    public void checkInterrupt() {
        if (cancelRequested) {
            cancelRequested = false;
            throw new ComputationException();
        }
    }

    /**
     * Check for interruptions, and raise a progress event if
     * phase or count changed.
     *
     * @param ps    the phase of this call.
     * @param count the progress count within the phase
     */
    public void setProgress(ProgressPhase ps, int count) {
        raiseProgress(ps, count, lastCommandId);
    }

    /**
     * Checks cancellation first, so this can throw even when no event is raised. An event is sent
     * only when phase or count changed: (P,5),(P,5),(P,6) yields two events. The listener is
     * called directly on the calling thread, not through the executor.
     */
    public void raiseProgress(ProgressPhase ps, int count, int commandId) {
        checkInterrupt();
        if (ps != currentEventType || count != currentEventId) {
            currentEventType = ps;
            currentEventId = count;
            ConnectionContext l = listener;
            if (l != null) {
                try {
                    ConnectionEvent cmd = new ConnectionEvent(this, ps, count, commandId);
                    l.comEventRaised(cmd);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    }

    /**
     * A command goes to the backend only when one exists and accepts both the command and its
     * payload.
     */
    protected boolean isHandledLocally(CommandRequest command) {
        return probeBackend != null && probeBackend.canHandle(command.command, command.payload);
    }
    /**
     * Closes the communication.
     */
    protected abstract void closeChannel();

    /**
     * Its result decides whether CONNECTION_ESTABLISHED is raised after the state record.
     */
    protected abstract boolean awaitConnection() throws IOException;

    /**
     * Passed to the agent in the initial GET_STATE request.
     */
    protected abstract boolean getStateFlags();

    protected void sleepFor(int ms) {
        try {
            sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /**
     * CONNECTION_ESTABLISHED updates the flags and calls the hook synchronously, before any
     * listener runs. eventQueue.begin is called before submission so waitForPendingEvents cannot
     * miss the delivery.
     */
    protected void dispatchEvent(ConnectionEvent command, CommandRequest nextEvent) {
        if (command.getType() == ConnectionEvent.EventType.CONNECTION_ESTABLISHED) {
            synchronized (commandList) {
                handshakeDone = true;
            }
            connectedFlag = true;
            onHandshakeDone();
        }
        // The target is fixed now: the command's own listener if it has one, otherwise the main
        // listener.
        ConnectionContext listener1 = (nextEvent == null || nextEvent.listener == null) ? listener : nextEvent.listener;
        if (nextEvent != null) {
            eventQueue.begin();
        }
        executor.execute(() -> {
            try {
                // A queueable event also clears handshakeDone and is offered to every queued
                // command's own listener; their failures are ignored.
                if (command.getType().isQueueable()) {
                    // pending commands with their own listener also receive the event
                    synchronized (commandList) {
                        handshakeDone = false;
                        for (CommandRequest aCommandList : commandList) {
                            if (aCommandList.listener != null) {
                                try {
                                    aCommandList.listener.comEventRaised(command);
                                } catch (Throwable ignored) {
                                }
                            }
                        }
                    }
                }
                if (listener1 != null) {
                    try {
                        listener1.comEventRaised(command);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } finally {
                if (nextEvent != null) {
                    eventQueue.end();
                }
            }
        });
    }

    protected void onHandshakeDone() {
    }

    protected void dispatchEvent(ConnectionEvent event) {
        dispatchEvent(event, null);
    }

    @Override
    public ConnectionState getConnectionState() {
        return state;
    }

    @Override
    public JvmVersion getJvmtiVersion() {
        return jvmtiVersion;
    }

    @Override
    public boolean supportsRedefinition() {
        return supportsRedefinition;
    }

    @Override
    public boolean isHotSpotVm() {
        // Requires the VM name from the state record; a matching name prefix counts only when the
        // major version is at least 6.
        return (vmName.startsWith("Java HotSpot") ||
                vmName.startsWith("OpenJDK") ||
                vmName.startsWith("SAP")) && getVmMajorVersion() >= 6;
    }

    @Override
    public int getEventCount() {
        return protocolFlags;
    }

    public Endianness getSamplingMode() {
        return vmKind;
    }

    /**
     * Waits in two phases: first until the command queue is empty, then until every delivery begun
     * for a queued command has finished.
     */
    @Override
    public void waitForPendingEvents() {
        if (debugPrint) {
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
        eventQueue.awaitEmpty();
        if (debugPrint) {
            System.err.println("no more pending events");
        }
    }

    public ProbeTypeFlags getProbeTracker() {
        return agentTracker;
    }

    @Override
    public List<ProfilingData2.TelemetryInfo> getClassTracking() {
        return classTrackingList;
    }

    @Override
    public void setClassTracking(List<ProfilingData2.TelemetryInfo> newTrackings) {
        classTrackingList = newTrackings;
    }

    @Override
    public void setTelemetryA(List<ProfilingData2.TelemetryInfo> instrumentData) {
        telemetryListA = instrumentData;
    }

    @Override
    public List<ProfilingData2.TelemetryInfo> getTelemetryA() {
        return telemetryListA;
    }

    @Override
    public List<ProfilingData2.TelemetryInfo> getTelemetryB() {
        return telemetryListB;
    }

    @Override
    public void setTelemetryB(List<ProfilingData2.TelemetryInfo> countConsumers) {
        telemetryListB = countConsumers;
    }

    @Override
    public MethodRecordingType getSamplingState() {
        return samplingMode;
    }

    @Override
    public boolean isRecording() {
        return heapEnabled;
    }

    @Override
    public boolean isUsingTempFiles() {
        return true;
    }

    @Override
    public boolean hasLibrary() {
        return probeBackend != null;
    }

    @Override
    public boolean hasHeapSupport() {
        return probeBackend != null && probeBackend.hasRetainedData();
    }

    @Override
    public boolean hasMonitorSupport() {
        return probeBackend != null && probeBackend.isShowInstances();
    }

    @Override
    public MonitorUsageHistory getMonitorBridge() {
        return monitorHistory;
    }

    @Override
    public boolean wasConnected() {
        return connectedFlag;
    }

    public void setProbeBackend(HeapAnalysis frontend) {
        this.probeBackend = frontend;
    }

    protected LoadStats getLoadStats() {
        return probeBackend;
    }

    /**
     * @return the value of the probe backend or Integer.MAX_VALUE if there is no backend
     */
    @Override
    public int getMaxThreads() {
        // Without a backend this reports Integer.MAX_VALUE, as the method's doc says.
        return (probeBackend == null) ? Integer.MAX_VALUE : probeBackend.getMinHeapSize();
    }

    @Override
    public HeapActionType getAllocationMode() {
        // Without a backend this reports NONE.
        return (probeBackend == null) ? HeapActionType.NONE : probeBackend.getActionType();
    }

    @Override
    public ProfileNode getProbe(int id) {
        return getOrCreateProbe(id, true);
    }

    @Override
    public void setProbeName(int id, String probeName) {
        ProfileNode descriptor = getOrCreateProbe(id, false);
        if (descriptor != null) {
            descriptor.setName(probeName);
        }
    }

    /**
     * Id 0 yields null and Integer.MAX_VALUE yields the shared consolidated node; other ids are
     * cached weakly. getProbe(7) twice returns the same node while the first is still referenced.
     * A new or collected entry becomes a fresh unnamed node, registered for naming only when
     * register is set, so setProbeName never queues a name request.
     */
    protected ProfileNode getOrCreateProbe(int id, boolean register) {
        if (id == 0) {
            return null;
        }
        if (id == Integer.MAX_VALUE) {
            return ProfileNode.CONSOLIDATED_ENTRIES;
        }

        ProfileNode result;

        synchronized (probeLock) {
            // The purger starts lazily on the first lookup of a regular id and is created only
            // once per connection.
            if (purgerThread == null) {
                purgerThread = new DescriptorPurger();
                purgerThread.start();
            }
            WeakReference<ProfileNode> itemRef = weakProbes.get(id);
            if (itemRef == null) {
                result = new ProfileNode(id, null);
                if (register) {
                    probeRegistry.put(id, result);
                }
                itemRef = new WeakReference<>(result);
                weakProbes.put(id, itemRef);
            } else {
                result = itemRef.get();
                if (result == null) {
                    result = new ProfileNode(id, null);
                    if (register) {
                        probeRegistry.put(id, result);
                    }
                    itemRef = new WeakReference<>(result);
                    weakProbes.put(id, itemRef);
                }
            }
        }

        return result;
    }

    @Override
    public ProfileNode getProbeByName(String probeName) {
        if (probeName == null) {
            return null;
        }
        synchronized (probeLock) {
            // Nodes created by name are numbered 1, 2, 3 in creation order and are held strongly,
            // so repeated names always return the same node.
            return probesByName.computeIfAbsent(probeName, name -> new ProfileNode(++nameCounter, name));
        }
    }

    @Override
    public int getProtocolVersion() {
        return protocolVersion;
    }

    @Override
    public SymbolResolver getLibraryHandle() {
        return environment;
    }

    protected abstract boolean isReadyToConnect();

    public enum Endianness {
        UNKNOWN, LITTLE, BIG
    }

    /**
     * The DescriptorPurger removes cleared descriptor references
     * from the weak probes once a minute.
     */
    public class DescriptorPurger extends Thread {

        public DescriptorPurger() {
            super("descriptor_purger");
            setDaemon(true);
        }

        @Override
        public void run() {
            // Runs while the communication thread is alive; the first purge happens after a
            // minute, and the liveness check happens only after each sleep.
            while (AgentCommunication.this.isAlive()) {
                try {
                    sleep(60000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                synchronized (probeLock) {
                    MapIterator it = weakProbes.iterator();
                    while (it.hasNext()) {
                        it.next();
                        // Only entries whose referent has been collected are removed; live nodes
                        // stay cached.
                        if (((WeakReference) it.value()).get() == null) {
                            it.remove();
                        }
                    }
                }
            }
        }
    }

    /**
     * Its own monitor guards the active flag and the recorded failure; awaitGate waits on it and
     * openGate notifies it.
     */
    private class CommandGate {
        private Throwable failure;
        private boolean open;

        /**
         * Waits only when a backend exists and the flag is set, in a single wait of at most
         * 60*60*1000 = 3,600,000 ms that ends earlier on notify. A recorded failure is rethrown as
         * it was when it is an IOException, RuntimeException or Error, and is wrapped otherwise.
         */
        public synchronized void awaitGate() throws InterruptedException, IOException {
            if (probeBackend != null && open) {
                wait(60L * 60 * 1000);
                if (failure instanceof IOException) {
                    throw (IOException) failure;
                } else if (failure instanceof RuntimeException) {
                    throw (RuntimeException) failure;
                } else if (failure instanceof Error) {
                    throw (Error) failure;
                } else if (failure != null) {
                    throw new RuntimeException(failure);
                }
            }
        }

        /**
         * Disposes the backend once and drops it, remembering any failure for awaitGate, then
         * deletes the temp file. The finally block opens the gate even if deletion throws.
         */
        public synchronized void releaseGate(boolean lockOpen) {
            try {
                if (probeBackend != null) {
                    try {
                        probeBackend.dispose();
                    } catch (Throwable t) {
                        failure = t;
                    }
                    probeBackend = null;
                }
                if (tempFile != null) {
                    tempFile.delete();
                }
            } finally {
                if (lockOpen) {
                    openGate();
                }
            }
        }

        /**
         * Called at the start of run; awaitGate blocks only while this flag is set.
         */
        public synchronized void closeGate() {
            open = true;
        }

        /**
         * Clears the flag and wakes every caller waiting in awaitGate.
         */
        public synchronized void openGate() {
            open = false;
            notifyAll();
        }
    }
}
