/*
 * Runs one communication thread per connection to a profiling library and exchanges framed
 * commands and responses over a byte stream. A subclass opens the socket and calls initStreams,
 * then run negotiates the protocol version and id size, issues GET_STATE, and loops taking
 * commands from a shared queue. Each command is executed by a local DumpWriter when one accepts
 * it, or sent over the wire with length and CRC checks and answered by the reader that
 * createResponse picks for its type. processResponse folds each answer into shared state (VM
 * state, thread maps, probe descriptors), and fireEvent hands the result to the command's own
 * listener or the connection-wide one on a single-threaded executor. Other threads enqueue through
 * submit or requestOnce, wait with waitForPendingEvents, and end the session with a terminal
 * command whose completion is signalled through ConnectionGate.
 */
package com.zendeno.core.connection.command;

import com.zendeno.agent.AgentConstants;
import com.zendeno.agent.comm.CommDataInput;
import com.zendeno.agent.comm.CommDataOutput;
import com.zendeno.agent.comm.CommInput;
import com.zendeno.agent.comm.CommandPayload;
import com.zendeno.core.connection.command.CountingInputStream;
import com.zendeno.agent.comm.FileTransferPayload;
import com.zendeno.agent.probe.PayloadDescriptor;
import com.zendeno.agent.probe.ProbeInfo;
import com.zendeno.agent.probe.ProbeSettings;
import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.agent.probe.tracking.TrackedObject;
import com.zendeno.agent.vm.capabilities.VmCapabilities;
import com.zendeno.core.connection.AgentCapabilities;
import com.zendeno.core.connection.AgentConnection;
import com.zendeno.core.connection.AgentError;
import com.zendeno.core.connection.AgentState;
import com.zendeno.core.connection.CommandType;
import com.zendeno.core.connection.ConnectionState;
import com.zendeno.core.connection.HeapDumpSelection;
import com.zendeno.core.connection.Platform;
import com.zendeno.core.connection.VmType;
import com.zendeno.core.connection.event.ConnectionEvent;
import com.zendeno.core.connection.event.ConnectionHost;
import com.zendeno.core.connection.event.ProgressInfo;
import com.zendeno.core.connection.event.ProgressListener;
import com.zendeno.core.connection.event.ProgressStage;
import com.zendeno.core.connection.library.ConnectionFactory;
import com.zendeno.core.connection.library.ProtocolSupport;
import com.zendeno.core.connection.mbean.MBeanDataResponse;
import com.zendeno.core.connection.mbean.MBeanListResponse;
import com.zendeno.core.connection.mbean.MBeanOperationResponse;
import com.zendeno.core.connection.mbean.MBeanSetAttributeResponse;
import com.zendeno.core.connection.request.GetStateRequest;
import com.zendeno.core.connection.request.PayloadDescriptorsRequest;
import com.zendeno.core.connection.request.ProfilingMode;
import com.zendeno.core.connection.request.SaveSnapshotRequest;
import com.zendeno.core.connection.request.TraceableRequest;
import com.zendeno.core.connection.request.TraceableTreeRequest;
import com.zendeno.core.connection.request.VmStateRequest;
import com.zendeno.core.connection.request.detail.TraceableDetailRequest;
import com.zendeno.core.connection.response.AllocationHotspotResponse;
import com.zendeno.core.connection.response.AllocationTreeClassesResponse;
import com.zendeno.core.connection.response.AllocationUpdateResponse;
import com.zendeno.core.connection.response.CallSitesResponse;
import com.zendeno.core.connection.response.ClassData;
import com.zendeno.core.connection.response.ClassesResponse;
import com.zendeno.core.connection.response.CommandProcessedResponse;
import com.zendeno.core.connection.response.CommandResponse;
import com.zendeno.core.connection.response.ComplexityDataResponse;
import com.zendeno.core.connection.response.ConnectionContext;
import com.zendeno.core.connection.response.CreateDatasetResponse;
import com.zendeno.core.connection.response.ErrorInfo;
import com.zendeno.core.connection.response.EvalResponse;
import com.zendeno.core.connection.response.ExecutionSitesResponse;
import com.zendeno.core.connection.response.ExpandInvocationNodeResponse;
import com.zendeno.core.connection.response.ExpandNodeResponse;
import com.zendeno.core.connection.response.ExpandPayloadCallTreeNodeResponse;
import com.zendeno.core.connection.response.FindCallTreeThreadResponse;
import com.zendeno.core.connection.response.FindHotspotThreadResponse;
import com.zendeno.core.connection.response.GcDataResponse;
import com.zendeno.core.connection.response.HeapDumpAllocationHotspotsResponse;
import com.zendeno.core.connection.response.HeapDumpAllocationsResponse;
import com.zendeno.core.connection.response.HeapDumpResponse;
import com.zendeno.core.connection.response.HeapDumpToStringResponse;
import com.zendeno.core.connection.response.HeapItemPrimitiveDataResponse;
import com.zendeno.core.connection.response.HeapUsageResponse;
import com.zendeno.core.connection.response.HotspotTreeResponse;
import com.zendeno.core.connection.response.HprofDumpResponse;
import com.zendeno.core.connection.response.IndependentCpuTreeResponse;
import com.zendeno.core.connection.response.InvocationTreeResponse;
import com.zendeno.core.connection.response.JavaScriptTreeResponse;
import com.zendeno.core.connection.response.MethodData;
import com.zendeno.core.connection.response.MethodsOfClassResponse;
import com.zendeno.core.connection.response.MonitorUsageCurrentResponse;
import com.zendeno.core.connection.response.MonitorUsageHistoryResponse;
import com.zendeno.core.connection.response.MonitorUsageStatsResponse;
import com.zendeno.core.connection.response.OutlierDetectionResponse;
import com.zendeno.core.connection.response.PayloadCallTreeResponse;
import com.zendeno.core.connection.response.PayloadHotspotResponse;
import com.zendeno.core.connection.response.PingResponse;
import com.zendeno.core.connection.response.ProbeDescriptionsResponse;
import com.zendeno.core.connection.response.ProbeEventDataResponse;
import com.zendeno.core.connection.response.ProbeTelemetriesResponse;
import com.zendeno.core.connection.response.ProgressSource;
import com.zendeno.core.connection.response.QuickInfoResponse;
import com.zendeno.core.connection.data.SnapshotSaver;
import com.zendeno.core.connection.response.StringExpressionResponse;
import com.zendeno.core.connection.response.TagAware;
import com.zendeno.core.connection.response.TagResponse;
import com.zendeno.core.connection.response.TelemetryDataResponse;
import com.zendeno.core.connection.response.ThreadDescriptionsResponse;
import com.zendeno.core.connection.response.ThreadDumpResponse;
import com.zendeno.core.connection.response.TotalHeapUsageResponse;
import com.zendeno.core.connection.response.TracesResponse;
import com.zendeno.core.connection.response.VmStateResponse;
import com.zendeno.core.dump.ClassInfo;
import com.zendeno.core.dump.ClassKind;
import com.zendeno.core.dump.ConnectionSessionHandler;
import com.zendeno.core.dump.DumpFilter;
import com.zendeno.core.dump.InstrumentationLevel;
import com.zendeno.core.dump.MethodInfo;
import com.zendeno.core.dump.MonitorRegistry;
import com.zendeno.core.dump.SessionHandler;
import com.zendeno.core.dump.ThreadInfo;
import com.zendeno.core.io.DumpSource;
import com.zendeno.core.io.DumpWriter;
import com.zendeno.core.io.FilterMode;
import com.zendeno.core.series.ImportProperties;
import com.zendeno.core.util.collections.ints.IntArrayList;
import com.zendeno.core.util.collections.ints.IntCollection;
import com.zendeno.core.util.collections.longs.LongCollection;
import com.zendeno.core.util.collections.maps.IntHashMap;
import com.zendeno.core.util.collections.maps.IntMap;
import com.zendeno.core.util.collections.maps.IntMapIterator;
import com.zendeno.core.util.collections.maps.LongHashMap;
import com.zendeno.core.util.collections.maps.LongMap;
import com.zendeno.core.util.stream.CountingOutputStream;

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
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.zip.CRC32;

import javax.annotation.OverridingMethodsMustInvokeSuper;

/**
 * Subclasses supply the socket lifecycle through connectWithRetries, closeSocket, completeConnect
 * and isLoopbackConnection, and must call initStreams before run reaches connect, because
 * negotiateVersion writes to dataWriter straight away. The connection object is itself the
 * communication thread, so startCommunication simply starts it.
 */
public abstract class LibraryConnection extends Thread implements AgentConnection
{
    /**
     * findOrCreateThread clears virtualThreads once its size exceeds this value, so the map holds
     * at most 10001 entries before it starts over.
     */
    public static final int VIRTUAL_THREAD_CACHE_LIMIT = 10000;
    /**
     * Placeholder that getUnrecordedMethod returns until updateUnrecordedMethod finds a real
     * method whose class kind is UNRECORDED; the swap is detected by reference comparison against
     * this instance.
     */
    public static final MethodInfo UNRECORDED_METHOD = new MethodInfo(1L, "unrecorded", "()V", new ClassInfo(1L, ClassKind.UNRECORDED, "_zendeno_unrecorded_class"));
    /**
     * When this system property is true, stateHandler leaves tempFileReady false even after the
     * library's test file has been verified, so payloads never get temp-file transfer enabled.
     */
    public static final String NO_TEMP_FILE_TRANSFER_PROPERTY = "zendeno.noTempFileTransfer";
    /**
     * Same text that virtualThreadName puts in front of the id for synthesized virtual threads.
     */
    public static final String VIRTUAL_THREAD_PREFIX = "Virtual Thread #";

    /**
     * Set to INITIALIZED by initializeConnection and later replaced by the value the library
     * reports in its GET_STATE answer.
     */
    private ConnectionState connectionState = ConnectionState.UNINITIALIZED;
    /**
     * Starts with createDefaultCapabilities and is replaced in readLibraryState according to the
     * flags the library sends.
     */
    protected AgentCapabilities capabilities = createDefaultCapabilities();

    private VmType vmType = VmType.UNKNOWN;
    private Platform platform = Platform.UNKNOWN;
    private String vmName;
    private String versionString;
    /**
     * Cache for getJavaMajorVersion; zero means either not yet parsed or the version string could
     * not be parsed, and both cases are parsed again on the next call.
     */
    private int majorVersion;
    protected int agentId;

    private boolean recordingEnabled;
    protected boolean extendedInstrumentation;
    private boolean attached;
    /**
     * Set by requestCancel from any thread, cleared before each allowed command, and consumed by
     * checkCancelled, which clears it and throws so the running operation unwinds.
     */
    private boolean cancelRequested = false;

    /**
     * Holds the saver between saveSnapshot and the moment createResponse hands it out for
     * SAVE_SNAPSHOT; while it is non-null a second saveSnapshot call is refused.
     */
    private volatile SnapshotSaver snapshotWriter;

    private volatile ConnectionHost eventListener;

    /**
     * Guarded by its own monitor; tasks run and are cleared together in runCleanupTasks, so each
     * registered task runs at most once.
     */
    private final List<Runnable> cleanupTasks = new ArrayList<>();

    /**
     * Counting streams sit above the buffers, so the byte counts reflect what the data reader and
     * writer actually consumed or produced for one response or command.
     */
    private CountingInputStream countingInput;
    private CountingOutputStream countingOutput;
    private CommDataOutput dataWriter;
    private CommDataInput dataReader;

    /**
     * Shared with monitorUsageHistory, which is built over this registry when the field
     * initializers run.
     */
    private MonitorRegistry monitorRegistry = new MonitorRegistry();
    private final ClassData classData = new ClassData();

    /**
     * Method data resolves its classes through classData, so both are updated together in
     * readEventPayload.
     */
    private final MethodData methodData = new MethodData(classData);

    private final MonitorUsageHistoryResponse monitorUsageHistory = new MonitorUsageHistoryResponse(monitorRegistry);

    /**
     * Returned as the same instance for every HEAP_USAGE answer, so whatever it reads accumulates
     * across commands rather than starting fresh.
     */
    private final HeapUsageResponse heapUsage = new HeapUsageResponse();
    /**
     * Reused for every TOTAL_HEAP_USAGE answer in the same way as heapUsage.
     */
    private final TotalHeapUsageResponse totalHeapUsage = new TotalHeapUsageResponse();

    /**
     * Guarded by synchronizing on the map itself; registerThreads fills it from each thread
     * snapshot, replacing entries with the same id.
     */
    protected final LongMap<ThreadInfo> threads = new LongHashMap<>();

    /**
     * Only appended to, in registerThreads, with threads whose first registration carried the
     * new-thread flag; collectNewThreadIds reads it under the threads lock.
     */
    private final List<ThreadInfo> newThreads = new ArrayList<>();

    /**
     * Synthesized entries for ids that are absent from the last thread snapshot; also accessed
     * only under the threads lock.
     */
    protected final LongMap<ThreadInfo> virtualThreads = new LongHashMap<>();

    private List<TelemetryDataResponse.Entry> sessionEntries = new ArrayList<>();
    /**
     * Ready and deferred lists are volatile so that a list replaced through the setters is seen by
     * other threads without further locking.
     */
    private volatile List<TelemetryDataResponse.Entry> readyEntries = new ArrayList<>();
    private volatile List<TelemetryDataResponse.Entry> deferredEntries = new ArrayList<>();

    private Set<String> mbeanNames;

    /**
     * Latest thread snapshot; it seeds each new ThreadDescriptionsResponse and decides in
     * findOrCreateThread whether an unknown id is a virtual thread.
     */
    private ThreadDescriptionsResponse lastThreadSnapshot;

    /**
     * Each GC_DATA answer is built on top of the previous one, so this field carries the chain
     * from answer to answer.
     */
    private GcDataResponse gcDataResponse;

    /**
     * Negotiated in negotiateIdSize and applied to the reader, the writer and every payload writer
     * in serializeCommandPayload.
     */
    protected int idSize;
    protected Endianness endianness = Endianness.UNKNOWN;

    protected AgentState agentState = AgentState.UNKNOWN;

    /**
     * The time and memory fields below are filled from the GET_STATE answer; lastTimestamp is also
     * updated by every response header with a positive timestamp.
     */
    private long vmStartTime;
    private long timeOffset;
    private long lastTimestamp;
    private long totalMemory;
    private long elapsedTime;

    /**
     * Stays null until a complete ProbeDescriptionsResponse arrives; while null, the run loop
     * requests GET_PROBE_DESCRIPTIONS on every pass.
     */
    private Map<Integer, String> probeNames;
    private Map<String, ProbeInfo> probeInfos;

    private ProfilingMode profilingMode = ProfilingMode.SAMPLING;
    private boolean deepProfiling = false;
    private AgentError lastError = AgentError.NO_ERROR;

    /**
     * When set, commands it reports it can execute are run locally, every response passes through
     * its process method, and ConnectionGate.close closes it and sets it back to null.
     */
    protected volatile DumpWriter agentHandler;
    protected File tempFile;

    /**
     * Command whose progress setEventState reports; set by executeOnHandler and setCurrentCommand
     * and separate from the local variable of the same name in run.
     */
    private Command currentCommand;
    protected volatile File tempSnapshotFile;

    /**
     * Becomes true when a CONNECTION_ESTABLISHED event is fired; until then isCommandAllowed lets
     * through only command types allowed before connection.
     */
    private volatile boolean connectionEstablished = false;

    /**
     * Guarded by commandQueue; false before the connection is established and again after any
     * fatal event, and while false enqueueCommand rejects commands that carry a listener.
     */
    private boolean acceptingCommands = false;
    /**
     * Weak references keyed by library probe id, so descriptors nobody holds can be collected;
     * DescriptorPurger removes the cleared entries every minute.
     */
    private IntMap<WeakReference<PayloadDescriptor>> descriptorCache = new IntHashMap<>();
    /**
     * Strong map from name to descriptor; ids come from nextProbeId and start at 1 because it is
     * pre-incremented.
     */
    private Map<String, PayloadDescriptor> probesByName = new HashMap<>();
    private final Object descriptorLock = new Object();
    private int nextProbeId = 0;
    /**
     * Started lazily by the first numeric getPayloadDescriptor call and shut down when run ends.
     */
    private DescriptorPurger descriptorPurger;

    /**
     * Descriptors created with pending set, waiting for their text from a GET_PAYLOAD_DESCRIPTORS
     * reply; payloadDescriptorHandler clears it after each reply.
     */
    private IntMap<PayloadDescriptor> registeredProbes = new IntHashMap<>();

    private final SessionHandler sessionHandler;
    private IntHashMap<TrackingInfo> probeTelemetry = new IntHashMap<>();

    /**
     * Read once when the class is loaded, so setting the system property later has no effect.
     */
    public static final boolean SANITIZE_DISABLED = Boolean.getBoolean("zendeno.omitSanitize");

    /**
     * GET_VM_STATE commands are allowed only while this is true; processResponse clears it once a
     * VmStateResponse reports its final state.
     */
    private boolean awaitingVmState = true;

    /**
     * Sticky flag: processResponse only ever turns it on, from the first tag-aware response that
     * reports tags.
     */
    private boolean hasTags;

    private boolean tempFileReady = false;

    /**
     * Last progress stage and value sent, used by setEventStateFor to drop repeated identical
     * reports.
     */
    private ProgressStage lastEventState;
    private int lastEventValue;

    /**
     * Monitor for the queue, acceptingCommands and the waits in takeNextCommand and
     * waitForPendingEvents; the head command stays in the queue while it is processed and is
     * removed only afterwards, so an empty queue means all work is finished.
     */
    private final ArrayDeque<Command> commandQueue = new ArrayDeque<>();
    /**
     * Counts listener deliveries still pending on eventExecutor so waitForPendingEvents can wait
     * for them after the queue drains.
     */
    private EventTracker eventTracker = new EventTracker();
    private final ConnectionGate connectionGate = new ConnectionGate();

    /**
     * Starts at the frontend's own version and is overwritten by the number the library sends in
     * negotiateVersion; it is passed to every payload write and response read.
     */
    private int protocolVersion = 66;

    protected final ConnectionFactory connectionFactory;
    protected final ProtocolSupport protocolSupport;

    protected ProbeSettings profileSettings = new ProbeSettings();

    private MethodInfo unrecordedMethod = UNRECORDED_METHOD;

    /**
     * Single thread, so listener events are delivered one at a time in the order they were fired,
     * off the communication thread.
     */
    private ExecutorService eventExecutor = Executors.newSingleThreadExecutor();

    /**
     * Read once at class load; when true, run logs every failure except a DisconnectedException.
     */
    public static final boolean PRINT_COMM_EXCEPTIONS = Boolean.getBoolean("zendeno.printAllCommExceptions");
    /**
     * Command id given to handles of rejected commands; real ids start at 1.
     */
    private static final long ZERO_LONG = 0L;

    /**
     * Set by EofTrackingInputStream when the socket returns end of stream, which lets run tell a
     * closed peer from a malformed response.
     */
    private volatile boolean streamEnded = false;

    /**
     * Gives each connection a distinct id starting at 1; it is stamped into every CommandHandle
     * and VmStateResponse.
     */
    private final static AtomicLong CONNECTION_COUNTER = new AtomicLong(1L);

    private static final int THREAD_PURGE_LIMIT = 10000;

    private final long connectionId;
    /**
     * Starts at 1 so that 0 can mark a rejected command in CommandHandle.
     */
    private long nextCommandId = 1L;

    /**
     * A false result makes run return at once, before any handshake, without an event from this
     * class.
     */
    protected abstract boolean connectWithRetries();

    protected abstract void closeSocket();

    /**
     * Called from both initializeConnection and stateHandler; a true result makes the caller
     * dispatch CONNECTION_ESTABLISHED, which opens the queue to listener-bearing commands.
     */
    protected abstract boolean completeConnect() throws IOException;

    protected abstract boolean isLoopbackConnection();

    /**
     * Subclass overrides of createConnectionFactory and createSessionHandler run here, inside this
     * constructor, before any field initializers of the subclass have run. protocolSupport is
     * taken from the factory just created, so a custom factory decides both.
     */
    protected LibraryConnection(ConnectionHost eventListener, boolean daemon)
    {
        super("zendeno_AgentCommunication");
        this.eventListener = eventListener;
        this.connectionFactory = createConnectionFactory();
        this.protocolSupport = this.connectionFactory.getProtocolSupport();
        setDaemon(daemon);
        this.sessionHandler = createSessionHandler();

        connectionId = CONNECTION_COUNTER.getAndIncrement();
    }

    protected SessionHandler createSessionHandler()
    {
        return new ConnectionSessionHandler(this);
    }

    protected ConnectionFactory createConnectionFactory()
    {
        return new ConnectionFactory();
    }

    /**
     * Input layers are socket, EOF tracking, buffering, counting and CommDataInput; output layers
     * are socket, buffering, counting and CommDataOutput. Nothing reaches the socket until
     * dataWriter is flushed, which every send path does explicitly.
     */
    protected void initStreams(OutputStream socketOut, InputStream socketIn)
    {
        countingOutput = new CountingOutputStream(new BufferedOutputStream(socketOut));
        countingInput = new CountingInputStream(new BufferedInputStream(new EofTrackingInputStream(socketIn)));

        dataReader = new CommDataInput(countingInput);
        dataWriter = new CommDataOutput(countingOutput);
    }

    @Override
    public boolean isConnected()
    {
        return attached;
    }

    @Override
    public void startCommunication()
    {
        start();
    }

    /**
     * Queues a terminal command and then blocks until the communication thread finishes with it;
     * the gate only waits when a local agent handler is present and the thread is still active,
     * and rethrows any failure from closing that handler.
     */
    @Override
    public void disconnect(boolean interrupt) throws IOException, InterruptedException
    {
        if (interrupt)
        {
            execute(CommandType.INTERRUPT);
        }
        else
        {
            execute(CommandType.DISCONNECT);
        }
        connectionGate.awaitCompletion();
    }

    /**
     * Closes the local handler and temp file and, on success, wakes callers waiting in disconnect.
     */
    protected final void releaseGate(boolean success)
    {
        connectionGate.close(success);
    }

    /**
     * The gate is released first and in its own try, so waiters in disconnect are woken even if a
     * task throws. Tasks run under the list's lock and the list is cleared in a finally, so a
     * throwing task stops the remaining ones for this round and they are dropped rather than
     * retried.
     */
    protected void runCleanupTasks()
    {
        try
        {
            releaseGate(true);
        }
        finally
        {
            synchronized (cleanupTasks)
            {
                try
                {
                    for (Runnable runnable : cleanupTasks)
                    {
                        runnable.run();
                    }
                }
                finally
                {
                    cleanupTasks.clear();
                }
            }
        }
    }

    @Override
    public void requestCancel()
    {
        cancelRequested = true;
    }

    protected boolean isCancelRequested()
    {
        return this.cancelRequested;
    }

    @Override
    public AgentState getAgentState()
    {
        return agentState;
    }

    /**
     * Reports NONE for every mode except INSTRUMENTATION; within that mode the
     * extendedInstrumentation flag from GET_STATE picks EXTENDED or DEFAULT.
     */
    @Override
    public InstrumentationLevel getStatus()
    {
        if (profilingMode != ProfilingMode.INSTRUMENTATION)
        {
            return InstrumentationLevel.NONE;
        }
        if (extendedInstrumentation)
        {
            return InstrumentationLevel.EXTENDED;
        }
        else
        {
            return InstrumentationLevel.DEFAULT;
        }
    }

    @Override
    public long getVmStartTime()
    {
        return vmStartTime;
    }

    @Override
    public long getElapsedTime()
    {
        return elapsedTime;
    }

    @Override
    public long getTimeOffset()
    {
        return timeOffset;
    }

    @Override
    public long getLastTimestamp()
    {
        return lastTimestamp;
    }

    @Override
    public long getTotalMemory()
    {
        return totalMemory;
    }

    @Override
    public MethodInfo getUnrecordedMethod()
    {
        return unrecordedMethod;
    }

    @Override
    public boolean isSnapshotConnection()
    {
        return false;
    }

    /**
     * Returns false without queueing anything while an earlier save is still pending. The temp
     * file comes from the local agent handler when one exists, otherwise from tempFile, and the
     * request tells the library whether temp-file transfer was verified.
     */
    @Override
    public boolean saveSnapshot(File file, ImportProperties importProperties, boolean stop, boolean safePoint, Consumer<SnapshotSaver> callback, Consumer<ConnectionEvent> errorCallback, ProgressListener progressListener)
    {
        if (snapshotWriter != null)
        {
            return false;
        }

        snapshotWriter = new SnapshotSaver(this, file, importProperties, agentHandler == null ? tempFile : agentHandler.getTempFile());

        submit(CommandType.SAVE_SNAPSHOT,
                new SaveSnapshotRequest(tempFileReady, stop, safePoint),
                null,
                SnapshotSaver.class,
                callback,
                errorCallback,
                progressListener);

        return true;
    }

    public void setTempSnapshotFile(File file)
    {
        tempSnapshotFile = file;
    }

    @Override
    public ClassData getClassData()
    {
        return classData;
    }

    @Override
    public MethodData getMethodData()
    {
        return methodData;
    }

    @Override
    public Map<Integer, String> getProbeNames()
    {
        return probeNames;
    }

    @Override
    public Map<String, ProbeInfo> getProbeInfos()
    {
        // Returns an empty map before any complete probe descriptions have arrived, unlike
        // getProbeNames, which returns null then.
        return probeInfos == null ? Collections.emptyMap() : probeInfos;
    }

    /**
     * Picks the reader for a command's reply; most types get a fresh response, while the heap
     * usage, monitor history, state, payload descriptor and disconnect cases reuse one instance.
     * Any type not listed gets a CommandProcessedResponse, which makes run fire COMMAND_PROCESSED
     * instead of DATA_AVAILABLE.
     */
    public CommandResponse createResponse(Command command) throws IOException
    {
        switch (command.type)
        {
            case HEAP_USAGE:
                return heapUsage;
            case TOTAL_HEAP_USAGE:
                return totalHeapUsage;
            case THREAD_DESCRIPTIONS:
                return new ThreadDescriptionsResponse(!isEnabled(), lastThreadSnapshot);
            case HOTSPOT_TREE_UPDATE:
                return new HotspotTreeResponse(this);
            case ALLOCATION_HOTSPOT_UPDATE:
                return new AllocationHotspotResponse();
            case INVOCATION_TREE_UPDATE:
                return new InvocationTreeResponse(this);
            case EXPAND_HOTSPOT_NODE:
            case HEAP_DUMP_DATA_EXPAND_ALLOCATION_NODE:
            case HEAP_DUMP_DATA_EXPAND_ALLOCATION_HOTSPOT:
            case EXPAND_ALLOCATION_NODE:
            case EXPAND_ALLOCATION_HOTSPOT_NODE:
                return new ExpandNodeResponse(this);
            case EXPAND_PAYLOAD_CALLTREE_NODE:
                return new ExpandPayloadCallTreeNodeResponse(this);
            case EXPAND_INVOCATION_NODE:
                return new ExpandInvocationNodeResponse(this);
            case HEAP_DUMP_CREATE_DATASET:
                return new CreateDatasetResponse();
            case HEAP_DUMP:
                // Progress from reading a heap dump is routed to this command's listener through
                // createEventCallback.
                return new HeapDumpResponse(this, createEventCallback(command));
            case HEAP_DUMP_DATA_ALLOCATIONS:
                return new HeapDumpAllocationsResponse(getHeapDumpSelection());
            case HEAP_DUMP_DATA_ALLOCATION_HOTSPOTS:
                return new HeapDumpAllocationHotspotsResponse(getHeapDumpSelection());
            case TELEMETRY_DATA:
                return new TelemetryDataResponse(this);
            case ALLOCATION_UPDATE:
                return new AllocationUpdateResponse();
            case MONITOR_USAGE_HISTORY:
                return monitorUsageHistory;
            case MONITOR_USAGE_CURRENT:
                return new MonitorUsageCurrentResponse(monitorRegistry);
            case MONITOR_USAGE_STATS:
                return new MonitorUsageStatsResponse();
            case INDEPENDENT_CPU_TREE:
                return new IndependentCpuTreeResponse(this);
            case PAYLOAD_HOTSPOT_UPDATE:
                return new PayloadHotspotResponse(this);
            case GET_CLASSES:
                return new ClassesResponse();
            case GET_JAVA_SCRIPT_TREE:
                return new JavaScriptTreeResponse(protocolSupport);
            case SAVE_SNAPSHOT:
                // Hands out the pending saver and clears the field, which lets the next
                // saveSnapshot call proceed; the saver reports progress against this command.
                snapshotWriter.setProgressCallback(createEventCallback(command));
                SnapshotSaver result = snapshotWriter;
                snapshotWriter = null;
                return result;
            case GET_STATE:
                // GET_STATE answers are parsed by stateHandler, which updates this connection
                // directly and is consumed internally, so no event is raised for it.
                return stateHandler;
            case GET_VM_STATE:
                // The connection id lets the response tell which connection produced it.
                return new VmStateResponse(connectionId);
            case GET_PROBE_DESCRIPTIONS:
                return new ProbeDescriptionsResponse();
            case HPROF_DUMP:
                return new HprofDumpResponse(this, createEventCallback(command));
            case HEAP_DUMP_DATA_HEAPITEM_PRIM_DATA:
                return new HeapItemPrimitiveDataResponse(classData);
            case GET_TRACES:
                return new TracesResponse();
            case GET_OUTLIER_DETECTION:
                return new OutlierDetectionResponse();
            case THREAD_DUMP:
                return new ThreadDumpResponse();
            case GET_EXECUTION_SITES:
                return new ExecutionSitesResponse();
            case GET_CALL_SITES:
                return new CallSitesResponse();
            case GET_MONITOR_TAG:
            case GET_CONTROL_OBJECT_TAG:
                return new TagResponse();
            case HEAP_DUMP_DATA_TO_STRING:
                return new HeapDumpToStringResponse();
            case HEAP_DUMP_EVAL_BOOLEAN_EXPRESSION:
            case HEAP_DUMP_EVAL_TO_STRING:
            case HEAP_DUMP_EVAL_PRIMITIVE:
                return new EvalResponse();
            case HEAP_DUMP_STRING_SCRIPT:
            case HEAP_DUMP_EVAL_STRING_EXPRESSION:
                return new StringExpressionResponse();
            case GET_PROBE_EVENT_DATA:
                return new ProbeEventDataResponse(this, sessionHandler);
            case GET_PROBE_TELEMETRIES_DATA:
                return new ProbeTelemetriesResponse(probeTelemetry);
            case PING:
                return new PingResponse();
            case MBEAN_LIST:
                return new MBeanListResponse(mbeanNames);
            case MBEAN_DATA:
                return new MBeanDataResponse();
            case MBEAN_SET_ATTRIBUTE:
                return new MBeanSetAttributeResponse();
            case MBEAN_OPERATION:
                return new MBeanOperationResponse();
            case PAYLOAD_CALLTREE_UPDATE:
                return new PayloadCallTreeResponse(this);
            case QUICK_INFO_ALLOCATION_NODE:
            case QUICK_INFO_INVOCATION_NODE:
            case QUICK_INFO_PAYLOAD_CALLTREE_NODE:
            case HEAP_DUMP_DATA_QUICK_INFO_ALLOCATION_NODE:
                return new QuickInfoResponse();
            case GET_PAYLOAD_DESCRIPTORS:
                return payloadDescriptorHandler;
            case ALLOCATION_TREE_CLASSES:
                return new AllocationTreeClassesResponse();
            case GET_COMPLEXITY_DATA:
                return new ComplexityDataResponse();
            case GET_METHODS_OF_CLASS:
                return new MethodsOfClassResponse();
            case FIND_CALL_TREE_THREAD:
                return new FindCallTreeThreadResponse();
            case FIND_HOTSPOT_THREAD:
                return new FindHotspotThreadResponse();
            case GC_DATA:
                // Each new response is constructed from the previous one and then stored, chaining
                // GC data across requests.
                gcDataResponse = new GcDataResponse(gcDataResponse);
                return gcDataResponse;
            case DISCONNECT:
                // Reading a DISCONNECT reply always throws, which ends run through its IOException
                // handler.
                return disconnectHandler;
        }
        return new CommandProcessedResponse();
    }

    public void setGcDataResponse(GcDataResponse response)
    {
        this.gcDataResponse = response;
    }

    /**
     * Binds progress reports from a response reader to the given command, so the command's own
     * listener receives them rather than the connection-wide one.
     */
    private ProgressSource.Callback createEventCallback(Command command)
    {
        return (state, eventValue, done) -> setEventStateFor(state, eventValue, command, done);
    }

    /**
     * Reader for DISCONNECT: it never reads any bytes and signals the end of the session by
     * throwing.
     */
    private final CommandResponse disconnectHandler = new CommandResponse()
    {
        @Override
        public void read(CommInput dataInput, int version) throws IOException
        {
            throw new DisconnectedException();
        }

        @Override
        public boolean readsClassData()
        {
            return false;
        }

        @Override
        public boolean readsMethodData()
        {
            return false;
        }

        @Override
        public boolean isConsumedInternally()
        {
            return true;
        }
    };
    /**
     * Reads records of a boolean flag, probe id and description until the flag is false, filling
     * in descriptions of pending descriptors and ignoring ids no longer pending. The pending map
     * is cleared afterwards, so ids the reply left out are not requested again.
     */
    private final CommandResponse payloadDescriptorHandler = new CommandResponse()
    {
        @Override
        public void read(CommInput dataInput, int version) throws IOException
        {
            while (dataInput.readBoolean())
            {
                int probeId = dataInput.readInt();
                String descriptor = dataInput.readUTF();
                PayloadDescriptor probe = registeredProbes.get(probeId);
                if (probe != null)
                {
                    probe.setDescription(descriptor);
                }
            }
            registeredProbes.clear();
        }

        @Override
        public boolean readsClassData()
        {
            return false;
        }

        @Override
        public boolean readsMethodData()
        {
            return false;
        }

        @Override
        public boolean isConsumedInternally()
        {
            return true;
        }
    };

    public SessionHandler getSessionHandler()
    {
        return sessionHandler;
    }

    @Override
    public MonitorRegistry getMonitorRegistry()
    {
        return monitorRegistry;
    }

    /**
     * Only a PayloadDescriptor attachment is returned as is; any other attachment, including none,
     * yields the UNRESOLVED descriptor.
     */
    @Override
    public PayloadDescriptor getPayloadDescriptor(TrackedObject tracker)
    {
        Object attachment = tracker.getAttachment();
        if (attachment instanceof PayloadDescriptor)
        {
            return (PayloadDescriptor) attachment;
        }
        return PayloadDescriptor.UNRESOLVED;
    }

    @Override
    public void addCleanupTask(Runnable callback)
    {
        // Synchronizes with runCleanupTasks, so a task added while cleanup runs is executed in
        // that round or the next, never lost mid-iteration.
        synchronized (cleanupTasks)
        {
            cleanupTasks.add(callback);
        }
    }

    @Override
    public boolean hasTags()
    {
        return hasTags;
    }

    public boolean isTempFileReady()
    {
        return tempFileReady;
    }

    /**
     * Marks the connection as initialized and, if the subclass completes the connection here,
     * announces it immediately instead of waiting for the GET_STATE answer.
     */
    protected void initializeConnection() throws IOException
    {
        connectionState = ConnectionState.INITIALIZED;
        if (completeConnect())
        {
            dispatchEvent(new ConnectionEvent(this, ConnectionEvent.Type.CONNECTION_ESTABLISHED, null));
        }
    }

    /**
     * Read order must match the library's GET_STATE layout: state, library flags and VM identity,
     * agent id, start time, time offset, total memory, extra state, extended flag, elapsed time
     * and a test file name. A non-empty name is checked locally; tempFileReady is set only if the
     * file is readable here, starts with the protocol magic bytes and the no-transfer property is
     * not set. The file is deleted locally, and the library is asked to delete it when that fails
     * or when the content did not match.
     */
    private final CommandResponse stateHandler = new CommandResponse()
    {
        @Override
        public void read(CommInput dataInput, int version) throws IOException
        {
            connectionState = ConnectionState.fromValue(dataInput.readInt());

            readLibraryState(dataInput);

            agentId = dataInput.readInt();
            vmStartTime = dataInput.readLong();
            timeOffset = dataInput.readLong();
            totalMemory = dataInput.readLong();

            readExtraState(dataInput);

            extendedInstrumentation = dataInput.readBoolean();
            elapsedTime = dataInput.readLong();
            String tempTestFileName = dataInput.readUTF();
            if (!tempTestFileName.isEmpty())
            {
                File tempTestFile = new File(tempTestFileName);
                if (isMagicFile(tempTestFile))
                {
                    if (!tempTestFile.delete())
                    {
                        execute(CommandType.REMOVE_TEMP_TEST_FILE, null);
                    }
                    if (!Boolean.getBoolean(NO_TEMP_FILE_TRANSFER_PROPERTY))
                    {
                        tempFileReady = true;
                    }
                }
                else
                {
                    execute(CommandType.REMOVE_TEMP_TEST_FILE, null);
                }
            }

            if (completeConnect())
            {
                dispatchEvent(new ConnectionEvent(this, ConnectionEvent.Type.CONNECTION_ESTABLISHED, null));
            }
        }

        @Override
        public boolean readsClassData()
        {
            return false;
        }

        @Override
        public boolean readsMethodData()
        {
            return false;
        }

        @Override
        public boolean isConsumedInternally()
        {
            return true;
        }
    };

    /**
     * Any failure, including a missing, unreadable or too short file, results in false.
     */
    private static boolean isMagicFile(File tempTestFile)
    {
        if (tempTestFile.isFile())
        {
            try
            {
                try (DataInputStream in = new DataInputStream(new FileInputStream(tempTestFile)))
                {
                    byte[] buf = new byte[AgentConstants.COMM_MAGIC_NUMBER.length];
                    in.readFully(buf);
                    return Arrays.equals(buf, AgentConstants.COMM_MAGIC_NUMBER);
                }
            }
            catch (Exception ignored)
            {
            }
        }
        return false;
    }

    /**
     * Field order must match the library's layout. versionString is assigned before the capability
     * choice because getJavaMajorVersion parses it and caches the result. For example, no VM info,
     * old-style info, no open app and version "1.8.0_292" give major version 8; since 8 is below 9
     * and the VM name lacks "openj9", the Java8 capability set is chosen.
     */
    protected void readLibraryState(CommInput dataInput) throws IOException
    {
        boolean vmInfoAvailable = dataInput.readBoolean();
        boolean oldStyleVmInfo = dataInput.readBoolean();
        boolean hasOpenApp = dataInput.readBoolean();
        AgentCapabilities.StartupMode startupMode = AgentCapabilities.StartupMode.fromValue(dataInput.readInt());
        boolean unsupportedMethodInvocationDetected = dataInput.readBoolean();
        boolean nativeAgentLoaded = dataInput.readBoolean();
        boolean augmentationAvailable = dataInput.readBoolean();
        VmCapabilities vmCapabilities = VmCapabilities.fromValue(dataInput.readByte());
        vmType = VmType.fromValue(dataInput.readByte());
        platform = Platform.fromValue(dataInput.readByte());
        vmName = dataInput.readUTF();
        versionString = dataInput.readUTF();
        if (vmInfoAvailable)
        {
            capabilities = new AgentCapabilitySets.WithVmInfo(startupMode, unsupportedMethodInvocationDetected, nativeAgentLoaded, augmentationAvailable, vmCapabilities);
        }
        else
        {
            if (oldStyleVmInfo)
            {
                if (hasOpenApp)
                {
                    capabilities = new AgentCapabilitySets.OpenApp(startupMode, unsupportedMethodInvocationDetected, augmentationAvailable);
                }
                else
                {
                    if (getJavaMajorVersion() >= 8)
                    {
                        if (getJavaMajorVersion() >= 9 || vmName.toLowerCase().contains("openj9"))
                        {
                            capabilities = new AgentCapabilitySets.Modern(unsupportedMethodInvocationDetected);
                        }
                        else
                        {
                            capabilities = new AgentCapabilitySets.Java8(unsupportedMethodInvocationDetected);
                        }
                    }
                    else
                    {
                        capabilities = new AgentCapabilitySets.Legacy(unsupportedMethodInvocationDetected);
                    }
                }
            }
            else
            {
                capabilities = new AgentCapabilitySets.Basic(unsupportedMethodInvocationDetected);
            }
        }
    }

    /**
     * If ProfilingMode.fromValue throws AssertionError for an unknown value, the mode falls back
     * to INSTRUMENTATION, and the following fields are still read so the stream stays aligned.
     */
    protected void readExtraState(CommInput dataInput) throws IOException
    {
        try
        {
            profilingMode = ProfilingMode.fromValue(dataInput.readInt());
        }
        catch (AssertionError unsupportedMode)
        {
            profilingMode = ProfilingMode.INSTRUMENTATION;
        }

        lastError = AgentError.fromValue(dataInput.readByte());
        deepProfiling = dataInput.readBoolean();
        recordingEnabled = dataInput.readBoolean();
    }

    /**
     * Every response ends with the protocol magic bytes. On mismatch the bytes read are logged in
     * hex and the buffer becomes a sliding window: each step shifts it left by one and appends the
     * next byte from the stream, until the window equals the magic, so the reader resynchronizes
     * on the next trailer.
     */
    private static void checkMagicNumber(CommDataInput dataReader, CommandType commandId) throws IOException
    {
        byte[] buf = new byte[AgentConstants.COMM_MAGIC_NUMBER.length];

        dataReader.readFully(buf);
        if (Arrays.equals(buf, AgentConstants.COMM_MAGIC_NUMBER))
        {
            return;
        }

        System.err.println("Magic number not found for " + commandId + ". Skipping til next one.");
        for (byte b : buf)
        {
            System.err.print(Integer.toHexString(Byte.toUnsignedInt(b)) + ", ");
        }
        System.err.println();
        while (!Arrays.equals(buf, AgentConstants.COMM_MAGIC_NUMBER))
        {
            for (int i = 0; i < AgentConstants.COMM_MAGIC_NUMBER.length - 1; i++)
            {
                buf[i] = buf[i + 1];
            }
            buf[AgentConstants.COMM_MAGIC_NUMBER.length - 1] = dataReader.readByte();
        }
    }

    /**
     * Looks only at real threads from snapshots and never creates or returns virtual-thread
     * entries.
     */
    public ThreadInfo findThread(long id)
    {
        synchronized (threads)
        {
            return threads.get(id);
        }
    }

    /**
     * A known id is returned directly. Otherwise a virtual thread entry is made only when the
     * capabilities support virtual threads, a snapshot exists and the id is absent from it; it is
     * cached and named by virtualThreadName. In every other case, including no snapshot yet, null
     * is returned.
     */
    @Override
    public ThreadInfo findOrCreateThread(long id)
    {
        synchronized (threads)
        {
            ThreadInfo thread = threads.get(id);
            if (thread != null)
            {
                return thread;
            }

            if (capabilities.supportsVirtualThreads())
            {
                ThreadDescriptionsResponse threadSnapshot = lastThreadSnapshot;
                if (threadSnapshot != null && !threadSnapshot.getThreadIdSet().contains(id))
                {
                    thread = virtualThreads.get(id);
                    if (thread != null)
                    {
                        return thread;
                    }
                    thread = new ThreadInfo(id, virtualThreadName(id), "VirtualThreads");
                    if (virtualThreads.size() > VIRTUAL_THREAD_CACHE_LIMIT)
                    {
                        virtualThreads.clear();
                    }
                    virtualThreads.put(id, thread);
                    return thread;
                }
            }
            return null;
        }
    }

    protected String virtualThreadName(long id)
    {
        return "Virtual Thread #" + id;
    }

    /**
     * Reads one reply in fixed order: timestamp header, the handler's own body, optional method
     * and class data, an optional trailing thread snapshot with its own data and event, and the
     * magic trailer. A non-positive timestamp leaves lastTimestamp unchanged. Internally consumed
     * handlers yield null, so run raises no event for them.
     */
    private CommandResponse readCommandResponse(CommDataInput dataReader, Command command) throws IOException
    {
        countingInput.resetCount();

        long timestamp = dataReader.readLong();
        if (timestamp > 0)
        {
            lastTimestamp = timestamp;
        }
        CommandResponse handler = createResponse(command);
        handler.setCommand(command.type);

        handler.read(dataReader, getProtocolVersion());
        if (handler instanceof ThreadDescriptionsResponse)
        {
            // Registering here keeps the threads map current before later parts of the same reply
            // refer to these threads.
            registerThreads((ThreadDescriptionsResponse) handler);
        }
        if (COMM_DEBUG)
        {
            System.err.println("read " + handler.getClass().getName() + " (" + countingInput.getCount() + " bytes )");
        }
        readEventPayload(dataReader, handler);

        // A trailing thread snapshot is read into a new response seeded with the previous snapshot
        // and announced as its own DATA_AVAILABLE event, ahead of the event for the command
        // itself.
        if (handler.hasThreadDescriptions())
        {
            countingInput.resetCount();
            ThreadDescriptionsResponse threadSnapshot = new ThreadDescriptionsResponse(!isEnabled(), lastThreadSnapshot);
            threadSnapshot.read(dataReader, getProtocolVersion());
            registerThreads(threadSnapshot);

            if (COMM_DEBUG)
            {
                System.err.println("read " + threadSnapshot.getClass().getName() + " (" + countingInput.getCount() + " bytes )");
            }
            readEventPayload(dataReader, threadSnapshot);

            if (COMM_DEBUG)
            {
                System.err.println("raising event " + threadSnapshot.describe());
            }
            dispatchEvent(new ConnectionEvent(this, ConnectionEvent.Type.DATA_AVAILABLE, threadSnapshot));
        }

        checkMagicNumber(dataReader, command.type);

        return handler.isConsumedInternally() ? null : handler;
    }

    /**
     * Each thread replaces any entry with the same id; only ids seen for the first time with the
     * new-thread flag are added to newThreads. The snapshot becomes lastThreadSnapshot under the
     * same lock, so findOrCreateThread sees the map and snapshot consistently.
     */
    protected void registerThreads(ThreadDescriptionsResponse snapshot)
    {
        synchronized (threads)
        {
            for (ThreadInfo thread : snapshot.getThreads())
            {
                ThreadInfo previous = threads.put(thread.getThreadId(), thread);
                if (previous == null)
                {
                    if (thread.isNewThread())
                    {
                        newThreads.add(thread);
                    }
                }
            }
            lastThreadSnapshot = snapshot;
        }
    }

    /**
     * Method data is read before class data, and methodData.update runs after class data arrives
     * so methods are relinked to their classes. The unrecorded method is looked up before
     * applyData so the handler sees the updated value.
     */
    private void readEventPayload(CommDataInput dataReader, CommandResponse handler) throws IOException
    {
        if (handler.readsMethodData())
        {
            countingInput.resetCount();
            methodData.read(dataReader, getProtocolVersion());

            if (COMM_DEBUG)
            {
                System.err.println("read " + methodData.getClass().getName() + " (" + countingInput.getCount() + " bytes )");
            }
            onMethodData(methodData);
        }
        if (handler.readsClassData())
        {
            countingInput.resetCount();
            classData.read(dataReader, getProtocolVersion());
            if (classData.getThreadIds() != null && !classData.getThreadIds().isEmpty())
            {
                onThreadIdsReceived(classData.getThreadIds());
            }
            methodData.update(classData);

            if (COMM_DEBUG)
            {
                System.err.println("read " + classData.getClass().getName() + " (" + countingInput.getCount() + " bytes )");
            }

            updateUnrecordedMethod();

            handler.applyData(classData, methodData);
        }
    }

    /**
     * Hook for subclasses; called only when the class data carries a non-empty set of thread ids.
     */
    protected void onThreadIdsReceived(Collection<Long> ids)
    {
    }

    /**
     * Runs the search only while the placeholder is still in use; once a method of UNRECORDED kind
     * is found, later calls do nothing.
     */
    protected void updateUnrecordedMethod()
    {
        if (unrecordedMethod == UNRECORDED_METHOD)
        {
            MethodInfo method = methodData.findMethod(t -> t.getClassInfo() != null && t.getClassInfo().getKind() == ClassKind.UNRECORDED);
            if (method != null)
            {
                unrecordedMethod = method;
            }
        }
    }

    /**
     * Hook for subclasses, called after each block of method data has been read.
     */
    protected void onMethodData(MethodData methodData)
    {
    }

    /**
     * Folds response side effects into connection state before delivery. VM state updates agent
     * state, memory, profiling mode and probe settings and may close the GET_VM_STATE window;
     * MBean lists replace the cached names; tags stay on once seen. Descriptors still lacking text
     * are then fetched synchronously via executeCommand, and finally a local agent handler may
     * replace the response.
     */
    protected CommandResponse processResponse(CommandResponse handler, Command command) throws IOException
    {
        if (handler instanceof VmStateResponse)
        {
            VmStateResponse vmState = (VmStateResponse) handler;
            if (vmState.isFinalState())
            {
                awaitingVmState = false;
            }
            if (vmState.getProbeSettings() != null)
            {
                profileSettings = vmState.getProbeSettings();
            }
            agentState = vmState.getAgentState();
            totalMemory = vmState.getTotalMemory();
            profilingMode = vmState.getProfilingMode();
            deepProfiling = vmState.isDeepProfiling();
        }
        else
        {
            if (handler instanceof MBeanListResponse)
            {
                MBeanListResponse mbeanNamesHandler = (MBeanListResponse) handler;
                mbeanNames = mbeanNamesHandler.getMBeanNames();
            }
        }

        if (!hasTags && handler instanceof TagAware)
        {
            hasTags = ((TagAware) handler).hasTags();
        }

        if (handler.needsPayloadDescriptors())
        {
            IntMap<PayloadDescriptor> descriptors = registeredProbes;
            IntCollection idCollector = new IntArrayList();
            for (PayloadDescriptor descriptor : descriptors.values())
            {
                if (descriptor.getDescription() == null)
                {
                    idCollector.add(descriptor.getId());
                }
            }
            // Sent even when no id is collected, through executeCommand, which bypasses the queue
            // and runs on this thread before the current response is delivered.
            executeCommand(CommandType.GET_PAYLOAD_DESCRIPTORS, new PayloadDescriptorsRequest(idCollector));
        }

        if (agentHandler != null)
        {
            handler = agentHandler.process(handler);
        }
        return handler;
    }

    /**
     * Incomplete descriptions are ignored, leaving probeNames null so the run loop requests them
     * again.
     */
    private void storeProbeDescriptions(CommandResponse handler)
    {
        if (handler instanceof ProbeDescriptionsResponse)
        {
            ProbeDescriptionsResponse descriptionsHandler = (ProbeDescriptionsResponse) handler;
            if (descriptionsHandler.isComplete())
            {
                probeNames = descriptionsHandler.getProbeNames();
                probeInfos = descriptionsHandler.getProbeInfos();
            }
        }
    }

    /**
     * Marks the gate active, connects and handshakes, then issues GET_STATE and processes queued
     * commands one at a time until a terminal command or a failure. Each failure kind maps to an
     * event: IO failures to CONNECTION_LOST, wrapped failures to UNRECOVERABLE_ERROR, and anything
     * else to CONNECTION_LOST after optional logging. The finally block always marks the gate
     * idle, shuts down the event executor and stops the descriptor purger.
     */
    @Override
    public void run()
    {
        Command currentCommand = null;

        try
        {
            // Marked active before anything else so a disconnect issued during connection waits
            // for this thread.
            connectionGate.markActive();
            cancelRequested = false;
            if (!connectWithRetries())
            {
                return;
            }

            boolean didConnect;
            try
            {
                didConnect = connect();
            }
            catch (NullPointerException e)
            {
                e.printStackTrace();

                closeSocket();
                dispatchEvent(new ConnectionEvent(this, ConnectionEvent.Type.CONNECTION_LOST, null));
                return;
            }
            catch (IOException e)
            {
                closeSocket();
                dispatchEvent(new ConnectionEvent(this, ConnectionEvent.Type.INVALID_LIBRARY_VERSION_ANSWER, null));
                return;
            }

            if (!didConnect)
            {
                return;
            }

            // attached enables dispatchCommand; GET_STATE is issued before the first queued
            // command is taken, so stateHandler can establish the connection.
            attached = true;
            execute(CommandType.GET_STATE, new GetStateRequest(isLoopbackConnection()));

            while (true)
            {
                // requestOnce skips queueing when a GET_PROBE_DESCRIPTIONS command is already
                // waiting, so this adds at most one per pass.
                if (probeNames == null)
                {
                    // access descriptions needed to translate probe ids
                    requestOnce(CommandType.GET_PROBE_DESCRIPTIONS);
                }

                currentCommand = null;
                // takeNextCommand returns null when woken with an empty queue, for example after a
                // lost connection cleared it, and the loop simply waits again.
                currentCommand = takeNextCommand();
                if (currentCommand == null)
                {
                    continue;
                }

                // A disallowed command produces no reply and no event but is still removed from
                // the queue below.
                if (isCommandAllowed(currentCommand))
                {
                    cancelRequested = false;

                    // Cleanup runs before a terminal command is sent, so the local handler is
                    // closed and gate waiters are released first.
                    if (isTerminalCommand(currentCommand))
                    {
                        runCleanupTasks();
                    }

                    CommandResponse handler = dispatchCommand(currentCommand);
                    if (handler != null)
                    {
                        handler = handler.resolve(methodData, classData);
                        CommandResponse commandHandler;
                        try
                        {
                            commandHandler = processResponse(handler, currentCommand);
                        }
                        catch (SocketException e)
                        {
                            throw e;
                        }
                        catch (EOFException e)
                        {
                            if (streamEnded)
                            {
                                throw e;
                            }
                            throw new UnrecoverableException(e);
                        }
                        catch (Throwable e)
                        {
                            throw new UnrecoverableException(e);
                        }

                        if (commandHandler instanceof CommandProcessedResponse)
                        {
                            if (COMM_DEBUG)
                            {
                                System.err.println("raising processed event " + commandHandler.describe());
                            }
                            fireEvent(new ConnectionEvent(this, ConnectionEvent.Type.COMMAND_PROCESSED, commandHandler), currentCommand);
                        }
                        else
                        {
                            if (COMM_DEBUG)
                            {
                                System.err.println("raising event " + commandHandler.describe());
                            }
                            fireEvent(new ConnectionEvent(this, ConnectionEvent.Type.DATA_AVAILABLE, commandHandler), currentCommand);
                        }
                        storeProbeDescriptions(commandHandler);
                    }
                }

                // The command is removed only after processing, and waiters in
                // waitForPendingEvents are woken for each removal.
                synchronized (commandQueue)
                {
                    commandQueue.removeFirst();
                    commandQueue.notifyAll();
                }

                if (isTerminalCommand(currentCommand))
                {
                    // Leaving through this exception sends a finished terminal command down the
                    // same path as a lost connection.
                    throw new DisconnectedException();
                }
            }
        }
        catch (IOException e)
        {
            // UTF format errors are always logged, since they point to a misaligned stream; other
            // IO failures only when PRINT_COMM_EXCEPTIONS is set, and disconnects never.
            if (e instanceof UTFDataFormatException
                    || PRINT_COMM_EXCEPTIONS && !(e instanceof DisconnectedException))
            {
                logCommandError(currentCommand, e);
            }
            disconnectCleanly();
            dispatchEvent(new ConnectionEvent(this, ConnectionEvent.Type.CONNECTION_LOST, null));
        }
        catch (UnrecoverableException e)
        {
            disconnectCleanly();

            Throwable cause = e.getCause();
            logCommandError(currentCommand, cause);

            // The temp snapshot file travels with the error so listeners can still offer the data
            // recorded so far.
            dispatchEvent(new ConnectionEvent(this, ConnectionEvent.Type.UNRECOVERABLE_ERROR, new ErrorInfo(cause, tempSnapshotFile)));
        }
        catch (Throwable t)
        {
            if (PRINT_COMM_EXCEPTIONS
                    || t instanceof Error
                    || t instanceof NullPointerException
                    || t instanceof IllegalArgumentException)
            {
                logCommandError(currentCommand, t);
            }
            disconnectCleanly();
            dispatchEvent(new ConnectionEvent(this, ConnectionEvent.Type.CONNECTION_LOST, null));

            // OutOfMemoryError is logged and rethrown after cleanup and the lost-connection event,
            // so the thread ends with it.
            if (t instanceof OutOfMemoryError)
            {
                logCommandError(currentCommand, t);
                throw (OutOfMemoryError) t;
            }
        }
        finally
        {
            connectionGate.markIdle();

            // shutdown lets events already handed to the executor still be delivered.
            eventExecutor.shutdown();

            DescriptorPurger purger = descriptorPurger;
            if (purger != null)
            {
                purger.shutdown();
            }
        }
    }

    /**
     * Returns the head without removing it; run removes it after processing. A head whose non-null
     * context is shared by another queued command is dropped as superseded. For a queue A(ctx1),
     * B(ctx2), C(ctx1), A is removed and B is returned. The loop waits only once per pass, so a
     * wake-up with an empty queue returns null.
     */
    private Command takeNextCommand()
    {
        List<Command> abortedCommands = null;
        try
        {
            synchronized (commandQueue)
            {
                while (true)
                {
                    if (commandQueue.isEmpty())
                    {
                        try
                        {
                            commandQueue.wait();
                        }
                        catch (InterruptedException e)
                        {
                            // do nothing
                        }
                    }

                    Command command = commandQueue.peek();
                    if (command == null
                            || command.context == null
                            || !commandQueue.stream().anyMatch(c -> c != command && c.context == command.context))
                    {
                        return command;
                    }

                    // drop a command that a later one with the same context supersedes
                    if (abortedCommands == null)
                    {
                        abortedCommands = new ArrayList<>();
                    }
                    abortedCommands.add(command);

                    commandQueue.removeFirst();
                }
            }
        }
        finally
        {
            // notify superseded commands outside the synchronized block
            if (abortedCommands != null)
            {
                // Listeners are called after the queue lock is released, so they can enqueue
                // commands without blocking the communication thread.
                for (Command c : abortedCommands)
                {
                    if (c.listener != null)
                    {
                        c.listener.comEventRaised(new ConnectionEvent(this, ConnectionEvent.Type.COMMAND_SUPERSEDED, null));
                    }
                }

                abortedCommands.clear();
            }
        }
    }

    /**
     * GET_VM_STATE is gated by awaitingVmState alone; every other type needs an established
     * connection unless it is allowed before connection.
     */
    public boolean isCommandAllowed(Command currentCommand)
    {
        if (currentCommand.type == CommandType.GET_VM_STATE)
        {
            return awaitingVmState;
        }

        return connectionEstablished || currentCommand.type.isAllowedBeforeConnection();
    }

    private static void logCommandError(Command currentCommand, Throwable t)
    {
        if (currentCommand != null)
        {
            System.err.println("error occurred during " + currentCommand.type);
        }
        t.printStackTrace();
    }

    /**
     * DISCONNECT, KILL and INTERRUPT trigger cleanup before sending and end the run loop after
     * processing.
     */
    protected static boolean isTerminalCommand(Command currentCommand)
    {
        return currentCommand.type == CommandType.DISCONNECT
                || currentCommand.type == CommandType.KILL
                || currentCommand.type == CommandType.INTERRUPT;
    }

    /**
     * Cleanup always runs first; any error from closing the socket is discarded so the caller can
     * still dispatch its event.
     */
    protected void disconnectCleanly()
    {
        runCleanupTasks();

        try
        {
            closeSocket();
        }
        catch (Throwable ignored)
        {
        }
    }

    /**
     * Sends GET_LIBRARY_VERSION with a zero argument and expects a fixed handshake constant, then
     * a version number as a string. Only version 66 is accepted, in which case the constant is
     * echoed back to confirm. A wrong constant raises INVALID_LIBRARY_VERSION_ANSWER; a different
     * or non-numeric version raises WRONG_LIBRARY_VERSION. protocolVersion keeps whatever number
     * was parsed.
     */
    protected boolean negotiateVersion() throws IOException
    {
        dataWriter.writeInt(CommandType.GET_LIBRARY_VERSION.getId());
        dataWriter.writeInt(0);
        dataWriter.flush();
        int magicNumber = dataReader.readInt();
        if (magicNumber != -889270259)
        {
            System.err.println("protocol version: wrong magic number: " + Integer.toHexString(magicNumber));
            dispatchEvent(new ConnectionEvent(this, ConnectionEvent.Type.INVALID_LIBRARY_VERSION_ANSWER, null));
            return false;
        }

        boolean compatible = false;
        try
        {
            protocolVersion = Integer.parseInt(dataReader.readUTF());
            compatible = protocolVersion == 66;
            if (!compatible)
            {
                System.err.println("incompatible protocol version: library: " + protocolVersion
                        + " frontend: 66");
            }
        }
        catch (NumberFormatException e)
        {
            e.printStackTrace();
        }

        if (compatible)
        {
            dataWriter.writeInt(-889270259);
            dataWriter.flush();
            return true;
        }
        else
        {
            dispatchEvent(new ConnectionEvent(this, ConnectionEvent.Type.WRONG_LIBRARY_VERSION, null));
            return false;
        }
    }

    /**
     * The reply order is timestamp, id size and a big-endian flag; the id size is applied to both
     * data streams so later ids are read and written at that width.
     */
    protected void negotiateIdSize() throws IOException
    {
        dataWriter.writeInt(CommandType.ID_SIZE.getId());
        dataWriter.flush();
        lastTimestamp = dataReader.readLong();
        idSize = dataReader.readInt();
        boolean bigEndian = dataReader.readBoolean();
        onEndianness(bigEndian ? Endianness.BIG : Endianness.LITTLE);
        dataReader.setIdSize(idSize);
        dataWriter.setIdSize(idSize);
    }

    /**
     * Runs version and id-size negotiation, then the subclass hook; the socket is closed on either
     * refusal, and negotiateVersion has already raised its own event by then.
     */
    private boolean connect() throws IOException
    {
        if (!negotiateVersion())
        {
            closeSocket();
            return false;
        }

        negotiateIdSize();

        if (!validateHandshake(dataWriter, dataReader))
        {
            closeSocket();
            return false;
        }
        return true;
    }

    /**
     * Hook for subclasses to exchange further handshake data; the default accepts every
     * connection.
     */
    protected boolean validateHandshake(CommDataOutput dataWriter, CommDataInput dataReader) throws IOException
    {
        return true;
    }

    /**
     * Only the connection-wide listener is cleared; per-command listeners already queued still
     * receive their events.
     */
    @OverridingMethodsMustInvokeSuper
    @Override
    public void dispose()
    {
        eventListener = null;
    }

    /**
     * Adapts raw events to typed callbacks: fatal and superseded events go to errorCallback,
     * progress goes to progressListener, COMMAND_PROCESSED reaches callback only when the
     * requested class is exactly CommandProcessedResponse, and DATA_AVAILABLE reaches it when the
     * data is an instance of the requested class. Any other event is ignored, and errorCallback
     * and progressListener may be null.
     */
    private static <T extends CommandResponse> ConnectionHost createEventListener(Class<T> commandResponseClass,
                                                                              Consumer<T> callback,
                                                                              Consumer<ConnectionEvent> errorCallback,
                                                                              ProgressListener progressListener)
    {
        return evt ->
        {
            if (evt.getType().isFatal() || evt.getType() == ConnectionEvent.Type.COMMAND_SUPERSEDED)
            {
                if (errorCallback != null)
                {
                    errorCallback.accept(evt);
                }
            }
            else if (evt.getType() == ConnectionEvent.Type.PROGRESS_INFO)
            {
                if (progressListener != null)
                {
                    progressListener.progressAvailable(evt.getProgress());
                }
            }
            else if (evt.getType() == ConnectionEvent.Type.COMMAND_PROCESSED
                    && commandResponseClass == CommandProcessedResponse.class)
            {
                callback.accept(commandResponseClass.cast(evt.getData()));
            }
            else if (evt.getType() == ConnectionEvent.Type.DATA_AVAILABLE
                    && commandResponseClass.isAssignableFrom(evt.getData().getClass()))
            {
                callback.accept(commandResponseClass.cast(evt.getData()));
            }
        };
    }

    /**
     * A rejected command has id 0; errorCallback then receives ALREADY_DISCONNECTED synchronously
     * on the caller's thread rather than through the event executor.
     */
    @Override
    public <T extends CommandResponse> void submit(CommandType command, CommandPayload payload, Object environment,
                                                   Class<T> commandResponseClass, Consumer<T> callback,
                                                   Consumer<ConnectionEvent> errorCallback, ProgressListener progressListener)
    {
        CommandHandle handle = enqueueCommand(command, payload, environment, createEventListener(commandResponseClass, callback, errorCallback, progressListener));
        if (handle.commandId == 0L && errorCallback != null)
        {
            errorCallback.accept(new ConnectionEvent(this, ConnectionEvent.Type.ALREADY_DISCONNECTED, null));
        }
    }

    /**
     * Checks only the command type, not the payload, and includes the head command currently being
     * processed.
     */
    @Override
    public void requestOnce(CommandType command)
    {
        synchronized (commandQueue)
        {
            for (Command prototype : commandQueue)
            {
                if (prototype.type == command)
                {
                    // do not add another command of same type
                    return;
                }
            }
            enqueueCommand(command, null, null, null);
        }
    }

    @Override
    public <T extends CommandResponse> void requestOnce(CommandType command, Class<T> commandResponseClass, Consumer<T> callback)
    {
        synchronized (commandQueue)
        {
            for (Command prototype : commandQueue)
            {
                if (prototype.type == command)
                {
                    // do not add another command of same type
                    return;
                }
            }
            enqueueCommand(command, null, null, createEventListener(commandResponseClass, callback, null, null));
        }
    }

    /**
     * Commands without a listener are never rejected, since enqueueCommand refuses only
     * listener-bearing commands before the connection opens or after a fatal event.
     */
    @Override
    public Token submit(CommandType command, CommandPayload payload, Object environment)
    {
        return enqueueCommand(command, payload, environment, null);
    }

    /**
     * Temp-file transfer is decided when the command is queued, from tempFileReady at that time. A
     * rejected command consumes no id. For GET_VM_STATE the payload is built here with the
     * assigned command id, so callers must not pass one.
     */
    private CommandHandle enqueueCommand(CommandType command, CommandPayload payload, Object environment,
                                         ConnectionHost eventListener)
    {
        if (payload instanceof FileTransferPayload)
        {
            ((FileTransferPayload) payload).setTempFileTransfer(tempFileReady);
        }
        synchronized (commandQueue)
        {
            if (eventListener != null && !acceptingCommands)
            {
                return new CommandHandle(connectionId, ZERO_LONG);
            }
            long commandId = nextCommandId++;

            if (command == CommandType.GET_VM_STATE)
            {
                if (payload != null)
                {
                    throw new IllegalArgumentException(command + " with " + payload);
                }
                payload = new VmStateRequest(commandId);
            }

            Command c = new Command(command, payload, environment, eventListener);
            commandQueue.add(c);
            if (COMM_DEBUG)
            {
                System.err.println("added command " + command + " to commandList");
            }
            commandQueue.notifyAll();

            return new CommandHandle(connectionId, commandId);
        }
    }

    /**
     * Runs a command synchronously on the calling thread and returns its response without queueing
     * or events; holding the queue lock keeps other threads from enqueueing or taking commands
     * meanwhile.
     */
    public CommandResponse executeCommand(CommandType command, CommandPayload payload) throws IOException
    {
        synchronized (commandQueue)
        {
            return dispatchCommand(new Command(command, payload, null, null));
        }
    }

    /**
     * Synchronized on the connection, so only one command is on the wire or in the local handler
     * at a time. Returns null when not attached or when the command was cancelled.
     */
    private synchronized CommandResponse dispatchCommand(Command currentCommand) throws IOException
    {
        if (COMM_DEBUG)
        {
            System.err.println("executing command " + currentCommand.type + ", attached " + attached);
        }

        CommandResponse response = null;
        try
        {
            if (attached)
            {
                if (isLocallyHandled(currentCommand))
                {
                    response = executeOnHandler(currentCommand);
                    if (COMM_DEBUG)
                    {
                        System.err.println("handled java command " + currentCommand.type);
                    }
                }
                else
                {
                    response = sendCommandToLibrary(currentCommand);
                }
            }
        }
        catch (CancelledException cancelled)
        {
        }

        return response;
    }

    /**
     * Frames a command as its type id, the payload length three times and a flush, then waits for
     * a boolean; true means the library rejected the lengths. Otherwise the payload's CRC32 and
     * bytes are sent, and true again means a checksum mismatch. Either rejection sends resync
     * padding and repeats the whole frame, with no retry limit. An empty payload sends lengths 0,
     * 0, 0 and checksum 0, the CRC32 of no bytes.
     */
    private CommandResponse sendCommandToLibrary(Command command) throws IOException
    {
        prepareCommand(command);

        while (true)
        {
            countingOutput.resetCount();
            dataWriter.writeInt(command.type.getId());

            byte[] commandData = serializeCommandPayload(command);

            dataWriter.writeInt(commandData.length);
            dataWriter.writeInt(commandData.length);
            dataWriter.writeInt(commandData.length);
            dataWriter.flush();
            if (dataReader.readBoolean())
            {
                if (COMM_DEBUG)
                {
                    System.err.println("wrong length for command " + command.type + " (" + countingOutput.getCount() + " bytes)");
                }
                sendResyncPadding();
                continue;
            }
            CRC32 crc = new CRC32();
            crc.reset();
            crc.update(commandData);
            dataWriter.writeInt((int) crc.getValue());
            dataWriter.write(commandData);
            dataWriter.flush();
            if (!dataReader.readBoolean())
            {
                break;
            }
            if (COMM_DEBUG)
            {
                System.err.println("wrong crc for command " + command.type + " (" + countingOutput.getCount() + " bytes)");
            }
            sendResyncPadding();
        }

        if (COMM_DEBUG)
        {
            System.err.println("wrote command " + command.type + " (" + countingOutput.getCount() + " bytes)");
        }

        return readCommandResponse(dataReader, command);
    }

    /**
     * Only marks tracing when global tracing is on; subclasses may add more preparation.
     */
    protected void prepareCommand(Command command)
    {
        if (TraceableRequest.TRACING_ENABLED)
        {
            enableCommandTracing(command);
        }
    }

    /**
     * The first matching request type wins, so the tree and detail request checks run before the
     * general traceable request check.
     */
    protected static void enableCommandTracing(Command command)
    {
        CommandPayload commandPayload = command.payload;
        if (commandPayload instanceof TraceableTreeRequest)
        {
            ((TraceableTreeRequest) commandPayload).setTracing(true);
        }
        else if (commandPayload instanceof TraceableDetailRequest)
        {
            ((TraceableDetailRequest) commandPayload).setTracing(true);
        }
        else if (commandPayload instanceof TraceableRequest)
        {
            ((TraceableRequest) commandPayload).setTracing(true);
        }
    }

    /**
     * Sends 1000 zero bytes followed by a single 1; nothing is flushed here, so the bytes leave
     * together with the flush of the next frame attempt.
     */
    private void sendResyncPadding() throws IOException
    {
        for (int i = 0; i < 1000; i++)
        {
            dataWriter.write(0);
        }
        dataWriter.write(1);
    }

    /**
     * The payload is serialized into its own buffer, with the negotiated id size and protocol
     * version, so its length and checksum are known before any byte of it is sent.
     */
    private byte[] serializeCommandPayload(Command command) throws IOException
    {
        byte[] commandData;

        if (command.payload != null)
        {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            CommDataOutput payloadWriter = new CommDataOutput(buffer);
            payloadWriter.setIdSize(idSize);
            command.payload.write(payloadWriter, getProtocolVersion());
            payloadWriter.flush();
            commandData = buffer.toByteArray();
        }
        else
        {
            commandData = new byte[0];
        }
        return commandData;
    }

    protected void setCurrentCommand(Command command)
    {
        currentCommand = command;
    }

    /**
     * Records the command for progress routing before anything else. With no handler the result is
     * null. Cancellation passes through unchanged, to be swallowed by dispatchCommand, while any
     * other failure is wrapped as unrecoverable and ends the connection.
     */
    protected CommandResponse executeOnHandler(Command command) throws IOException
    {
        this.currentCommand = command;
        if (agentHandler == null)
        {
            return null;
        }
        try
        {
            CommandResponse handler = agentHandler.execute(command.type, command.payload);
            if (handler != null)
            {
                handler.setCommand(command.type);
            }
            return handler;
        }
        catch (CancelledException cancelled)
        {
            throw cancelled;
        }
        catch (RuntimeException | Error | IOException t)
        {
            throw new UnrecoverableException(t);
        }
    }

    /**
     * Background failures are reported together with the temp snapshot file but do not end the
     * connection.
     */
    public void reportBackgroundError(Throwable t, String description)
    {
        dispatchEvent(new ConnectionEvent(this, ConnectionEvent.Type.BACKGROUND_ERROR, new ErrorInfo(t, tempSnapshotFile, description)));
    }

    /**
     * One-shot: the flag is cleared before throwing, so a single request cancels a single
     * operation.
     */
    public void checkCancelled()
    {
        if (cancelRequested)
        {
            cancelRequested = false;
            throw new CancelledException();
        }
    }

    public void setEventState(ProgressStage state, int aux)
    {
        setEventStateFor(state, aux, currentCommand, false);
    }

    /**
     * Cancellation is checked on every report, which makes progress reporting the point where long
     * operations stop. An identical stage and value pair in a row is dropped, so reporting the
     * same pair twice sends one event. The command's listener is preferred over the
     * connection-wide one, and listener failures are printed and do not interrupt the operation.
     */
    public void setEventStateFor(ProgressStage state, int value, Command command, boolean storeAsEvent)
    {
        checkCancelled();

        if (state != lastEventState || value != lastEventValue)
        {
            lastEventState = state;
            lastEventValue = value;
            ConnectionHost listener = command != null && command.listener != null ? command.listener : eventListener;
            if (listener != null)
            {
                try
                {
                    listener.comEventRaised(new ConnectionEvent(this, new ProgressInfo(state, value, storeAsEvent)));
                }
                catch (Throwable ex)
                {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Listener failures are printed and ignored so the running operation continues.
     */
    protected final void disableCancel()
    {
        ConnectionHost listener = eventListener;
        if (listener != null)
        {
            try
            {
                listener.comDisableCancel();
            }
            catch (Throwable ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * False without a local handler; otherwise the handler decides per type and payload.
     */
    protected boolean isLocallyHandled(Command command)
    {
        return agentHandler != null && agentHandler.canExecute(command.type, command.payload);
    }

    protected void sleepQuietly(int millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException ex)
        {
            // ignore
        }
    }

    /**
     * CONNECTION_ESTABLISHED opens the queue and marks the connection established synchronously,
     * before delivery. The target listener is chosen now, the command's listener first. On the
     * executor, a fatal event first stops accepting commands and is sent to every queued command's
     * listener. Only command-bound events are counted by eventTracker, so waitForPendingEvents
     * waits for them.
     */
    protected void fireEvent(ConnectionEvent event, Command command)
    {
        if (event.getType() == ConnectionEvent.Type.CONNECTION_ESTABLISHED)
        {
            synchronized (commandQueue)
            {
                acceptingCommands = true;
            }
            this.connectionEstablished = true;
            onConnectionEstablished();
        }

        ConnectionHost numberedListener = command != null && command.listener != null ? command.listener : eventListener;
        if (command != null)
        {
            eventTracker.begin();
        }

        eventExecutor.execute(() ->
        {
            try
            {
                if (event.getType().isFatal())
                {
                    synchronized (commandQueue)
                    {
                        acceptingCommands = false;
                        for (Command c : commandQueue)
                        {
                            if (c.listener != null)
                            {
                                try
                                {
                                    c.listener.comEventRaised(event);
                                }
                                catch (Throwable t)
                                {
                                    // ignore
                                }
                            }
                        }
                    }
                }
                if (numberedListener != null)
                {
                    try
                    {
                        numberedListener.comEventRaised(event);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            finally
            {
                if (command != null)
                {
                    eventTracker.end();
                }
            }
        });
    }

    /**
     * Hook for subclasses, run on the thread that fires the establishing event, before the event
     * is delivered.
     */
    protected void onConnectionEstablished()
    {
    }

    /**
     * A lost connection discards every queued command and wakes all waiters before the event goes
     * to the connection-wide listener.
     */
    protected void dispatchEvent(ConnectionEvent event)
    {
        if (event.getType() == ConnectionEvent.Type.CONNECTION_LOST)
        {
            synchronized (commandQueue)
            {
                commandQueue.clear();
                commandQueue.notifyAll();
            }
            eventTracker.reset();
        }

        fireEvent(event, null);
    }

    @Override
    public ConnectionState getConnectionState()
    {
        return connectionState;
    }

    @Override
    public final AgentCapabilities getCapabilities()
    {
        return capabilities;
    }

    @Override
    public boolean isRecordingEnabled()
    {
        return recordingEnabled;
    }

    @Override
    public int getIdSize()
    {
        return idSize;
    }

    public Endianness getEndianness()
    {
        return endianness;
    }

    /**
     * First waits until the queue is empty, which means the last command has been processed and
     * removed, then waits for the listener deliveries still running on the executor.
     */
    @Override
    public void waitForPendingEvents()
    {
        if (COMM_DEBUG)
        {
            System.err.println("wait for pending events");
        }
        synchronized (commandQueue)
        {
            while (!commandQueue.isEmpty())
            {
                try
                {
                    commandQueue.wait();
                }
                catch (InterruptedException ex)
                {
                    ex.printStackTrace();
                }
            }
        }
        eventTracker.awaitIdle();
        if (COMM_DEBUG)
        {
            System.err.println("no more pending events");
        }
    }

    public ProbeSettings getProbeSettings()
    {
        return profileSettings;
    }

    @Override
    public List<TelemetryDataResponse.Entry> getSessionEntries()
    {
        return sessionEntries;
    }

    @Override
    public void setSessionEntries(List<TelemetryDataResponse.Entry> sessionEntries)
    {
        this.sessionEntries = sessionEntries;
    }

    @Override
    public void setReadyEntries(List<TelemetryDataResponse.Entry> readyEntries)
    {
        this.readyEntries = readyEntries;
    }

    @Override
    public List<TelemetryDataResponse.Entry> getReadyEntries()
    {
        return readyEntries;
    }

    @Override
    public List<TelemetryDataResponse.Entry> getDeferredEntries()
    {
        return deferredEntries;
    }

    @Override
    public void setDeferredEntries(List<TelemetryDataResponse.Entry> deferredEntries)
    {
        this.deferredEntries = deferredEntries;
    }

    @Override
    public ProfilingMode getProfilingMode()
    {
        return profilingMode;
    }

    @Override
    public boolean isDeepProfiling()
    {
        return deepProfiling;
    }

    @Override
    public AgentError getLastError()
    {
        return lastError;
    }

    @Override
    public boolean isEnabled()
    {
        return true;
    }

    @Override
    public boolean hasAgentHandler()
    {
        return agentHandler != null;
    }

    /**
     * Requires a local agent handler as well as the file itself.
     */
    @Override
    public boolean hasTempSnapshotFile()
    {
        return hasAgentHandler() && tempSnapshotFile != null;
    }

    @Override
    public boolean isHandlerRecording()
    {
        return agentHandler != null && agentHandler.isRecording();
    }

    @Override
    public boolean isHandlerPaused()
    {
        return agentHandler != null && agentHandler.isPaused();
    }

    @Override
    public MonitorUsageHistoryResponse getMonitorUsageHistory()
    {
        return monitorUsageHistory;
    }

    @Override
    public boolean isConnectionEstablished()
    {
        return connectionEstablished;
    }

    public void setAgentHandler(DumpWriter handler)
    {
        agentHandler = handler;
    }

    /**
     * Without a local handler every filter is refused.
     */
    public boolean accepts(DumpFilter filter)
    {
        return agentHandler == null ? false : agentHandler.accepts(filter);
    }

    protected DumpSource getDumpSource()
    {
        return agentHandler;
    }

    /**
     * Integer.MAX_VALUE stands for no depth limit when there is no local handler.
     */
    @Override
    public int getDepth()
    {
        return agentHandler == null ? Integer.MAX_VALUE : agentHandler.getDepth();
    }

    @Override
    public FilterMode getFilterMode()
    {
        return agentHandler == null
                ? FilterMode.NONE
                : agentHandler.getFilterMode();
    }

    /**
     * Without a local handler a fresh default selection is returned on each call.
     */
    public HeapDumpSelection getHeapDumpSelection()
    {
        return agentHandler == null
                ? new HeapDumpSelection()
                : agentHandler.getHeapDumpSelection();
    }

    @Override
    public PayloadDescriptor getPayloadDescriptor(int id)
    {
        return getPayloadDescriptor(id, true);
    }

    /**
     * Looks up the descriptor without marking it pending, so it is never requested from the
     * library.
     */
    @Override
    public void setPayloadDescription(int id, String descriptor)
    {
        PayloadDescriptor probe = getPayloadDescriptor(id, false);
        if (probe != null)
        {
            probe.setDescription(descriptor);
        }
    }

    /**
     * Id 0 yields null and Integer.MAX_VALUE the shared OVERFLOW descriptor. The first call starts
     * the purger. A descriptor is created when the id is unknown or its weak reference was
     * cleared, and is marked pending when asked. For example, a first call for id 5 with pending
     * true creates the descriptor, caches it and queues id 5 for the next description request.
     */
    protected PayloadDescriptor getPayloadDescriptor(int id, boolean pending)
    {
        if (id == 0)
        {
            return null;
        }
        else if (id == Integer.MAX_VALUE)
        {
            return PayloadDescriptor.OVERFLOW;
        }

        synchronized (descriptorLock)
        {
            if (descriptorPurger == null)
            {
                descriptorPurger = new DescriptorPurger();
                descriptorPurger.start();
            }
            WeakReference<PayloadDescriptor> descriptorKey = descriptorCache.get(id);
            PayloadDescriptor descriptor;
            if (descriptorKey == null)
            {
                descriptor = new PayloadDescriptor(id, null);
                if (pending)
                {
                    registeredProbes.put(id, descriptor);
                }
                descriptorKey = new WeakReference<>(descriptor);
                descriptorCache.put(id, descriptorKey);
            }
            else
            {
                descriptor = descriptorKey.get();
                if (descriptor == null)
                {
                    descriptor = new PayloadDescriptor(id, null);
                    if (pending)
                    {
                        registeredProbes.put(id, descriptor);
                    }
                    descriptorKey = new WeakReference<>(descriptor);
                    descriptorCache.put(id, descriptorKey);
                }
            }
            return descriptor;
        }
    }

    /**
     * Same name always maps to the same descriptor; new names get consecutive ids from 1 under
     * descriptorLock, so concurrent callers never share an id.
     */
    @Override
    public PayloadDescriptor getPayloadDescriptor(String key)
    {
        if (key == null)
        {
            return null;
        }
        synchronized (descriptorLock)
        {
            PayloadDescriptor descriptor;
            descriptor = probesByName.computeIfAbsent(key, k -> new PayloadDescriptor(++nextProbeId, k));
            return descriptor;
        }
    }

    @Override
    public int getProtocolVersion()
    {
        return protocolVersion;
    }

    @Override
    public ConnectionContext getConnectionFactory()
    {
        return connectionFactory;
    }

    protected void onEndianness(Endianness endianness)
    {
        // do nothing
    }

    /**
     * Returns a copy taken under the threads lock, so callers can iterate while snapshots keep
     * arriving.
     */
    public Collection<ThreadInfo> getThreads()
    {
        synchronized (threads)
        {
            return new ArrayList<>(threads.values());
        }
    }

    /**
     * Adds ids in the order the threads were first registered as new.
     */
    public void collectNewThreadIds(LongCollection newThreadIds)
    {
        synchronized (threads)
        {
            for (ThreadInfo thread : this.newThreads)
            {
                newThreadIds.add(thread.getThreadId());
            }
        }
    }

    protected AgentCapabilities createDefaultCapabilities()
    {
        return AgentCapabilities.DEFAULT;
    }

    public enum Endianness
    {
        UNKNOWN, LITTLE, BIG
    }

    /**
     * Flags end of stream for run, which uses it to tell an EOFException caused by the peer
     * closing from a truncated response.
     */
    private class EofTrackingInputStream extends FilterInputStream
    {
        public EofTrackingInputStream(InputStream in)
        {
            super(in);
        }

        @Override
        public int read() throws IOException
        {
            return markEndOfStream(super.read());
        }

        @Override
        public int read(byte[] b) throws IOException
        {
            return markEndOfStream(super.read(b));
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException
        {
            return markEndOfStream(super.read(b, off, len));
        }

        private int markEndOfStream(int b)
        {
            if (b == -1)
            {
                streamEnded = true;
            }
            return b;
        }
    }

    /**
     * Coordinates disconnect with the communication thread: run marks it active and, when it ends,
     * idle; a successful close also marks it idle, and both wake waiters.
     */
    private class ConnectionGate
    {
        private Throwable failure;
        private boolean active;

        /**
         * Returns at once when there is no local handler or the thread is not active; otherwise
         * waits up to one hour. A failure from closing the handler is rethrown as is when it is an
         * IOException, RuntimeException or Error, and wrapped in a RuntimeException otherwise.
         */
        public synchronized void awaitCompletion() throws InterruptedException, IOException
        {
            if (agentHandler != null && active)
            {
                wait(60 * 60 * 1000);
                if (failure instanceof IOException)
                {
                    throw (IOException) failure;
                }
                else if (failure instanceof RuntimeException)
                {
                    throw (RuntimeException) failure;
                }
                else if (failure instanceof Error)
                {
                    throw (Error) failure;
                }
                else if (failure != null)
                {
                    throw new RuntimeException(failure);
                }
            }
        }

        /**
         * A failure from closing the handler is kept for awaitCompletion, and the handler is
         * cleared either way. Waiters are woken only when success is true, so a failed close
         * leaves them for run's final markIdle.
         */
        public synchronized void close(boolean success)
        {
            try
            {
                if (agentHandler != null)
                {
                    try
                    {
                        agentHandler.close();
                    }
                    catch (Throwable t)
                    {
                        failure = t;
                    }

                    agentHandler = null;
                }

                if (tempFile != null)
                {
                    tempFile.delete();
                }
            }
            finally
            {
                if (success)
                {
                    markIdle();
                }
            }
        }

        public synchronized void markActive()
        {
            active = true;
        }

        public synchronized void markIdle()
        {
            active = false;
            notifyAll();
        }
    }

    /**
     * Daemon thread that every 60 seconds drops cache entries whose descriptors were collected; it
     * stops once the connection thread is no longer alive or shutdown is called.
     */
    public class DescriptorPurger extends Thread
    {
        private volatile boolean stopped = false;

        public DescriptorPurger()
        {
            super("descriptor_purger");
            setDaemon(true);
        }

        public void shutdown()
        {
            stopped = true;
            // The interrupt cuts the sleep short, and the stop flag is checked before the next
            // purge.
            interrupt();
        }

        @Override
        public void run()
        {
            while (LibraryConnection.this.isAlive() && !stopped)
            {
                try
                {
                    Thread.sleep(60_000L);
                }
                catch (InterruptedException e)
                {
                    // stop flag is checked below
                }

                if (stopped)
                {
                    break;
                }

                synchronized (descriptorLock)
                {
                    IntMapIterator it = descriptorCache.iterator();
                    while (it.hasNext())
                    {
                        it.next();
                        if (((WeakReference) it.value()).get() == null)
                        {
                            it.remove();
                        }
                    }
                }
            }
        }
    }

    /**
     * Strips a leading "1.", then everything from the first dot, then everything from the first
     * dash. "1.8.0_292" becomes 8, "17.0.2" becomes 17 and "21-ea" becomes 21. A parse failure
     * keeps 0, and because only non-zero results are cached, parsing is tried again on the next
     * call.
     */
    @Override
    public int getJavaMajorVersion()
    {
        if (majorVersion == 0 && versionString != null)
        {
            String numericPart = versionString;
            if (numericPart.startsWith("1."))
            {
                numericPart = versionString.substring(2);
            }
            int dotPos = numericPart.indexOf('.');
            if (dotPos > -1)
            {
                numericPart = numericPart.substring(0, dotPos);
            }
            int dashPos = numericPart.indexOf('-');
            if (dashPos > -1)
            {
                numericPart = numericPart.substring(0, dashPos);
            }

            try
            {
                majorVersion = Integer.parseInt(numericPart);
            }
            catch (NumberFormatException e)
            {
                // return 0 in case of parser error
            }
        }
        return majorVersion;
    }

    @Override
    public VmType getVmType()
    {
        return vmType;
    }

    @Override
    public Platform getPlatform()
    {
        return platform;
    }

    /**
     * Identifies a queued command by connection and command id; a commandId of 0 marks a command
     * that was rejected and never queued.
     */
    public static class CommandHandle implements Token
    {
        public final long connectionId;
        public final long commandId;

        public CommandHandle(long connectionId, long commandId)
        {
            this.connectionId = connectionId;
            this.commandId = commandId;
        }
    }
}
