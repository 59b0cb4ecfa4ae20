/*
 * Runs the frontend side of the agent protocol on its own thread. run() opens the link and
 * negotiates the library version and id size, then loops over CommandRequest objects that send and
 * sendOnce place in the shared commandList. Each command runs either in process through the
 * HeapAnalysis backend or over the wire through sendRaw, and the resulting ProfilingData goes to
 * listeners. Wire replies are decoded by readResponse: createResponse picks a response object, the
 * object reads itself, optional thread and call-tree sections follow, and the stream is
 * resynchronised on a magic number. The class also keeps weakly cached ProbeDescriptor instances,
 * keyed by id and by name.
 */
package com.zendeno.core.comm.internal;

import com.zendeno.agent.AgentConstants;
import com.zendeno.agent.probe.ProbeDescriptor;
import com.zendeno.agent.probe.NodeRegistry;
import com.zendeno.agent.serial.BooleanField;
import com.zendeno.agent.serial.DataReader;
import com.zendeno.agent.serial.Message;
import com.zendeno.agent.serial.StreamDataReader;
import com.zendeno.agent.serial.StreamDataWriter;
import com.zendeno.agent.serial.DataWriter;
import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.HeapDumpConnection;
import com.zendeno.core.model2.ProfileData;
import com.zendeno.core.comm.CommConfig;
import com.zendeno.core.comm.ConnectionState;
import com.zendeno.core.comm.SnapshotReader;
import com.zendeno.core.comm.EvalRequestType;
import com.zendeno.core.comm.AgentInterface;
import com.zendeno.core.comm.VmState;
import com.zendeno.core.comm.command.BooleanRequest;
import com.zendeno.core.comm.command.RecordingType;
import com.zendeno.core.comm.command.SnapshotFilesMessage;
import com.zendeno.core.comm.event.AgentComEvent;
import com.zendeno.core.comm.event.AgentComListener;
import com.zendeno.core.comm.event.AgentEventType;
import com.zendeno.core.comm.event.ProgressState;
import com.zendeno.core.comm.response.AllocationResponse;
import com.zendeno.core.comm.response.AllocationStats;
import com.zendeno.core.comm.response.ObjectListResponse;
import com.zendeno.core.comm.response.CallTreeReader;
import com.zendeno.core.comm.response.ReadyResponse;
import com.zendeno.core.comm.response.ContextDataResponse;
import com.zendeno.core.comm.response.HeapDumpSetData;
import com.zendeno.core.comm.response.MapMessage;
import com.zendeno.core.comm.response.DurationProfilingData;
import com.zendeno.core.comm.response.ErrorResponse;
import com.zendeno.core.comm.response.ClassFilterMessage;
import com.zendeno.core.comm.response.FilteredEntryList;
import com.zendeno.core.comm.response.TempHeapDumpMessage;
import com.zendeno.core.comm.response.ObjectListMessage;
import com.zendeno.core.comm.response.RecordedHeapUsageData;
import com.zendeno.core.comm.response.CpuHotspotsData;
import com.zendeno.core.comm.response.HprofDumpResponse;
import com.zendeno.core.comm.response.InvocationResponse;
import com.zendeno.core.comm.response.ItemListResponse;
import com.zendeno.core.comm.response.ObjectTable;
import com.zendeno.core.comm.response.MonitorInfo;
import com.zendeno.core.comm.response.NoopResponse;
import com.zendeno.core.comm.response.ProbeInfoResponse;
import com.zendeno.core.comm.response.ProbeTelemetryResponse;
import com.zendeno.core.comm.response.ResultList;
import com.zendeno.core.comm.response.ProfilingData;
import com.zendeno.core.comm.response.ResponseResult;
import com.zendeno.core.comm.response.SessionStatusMessage;
import com.zendeno.core.comm.response.SimpleMonitorCollection;
import com.zendeno.core.comm.response.SizedTreeResponse;
import com.zendeno.core.comm.response.SnapshotStoreTask;
import com.zendeno.core.comm.response.NamedItemsMessage;
import com.zendeno.core.comm.response.StubResponse;
import com.zendeno.core.comm.response.ThreadInfoResponse;
import com.zendeno.core.comm.response.ThreadDumpsResponse;
import com.zendeno.core.comm.response.ThreadUpdateResponse;
import com.zendeno.core.comm.response.TimestampResponse;
import com.zendeno.core.comm.response.DefaultResponse;
import com.zendeno.core.comm.response.TrackedProbeResponse;
import com.zendeno.core.comm.response.ChunkedResponse;
import com.zendeno.core.comm.response.TreeMergeResponse;
import com.zendeno.core.comm.response.TreeResponse;
import com.zendeno.core.comm.response.VmStateResponse;
import com.zendeno.core.model.HeapSnapshot;
import com.zendeno.core.model.ThreadInfo2;
import com.zendeno.core.collections.api.maps.IntObjectHashMap;
import com.zendeno.core.io.CountingInputStream;
import com.zendeno.core.io.CountingOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UTFDataFormatException;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.CRC32;

/**
 * Subclasses supply the transport and handshake hooks. setStreams must have run before negotiate,
 * because checkLibraryVersion writes to frontendOutput and reads from frontendInput straight away.
 */
public abstract class AbstractConnection extends Thread implements NodeRegistry, SnapshotReader {
    public static final int TIMEOUT_MS = 10000;
    /**
     * Read once from a system property when the class loads; when true, commands, byte counts and
     * raised events are traced to stderr.
     */
    static final boolean DEBUG = Boolean.getBoolean("zendeno.commDebug");

    /**
     * Set to INITIALIZED by initialize() and replaced by the agent-reported state id in
     * readHandshake.
     */
    private ConnectionState state = ConnectionState.UNINITIALIZED;
    /**
     * Default receiver of events; detachBackend sets it to null, after which dispatchEvent
     * delivers only to per-command listeners.
     */
    private AgentComListener listener;

    private CommConfig eventSource;


    /**
     * The counting streams wrap the buffered ones, so resetCount followed by getCount measures the
     * bytes used by one section of a reply or one written frame for the debug output.
     */
    private CountingInputStream inputBuffer;
    private CountingOutputStream outputBuffer;
    private StreamDataWriter frontendOutput;
    private StreamDataReader frontendInput;

    /**
     * Rewritten by readExtra whenever a reply is blocking, and patched afterwards with changes
     * from callTreeReader when a reply is cacheable.
     */
    private final ObjectTable threadDescriptions = new ObjectTable();

    /**
     * One reader is reused for every cacheable reply, so call-tree state carries over between
     * responses.
     */
    private final CallTreeReader callTreeReader = new CallTreeReader();
    /**
     * These three objects are returned again by createResponse for each matching reply, so the
     * agent's data keeps updating the same instances instead of new ones.
     */
    private final com.zendeno.core.comm.response.MonitorInfo monitorUsage = new com.zendeno.core.comm.response.MonitorInfo();
    private final RecordedHeapUsageData heapUsage = new RecordedHeapUsageData();
    private final DefaultResponse totalHeapUsage = new DefaultResponse();
    /**
     * Maps a Long thread id to its ThreadInfo2. This class only adds to it, from
     * ThreadInfoResponse results and from streamed thread updates in readResponse.
     */
    private final java.util.Map threadMap = new HashMap();
    /**
     * Only stored and returned through the pending-payload accessors.
     */
    private List pendingPayloads;
    /**
     * Incremented under the commandList lock for each new request; the new value becomes that
     * request's requestId, so ids start at 1.
     */
    private int commandCounter;
    /**
     * Refreshed from every VmStateResponse in processResponse.
     */
    protected com.zendeno.core.comm.VmState vmState = com.zendeno.core.comm.VmState.UNKNOWN;

    // handshake
    private com.zendeno.core.comm.AgentInterface protocol;
    /**
     * Filled from the GET_STATE reply in readHandshake.
     */
    private boolean compact;
    private String vmVersion;
    private String vmName;
    protected int sessionFlags;
    private RecordingType instrumentationMode;
    /**
     * Set by readIdSize; applied to both streams and to every payload writer built in
     * encodePayload.
     */
    protected int idSize;

    private long startTime;
    private long timeOffset;
    /**
     * Taken from each reply header, but only when the header value is positive.
     */
    private long commandTimestamp;
    private long heapSize;
    private long vmTime;
    private java.util.Map probeDescriptions;
    private java.util.Map probeTags;

    /**
     * Optional local backend. When it is set, commands it supports run in process, and every
     * processed result is also written to it.
     */
    protected HeapAnalysis eventProcessor;

    /**
     * requestId of the command being dispatched locally; notifyProgress reports progress against
     * it.
     */
    private int currentEventId;

    private File dumpFile;
    /**
     * Becomes true the first time a CONNECTION_ESTABLISHED event passes through dispatchEvent and
     * is never reset here.
     */
    private boolean connectionEstablished;
    // cached object instances


    IntObjectHashMap probeCache = new IntObjectHashMap();

    /**
     * Maps a name to a WeakReference to its ProbeDescriptor; the ids of these descriptors come
     * from probeNameCounter.
     */
    java.util.Map probesByName = new HashMap();
    final Object probeLock = new Object();

    private int probeNameCounter = 0;


    /**
     * Started lazily by the first call to getNode or getNodeByName.
     */
    private DescriptorPurger probeCleaner;
    /**
     * Passed into each TrackedProbeResponse and ProbeTelemetryResponse, so their data accumulates
     * across replies.
     */
    private HeapSnapshot telemetryStore = new HeapSnapshot();
    private IntObjectHashMap probeTelemetry = new IntObjectHashMap();
    public static final boolean omitSanitizeFlag = Boolean.getBoolean("zendeno.omitSanitize");

    /**
     * Set to true by readHandshake when the marker file named by the agent exists and is readable.
     * send copies it into every BooleanField payload.
     */
    private boolean omitSanitize = false;
    /**
     * Last progress type and value reported, kept so that repeated identical progress
     * notifications are dropped.
     */
    private ProgressState lastStatus;
    private int lastStatusId;

    /**
     * FIFO queue whose head is the command now executing. The head is removed only after its
     * result has been dispatched. The list is also the monitor that the run loop and
     * waitForPendingEvents wait on.
     */
    private final java.util.LinkedList commandList = new LinkedList();
    /**
     * Guards closing and clearing eventProcessor in closeBackend.
     */
    private final Object commandLock = new Object();
    /**
     * Set by reportError. run checks it after each command and turns it into an
     * UNRECOVERABLE_ERROR event carrying the error and dumpFile.
     */
    protected Throwable fatalError;
    private boolean attached;
    /**
     * Polled by checkInterrupt during local processing; run clears it before each command.
     */
    private boolean interruptRequested = false;

    /**
     * At most one snapshot request is outstanding; createResponse hands this task out for the
     * SAVE_SNAPSHOT reply and then clears it.
     */
    private SnapshotStoreTask snapshotCommand;

    /**
     * Starts at 38 and is replaced by the agent's version in checkLibraryVersion; every read and
     * payload write receives it.
     */
    private int libraryVersion = 38;
    /**
     * Consulted only for request types that have no case of their own in createResponse.
     */
    private ResponseFactory responseFactory;

    public static final boolean printAllCommExceptions = Boolean.getBoolean("zendeno.printAllCommExceptions");

    protected abstract boolean openConnection();

    protected abstract void closeConnection();

    /**
     * Called from both initialize and readHandshake; a true result makes the caller dispatch
     * CONNECTION_ESTABLISHED.
     */
    protected abstract boolean handshake() throws IOException;

    protected abstract boolean getStateFlags();

    /**
     * Names the communication thread and sets its daemon status before it starts; start2 simply
     * starts it.
     */
    protected AbstractConnection(AgentComListener listener, CommConfig commandSource, boolean daemon) {
        super("zendeno_AgentCommunication");
        this.listener = listener;
        eventSource = commandSource;
        setDaemon(daemon);
    }


    /**
     * Each side is buffered first and counted second. The data reader and writer sit on top, so
     * all protocol I/O goes through the counters.
     */
    protected void setStreams(OutputStream out, InputStream in) {

        outputBuffer = new CountingOutputStream(new BufferedOutputStream(out));
        inputBuffer = new CountingInputStream(new BufferedInputStream(in));
        frontendInput = new StreamDataReader(inputBuffer);
        frontendOutput = new StreamDataWriter(outputBuffer);
    }

    @Override
    public boolean isAttached() {
        return attached;
    }

    @Override
    public void start2() {
        start();
    }


    @Override
    public void disconnect(boolean killAgent) throws IOException {
        if (Boolean.getBoolean("zendeno.debugDisconnect")) {
                Thread.dumpStack();
            }
        closeBackend();
        if (killAgent) {
            send(EvalRequestType.INTERRUPT);
        } else {
            send(EvalRequestType.DISCONNECT);
        }

    }

    protected void closeBackend() throws IOException {
        // Holding commandLock serialises closing. Once eventProcessor is null, isJavaCommand
        // returns false and dispatch returns null, so later commands go to the agent. System.gc
        // only asks the VM to collect the released backend.
        synchronized (commandLock) {
            if (eventProcessor != null) {
                eventProcessor.close();
                eventProcessor = null;
                System.gc();
            }
        }
    }


    @Override
    public void requestInterrupt() {
        // Only sets a flag. The abort happens the next time checkInterrupt runs, which is during a
        // progress report of locally processed work.
        interruptRequested = true;
    }

    protected boolean isInterruptRequested() {
        return interruptRequested;

    }

    @Override
    public VmState getVmState() {
        return vmState;
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    @Override
    public long getVmTime() {
        return vmTime;
    }

    @Override
    public long getTimeOffset() {
        return timeOffset;
    }

    @Override
    public long getCommandTimestamp() {
        return commandTimestamp;
    }

    @Override
    public long getHeapSize() {
        return heapSize;
    }

    @Override
    public String getVmName() {
        return vmVersion;
    }

    @Override
    public boolean requestSnapshot(File file, ProfileData data) {
        // Returns false without queuing anything while an earlier snapshot request has not yet
        // been answered.
        if (snapshotCommand != null) {
            return false;
        }
        // The task receives the backend's dump file when a backend exists and null otherwise.
        snapshotCommand = new SnapshotStoreTask(this, file, data, eventProcessor == null ? null : eventProcessor.getDumpFile());
        send(EvalRequestType.SAVE_SNAPSHOT, new BooleanRequest(omitSanitize));
        return true;
    }


    public void reportError(Throwable e) {
        // Unwraps one level of cause, prints it and stores it; run turns the stored error into
        // UNRECOVERABLE_ERROR after the current command.
        if (e.getCause() != null) {
            e = e.getCause();
        }
        e.printStackTrace();
        fatalError = e;
    }

    public void setDumpFile(File importFile) {
        dumpFile = importFile;
    }

    @Override
    public CallTreeReader getCounters() {
        return callTreeReader;
    }

    @Override
    public ObjectTable getThreadDescriptions() {
        return threadDescriptions;
    }


    @Override
    public java.util.Map getProbeDescriptions() {
        // Stays null until an enabled ProbeInfoResponse arrives, and while it is null run keeps
        // queuing GET_PROBE_DESCRIPTIONS.
        return probeDescriptions;
    }

    @Override
    public java.util.Map getProbeTags() {
        // Returns an empty map rather than null until probe tags have been captured.
        return probeTags == null ? Collections.emptyMap() : probeTags;
    }


    /**
     * Creates the response object that reads the answer for the given request type.
     *
     * @param requestType  the type of request
     * @param input        the stream the answer is read from
     * @return the response, or null if there is none
     * @throws IOException if reading fails or the agent disconnected
     */
    public ProfilingData createResponse(EvalRequestType requestType, DataReader input) throws IOException {
        ProfilingData result = null;
        switch (requestType) {
            case GET_STATE:
                // The handshake fields are consumed right here and result stays null, so
                // readResponse skips the body read and goes straight to the magic check.
                readHandshake(input);
                break;
            case HEAP_USAGE:
                result = heapUsage;
                break;
            case TOTAL_HEAP_USAGE:
                result = totalHeapUsage;
                break;
            case THREAD_DESCRIPTIONS:
                result = new ThreadInfoResponse();
                break;
            case HOTSPOT_TREE_UPDATE:
                result = new CpuHotspotsData(this);
                break;
            case ALLOCATION_HOTSPOT_UPDATE:
                result = new AllocationResponse();
                break;
            case INVOCATION_TREE_UPDATE:
                result = new InvocationResponse(this);
                break;
            case EXPAND_HOTSPOT_NODE:
            case HEAP_DUMP_DATA_EXPAND_ALLOCATION_NODE:
            case HEAP_DUMP_DATA_EXPAND_ALLOCATION_HOTSPOT:
            case EXPAND_ALLOCATION_NODE:
            case EXPAND_ALLOCATION_HOTSPOT_NODE:

                result = new TreeResponse(this);
                break;
            case EXPAND_INVOCATION_NODE:
                result = new SizedTreeResponse(this);
                break;
            case HEAP_DUMP_CREATE_DATASET:
                result = new HeapDumpSetData();
                break;
            case HEAP_DUMP:
                result = new TempHeapDumpMessage(this);
                break;
            case HEAP_DUMP_DATA_ALLOCATIONS:
                result = new ItemListResponse();
                break;
            case HEAP_DUMP_DATA_ALLOCATION_HOTSPOTS:
                result = new TimestampResponse();
                break;
            case TELEMETRY_DATA:
                result = new SessionStatusMessage(this);
                break;
            case ALLOCATION_UPDATE:
                result = new ObjectListResponse();
                break;
            case MONITOR_USAGE_HISTORY:
                // The shared monitor-history object is reused, with merging turned on for every
                // protocol except JVMPI.
                result = monitorUsage.setMerge(protocol != AgentInterface.JVMPI);
                break;
            case MONITOR_USAGE_CURRENT:
                result = new SimpleMonitorCollection();
                break;
            case MONITOR_USAGE_STATS:
                result = new FilteredEntryList();
                break;
            case GET_PARAMETER_DATA:
                result = new SnapshotFilesMessage();
                break;
            case METHOD_GRAPH:
                result = new AllocationStats();
                break;
            case PAYLOAD_HOTSPOT_UPDATE:
                result = new ContextDataResponse(this);
                break;
            case GET_CLASSES:
                result = new ReadyResponse();
                break;
            case SAVE_SNAPSHOT:
                // Hands the pending SnapshotStoreTask to the reply and clears the slot, so
                // requestSnapshot accepts a new request afterwards.
                result = snapshotCommand;
                snapshotCommand = null;
                break;
            case GET_VM_STATE:
                result = new VmStateResponse();
                break;
            case GET_PROBE_DESCRIPTIONS:
                result = new ProbeInfoResponse();
                break;
            case HPROF_DUMP:
                result = new HprofDumpResponse();
                break;
            case HEAP_DUMP_DATA_HEAPITEM_PRIM_DATA:
                result = new ObjectListMessage(callTreeReader.getIndex());
                break;
            case GET_TRACES:
                result = new ChunkedResponse();
                break;
            case GET_METHOD_STATISTICS:
                result = new ResultList();
                break;
            case THREAD_DUMP:
                result = new ThreadDumpsResponse();
                break;
            case GET_EXECUTION_SITES:
                result = new TreeMergeResponse();
                break;
            case GET_MONITOR_TAG:
                result = new DurationProfilingData();
                break;
            case GET_CONTROL_OBJECT_TAG:
                result = new DurationProfilingData();
                break;
            case HEAP_DUMP_DATA_TO_STRING:
                result = new MapMessage();
                break;
            case HEAP_DUMP_EVAL_BOOLEAN_EXPRESSION:
            case HEAP_DUMP_EVAL_TO_STRING:
            case HEAP_DUMP_EVAL_PRIMITIVE:
                result = new ClassFilterMessage();
                break;
            case HEAP_DUMP_STRING_SCRIPT:
                result = new NamedItemsMessage();
                break;
            case GET_PROBE_EVENT_DATA:
                result = new TrackedProbeResponse(this, telemetryStore);
                break;
            case GET_PROBE_TELEMETRIES_DATA:
                result = new ProbeTelemetryResponse(probeTelemetry);
                break;
            case PING:
                result = new NoopResponse();
                break;
            case DISCONNECT:
                // The timestamp and request id are consumed before throwing. DisconnectException
                // reaches run's IOException handler, which closes everything and reports
                // CONNECTION_LOST unless fatalError is set.
                long id = input.readLong();  // command timestamp
                int eventId = input.readInt();   // request id
                throw new DisconnectException();
            default:

                // Types without a case of their own go to the pluggable factory first. A
                // StubResponse is the last resort, and run reports such results as
                // COMMAND_PROCESSED rather than DATA_AVAILABLE.
                if (responseFactory != null)
                    result = responseFactory.createResponse(requestType, this);

                if (result == null) {

                    result = new StubResponse();
                }
        }
        return result;
    }

    public HeapSnapshot getDataStore() {
        return telemetryStore;
    }

    public void setResponseFactory(ResponseFactory responseFactory) {
        this.responseFactory = responseFactory;
    }

    protected void initialize() throws IOException {


        // The state is set before handshake runs, so the hook already sees INITIALIZED.
        state = ConnectionState.INITIALIZED;
        if (handshake()) {
            dispatchEvent(new AgentComEvent(this, AgentEventType.CONNECTION_ESTABLISHED, null));
        }
    }

    private void readHandshake(DataReader input) throws IOException {
        // Fields are read in the fixed wire order, and the order must not change. The timestamp
        // and event id are read only to advance the stream.
        long timestamp = input.readLong();
        int eventId = input.readInt();
        state = ConnectionState.fromId(input.readInt());
        boolean jvmpi = input.readBoolean();
        boolean jvmti11 = input.readBoolean();
        boolean jvmti11Restricted = input.readBoolean();
        // The first true flag decides the protocol, checked in the order JVMPI, JVMTI11, then
        // restricted, with JVMTI10 as the default. Example: the flags false, true, true give
        // JVMTI11.
        if (jvmpi) {
            protocol = AgentInterface.JVMPI;
        } else {
            if (jvmti11) {
                protocol = AgentInterface.JVMTI11;
            } else if (jvmti11Restricted) {
                protocol = AgentInterface.JVMTI11_RESTRICTED;
            } else {
                protocol = AgentInterface.JVMTI10;
            }
        }
        vmName = input.readUTF();
        vmVersion = input.readUTF();
        sessionFlags = input.readInt();
        startTime = input.readLong();
        timeOffset = input.readLong();
        heapSize = input.readLong();
        // If RecordingType.fromId throws AssertionError for the id it is given, the mode falls
        // back to DYNAMIC_INSTRUMENTATION instead of failing the handshake.
        try {
            instrumentationMode = RecordingType.fromId(input.readInt());
        } catch (AssertionError ex) {
            instrumentationMode = RecordingType.DYNAMIC_INSTRUMENTATION;
        }
        compact = input.readBoolean();
        vmTime = input.readLong();
        String markerFilename = input.readUTF();
        // An empty name means no marker. A marker file that exists and is readable turns on
        // omitSanitize and is then deleted.
        if (!markerFilename.equals("")) {
            File markerFile = new File(markerFilename);
            if (markerFile.exists() && markerFile.canRead()) {
                omitSanitize = true;
                markerFile.delete();
            }
        }


        // The subclass hook runs again with the handshake data now filled in;
        // CONNECTION_ESTABLISHED is raised only when it returns true.
        if (handshake()) {
            dispatchEvent(new AgentComEvent(this, AgentEventType.CONNECTION_ESTABLISHED, null));
        }

    }

    // skips input until the next magic number, which ends every response
    private static void checkMagic(StreamDataReader input) throws IOException {
        // The first read takes exactly as many bytes as the constant has; on a match no scan is
        // needed.
        byte[] magic = new byte[AgentConstants.COMM_MAGIC_NUMBER.length];
        input.readFully(magic);
        if (Arrays.equals(magic, AgentConstants.COMM_MAGIC_NUMBER)) {
            return;
        }
        System.err.println("Magic number not found. Skipping til next one.");
        for (int i = 0; i < magic.length; i++) {
            byte b = magic[i];
            System.err.print(Integer.toHexString(b) + ", ");
        }
        System.err.println();
        // Slides a window along the stream one byte at a time: shift left, then append the next
        // byte. Example with a four-byte constant: window [x,a,b,c] becomes [a,b,c,next], and this
        // repeats until the window equals the constant.
        while (!Arrays.equals(magic, AgentConstants.COMM_MAGIC_NUMBER)) {
            for (int i = 0; i < AgentConstants.COMM_MAGIC_NUMBER.length - 1; i++) {
                magic[i] = magic[i + 1];
            }
            magic[AgentConstants.COMM_MAGIC_NUMBER.length - 1] = input.readByte();
        }
    }

    @Override
    public java.util.Map getThreadMap() {
        return threadMap;
    }

    private ProfilingData readResponse(StreamDataReader frontendInput) throws IOException {
        // The count starts at zero for each reply so that debug output shows the size of this
        // reply.
        inputBuffer.resetCount();


        long commandTimestamp2 = frontendInput.readLong();
        if (commandTimestamp2 > 0) {
            commandTimestamp = commandTimestamp2;
        }
        int commandType = frontendInput.readInt();
        // Command type 0 marks a reply without a body; null is returned before the magic check.
        if (commandType == 0) {
            return null;
        }


        EvalRequestType requestType = EvalRequestType.fromId(commandType);
        ProfilingData result = createResponse(requestType, frontendInput);

        if (result != null) {
            result.setCommandType(requestType);

            // The response reads its own body using the negotiated library version; any trailing
            // sections are read next.
            result.read(frontendInput, getLibraryVersion());
            // Thread descriptions received as a direct reply also update threadMap, keyed by
            // thread id.
            if (result instanceof ThreadInfoResponse) {
                final java.util.Collection ti = ((ThreadInfoResponse) result).getThreads();
                for (Iterator it = ti.iterator(); it.hasNext();) {
                    ThreadInfo2 threadInfo = (ThreadInfo2) it.next();
                    threadMap.put(new Long(threadInfo.getThreadId()), threadInfo);
                }
            }
            if (DEBUG) {
                System.err.println("read " + result.getClass().getName() + " (" + inputBuffer.getCount() + " bytes )");
            }
            readExtra(frontendInput, result);
            // A streamed reply is followed by its own thread-update section. That section is read,
            // merged into threadMap and dispatched at once as DATA_AVAILABLE, before the main
            // result reaches its listener.
            if (result.isStreamed()) {
                inputBuffer.resetCount();
                ThreadInfoResponse threadDescriptionsResponse = new ThreadUpdateResponse();
                threadDescriptionsResponse.read(frontendInput, getLibraryVersion());
                for (Iterator it = threadDescriptionsResponse.getThreads().iterator(); it.hasNext();) {
                    ThreadInfo2 threadInfo = (ThreadInfo2) it.next();
                    threadMap.put(new Long(threadInfo.getThreadId()), threadInfo);
                }
                if (DEBUG) {
                    System.err.println("read " + threadDescriptionsResponse.getClass().getName() + " (" + inputBuffer.getCount() + " bytes )");
                }
                readExtra(frontendInput, threadDescriptionsResponse);

                if (DEBUG) {
                    System.err.println("raising event " + threadDescriptionsResponse.getCommandType());
                }
                dispatchEvent(new AgentComEvent(this, AgentEventType.DATA_AVAILABLE, threadDescriptionsResponse));
            }
        }

        // Every reply with a body ends with the magic number, and any bytes a response left unread
        // are skipped here.
        checkMagic(frontendInput);

        return result;

    }

    private void readExtra(StreamDataReader frontendInput, ProfilingData result) throws IOException {
        // The order matters: the blocking thread-description section comes before the cacheable
        // call-tree section, matching the order in the stream.
        if (result.isBlocking()) {
            inputBuffer.resetCount();
            threadDescriptions.read(frontendInput, getLibraryVersion());
            if (DEBUG) {
                System.err.println("read " + threadDescriptions.getClass().getName() + " (" + inputBuffer.getCount() + " bytes )");
            }
            remapSections(threadDescriptions);
        }
        if (result.isCacheable()) {
            inputBuffer.resetCount();
            // Arrays are included in the call-tree read only for JVMPI agents.
            callTreeReader.setIncludeArrays(isJvmpi());
            callTreeReader.read(frontendInput, getLibraryVersion());
            // Changes just read into the call tree are carried over into the thread descriptions.
            threadDescriptions.applyChanges(callTreeReader);
            if (DEBUG) {
                System.err.println("read " + callTreeReader.getClass().getName() + " (" + inputBuffer.getCount() + " bytes )");
            }
        }
    }

    /**
     * Empty by default; subclasses can adjust thread descriptions after each blocking read.
     */
    protected void remapSections(ObjectTable threadDescriptions) {}

    protected boolean isJvmpi() {
        return protocol == AgentInterface.JVMPI;
    }

    /**
     * The VM state and heap size are taken from VmStateResponse replies, and every result is also
     * recorded by the backend if one is set. Subclasses may override this and return a different
     * object.
     */
    protected ProfilingData processResponse(ProfilingData result, CommandRequest request) throws IOException {


        if (result instanceof VmStateResponse) {
            VmStateResponse vmStateUpdate = (VmStateResponse) result;
            vmState = vmStateUpdate.getVmState();
            heapSize = vmStateUpdate.getHeapSize();
        }

        if (eventProcessor != null) {
            eventProcessor.writeMessage(result);
        }

        return result;
    }

    private void captureProbeInfo(ProfilingData result) {
        if (result instanceof ProbeInfoResponse) {
            ProbeInfoResponse pi = (ProbeInfoResponse) result;
            // Disabled replies leave probeDescriptions unchanged, so while it is still null the
            // run loop asks again.
            if (pi.isEnabled()) {
                probeDescriptions = pi.getPayloadNames();
                probeTags = pi.getProbes();
            }
        }

    }

    @Override
    public void run() {
        try {
            interruptRequested = false;
            // An error stored before the thread started is reported at once, without opening a
            // connection.
            if (fatalError != null) {
                dispatchEvent(new AgentComEvent(this,
                                                com.zendeno.core.comm.event.AgentEventType.UNRECOVERABLE_ERROR, new ErrorResponse(fatalError, dumpFile)));
                return;
            }

            if (openConnection()) {
                boolean success;
                try {
                    success = negotiate();
                } catch (NullPointerException t) {
                    closeConnection();
                    if (fatalError == null) {
                        dispatchEvent(new AgentComEvent(this,
                                                        AgentEventType.CONNECTION_LOST, null));
                    } else {
                        dispatchEvent(new AgentComEvent(this,
                                                        AgentEventType.UNRECOVERABLE_ERROR,
                                                        new ErrorResponse(fatalError, dumpFile)));
                    }
                    return;

                } catch (IOException e) {
                    // Any IOException while negotiating is reported as
                    // INVALID_LIBRARY_VERSION_ANSWER.
                    closeConnection();
                    dispatchEvent(new AgentComEvent(this,
                                                    AgentEventType.INVALID_LIBRARY_VERSION_ANSWER, null));
                    return;
                }
                if (success) {
                    attached = true;
                    // GET_STATE is the first queued command; its reply fills the handshake fields
                    // through readHandshake.
                    send(EvalRequestType.GET_STATE, new BooleanRequest(getStateFlags()));

                    while (true) {
                        if (probeDescriptions == null) {
                            // sendOnce keeps this from piling up, because the request stays queued
                            // until it has been answered.
                            sendOnce(EvalRequestType.GET_PROBE_DESCRIPTIONS);
                        }
                        CommandRequest request;
                        synchronized (commandList) {
                            // Waits only when the queue is empty. The head is peeked, not removed,
                            // so sendOnce still sees it as pending and waitForPendingEvents keeps
                            // blocking until its result has been dispatched.
                            if (commandList.size() == 0) {
                                try {
                                    commandList.wait();
                                } catch (InterruptedException e) {
                                    // that's ok
                                }
                            }
                            request = (CommandRequest) commandList.peek();
                        }

                        // Cleared before each command so that an interrupt aimed at an earlier
                        // command cannot abort this one.
                        interruptRequested = false;
                        ProfilingData result = executeCommand(request);

                        // A stored error is turned into an IOException so that the outer handler
                        // closes the connection and reports UNRECOVERABLE_ERROR.
                        if (fatalError != null) {
                            throw new IOException();
                        }

                        if (result != null) {

                            result = processResponse(result, request);

                            if (fatalError != null) {
                                throw new IOException();
                            }

                            if (result instanceof StubResponse) {
                                if (DEBUG) {
                                    System.err.println("raising processed event " + result.getCommandType());
                                }
                                // A per-command listener passed to send receives the event instead
                                // of the default listener.
                                dispatchEvent(new AgentComEvent(this, AgentEventType.COMMAND_PROCESSED, result), request.listener);
                            } else {
                                if (DEBUG) {
                                    System.err.println("raising event " + result.getCommandType());
                                }
                                dispatchEvent(new AgentComEvent(this, AgentEventType.DATA_AVAILABLE, result), request.listener);
                            }
                            captureProbeInfo(result);
                        }
                        // Reached only when the command succeeded, so the stored error is cleared.
                        fatalError = null;
                        synchronized (commandList) {
                            // Removing the head and notifying wakes waitForPendingEvents and any
                            // thread waiting for queue changes.
                            commandList.removeFirst();
                            commandList.notifyAll();
                        }
                        // After a disconnect, kill or interrupt command has completed, the loop
                        // ends through the IOException handler.
                        if (request.commandType == EvalRequestType.DISCONNECT || request.commandType == EvalRequestType.KILL || request.commandType == EvalRequestType.INTERRUPT) {
                            throw new DisconnectException();
                        }


                    }
                }
            }
        } catch (IOException e) {
            // UTF format errors are always printed; other I/O failures are printed only when
            // printAllCommExceptions is set, and disconnects are not printed even then.
            if (e instanceof UTFDataFormatException || (printAllCommExceptions && !(e instanceof DisconnectException))) {
                e.printStackTrace();
            }

            try {
                closeBackend();
            } catch (Throwable t) {
                // ignore that
            }
            closeConnection();

            if (fatalError == null) {
                dispatchEvent(new AgentComEvent(this,
                                                AgentEventType.CONNECTION_LOST, null));
            } else {

                dispatchEvent(new AgentComEvent(this,
                                                AgentEventType.UNRECOVERABLE_ERROR,
                                                new ErrorResponse(fatalError, dumpFile)));
            }
        } catch (Throwable t) {
            // Errors and NullPointerExceptions are always printed; other throwables only with
            // printAllCommExceptions.
            if (printAllCommExceptions || t instanceof Error || t instanceof NullPointerException) {
                t.printStackTrace();

            }
            try {
                closeBackend();
            } catch (Throwable t2) {
                // ignore that
            }
            if (fatalError == null) {
                dispatchEvent(new AgentComEvent(this, com.zendeno.core.comm.event.AgentEventType.CONNECTION_LOST, null));
            } else {
                dispatchEvent(new AgentComEvent(this, AgentEventType.UNRECOVERABLE_ERROR, new ErrorResponse(fatalError, dumpFile)));

            }


            // OutOfMemoryError is rethrown after listeners have been notified, so it still ends
            // the thread abnormally.
            if (t instanceof OutOfMemoryError) {
                t.printStackTrace();

                throw (OutOfMemoryError) t;
            }
        }

    }


    protected boolean checkLibraryVersion() throws IOException {
        // The request frame is the command id followed by a zero length. The reply must start with
        // the fixed constant, and then comes the version string.
        frontendOutput.writeInt(EvalRequestType.GET_LIBRARY_VERSION.getId());
        frontendOutput.writeInt(0);
        frontendOutput.flush();
        long magic2 = frontendInput.readInt();
        if (magic2 != -889270259) {
            // wrong number
            System.err.println("protocol version: wrong magic number: "
                    + Integer.toHexString((int) magic2));
            dispatchEvent(new AgentComEvent(this,
                                            AgentEventType.INVALID_LIBRARY_VERSION_ANSWER, null));

            return false;
        }
        String version = frontendInput.readUTF();
        boolean valid = false;
        try {
            libraryVersion = Integer.parseInt(version);
            // Only a numeric version of at least 38 is accepted. Example: "40" sets libraryVersion
            // to 40 and passes; "37" or a non-numeric string fails and leads to
            // WRONG_LIBRARY_VERSION.
            valid = libraryVersion >= 38;
            if (!valid) {
                System.err.println("incompatible protocol version: library: "
                        + libraryVersion + " frontend: " + 38 + ", minimum: " + 38);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        if (valid) {
            // Echoing the constant confirms acceptance to the agent; nothing is echoed on failure.
            frontendOutput.writeInt(-889270259);
            frontendOutput.flush();
            return true;
        } else {
            dispatchEvent(new AgentComEvent(this, AgentEventType.WRONG_LIBRARY_VERSION, null));
        }
        return false;
    }


    protected void readIdSize() throws IOException {
        // The reply carries a timestamp and an event id, then a long and an int that are skipped,
        // then the id size.
        frontendOutput.writeInt(EvalRequestType.ID_SIZE.getId());
        frontendOutput.writeInt(0);
        frontendOutput.flush();
        commandTimestamp = frontendInput.readLong();
        int eventId = frontendInput.readInt();
        frontendInput.readLong();
        frontendInput.readInt();
        idSize = frontendInput.readInt();
        frontendInput.setIdSize(idSize);
        frontendOutput.setIdSize(idSize);

        // The writer's position is aligned with the reader's current position.
        long position = frontendInput.getPosition();
        frontendInput.setPosition(position);
        frontendOutput.setPosition(position);
    }


    private boolean negotiate() throws IOException {

        // Order: version check, then id size, then the subclass extension. A failure closes the
        // connection, and run then exits without a further event.
        if (!checkLibraryVersion()) {
            closeConnection();
            return false;
        }

        readIdSize();

        if (!extendHandshake(frontendOutput, frontendInput)) {
            closeConnection();
            return false;
        }
        return true;

    }

    /**
     * Hook for extra negotiation on the raw streams after the id size is known; the default
     * accepts.
     */
    protected boolean extendHandshake(StreamDataWriter output, StreamDataReader input) throws IOException {

        return true;
    }


    @Override
    public void detachBackend() {
        // Only drops the default listener; per-command listeners still receive events.
        listener = null;
    }


    @Override
    public int send(EvalRequestType commandType) {
        return send(commandType, (Message) null);
    }


    @Override
    public int sendOnce(EvalRequestType commandType) {
        return sendOnce(commandType, null, null);
    }

    @Override
    public int sendOnce(EvalRequestType commandType, Message request) {
        return sendOnce(commandType, request, (AgentComListener) null);

    }

    @Override
    public int sendOnce(EvalRequestType commandType, Message request, AgentComListener listener) {
        // The scan and the enqueue happen under one lock. The method returns -1 without queuing
        // when any queued request has the same type, including the one now executing at the head.
        synchronized (commandList) {
            for (Iterator pendingIt = commandList.iterator(); pendingIt.hasNext();) {
                CommandRequest request1 = (CommandRequest) pendingIt.next();
                if (request1.commandType == commandType) {
                    return -1;
                }
            }
            return send(commandType, request, listener);
        }
    }


    @Override
    public int send(EvalRequestType commandType, Message request) {
        return send(commandType, request, null);
    }

    @Override
    public int send(EvalRequestType commandType, Message request, AgentComListener listener2) {
        // Any BooleanField payload is overwritten with the current omitSanitize value, whatever
        // the caller put in it.
        if (request instanceof BooleanField) {
            ((BooleanField) request).setValue(omitSanitize);
        }
        synchronized (commandList) {
            final CommandRequest commandRequest = new CommandRequest(commandType, request, listener2, ++commandCounter);
            commandList.add(commandRequest);
            if (DEBUG) {
                System.err.println("added command " + commandType + " to commandList, id " + commandRequest.requestId);
            }
            // Wakes the run loop if it is waiting on an empty queue; the returned id lets callers
            // match later events.
            commandList.notifyAll();
            return commandRequest.requestId;
        }
    }

    /**
     * Runs the command on the caller's thread, bypassing the queue while the commandList lock is
     * held. The result is neither passed to processResponse nor dispatched to listeners.
     */
    public ProfilingData sendSync(EvalRequestType commandType, Message request) throws IOException {

        synchronized (commandList) {
            return executeCommand(new CommandRequest(commandType, request, null, ++commandCounter));
        }
    }

    /**
     * Synchronized on this, so the run thread and sendSync never use the streams at the same time.
     * null is returned when not attached, or when a SnapshotAbortException cancels the command.
     */
    protected synchronized ProfilingData executeCommand(CommandRequest request) throws IOException {
        ProfilingData result = null;
        if (DEBUG) {
            System.err.println("executing command " + request.commandType + ", event id " + request.requestId + ", attached " + attached);
        }
        try {
            if (attached) {
                if (isJavaCommand(request)) {

                    result = dispatch(request);
                    if (DEBUG) {
                        System.err.println("handled java command " + request.commandType + ", event id " + request.requestId);
                    }
                } else {
                    result = sendRaw(request);

                }
            }
        } catch (SnapshotAbortException e) {
            // the command was interrupted
        }
        return result;


    }

    private ProfilingData sendRaw(CommandRequest request) throws IOException {


        while (true) {


            outputBuffer.resetCount();

            // Frame header: command id and request id, then the payload length three times.
            frontendOutput.writeInt(request.commandType.getId());
            frontendOutput.writeInt(request.requestId);

            byte[] payload = encodePayload(request);

            // the length is sent three times so the agent can check it
            frontendOutput.writeInt(payload.length);
            frontendOutput.writeInt(payload.length);
            frontendOutput.writeInt(payload.length);

            frontendOutput.flush();
            // The agent answers true when it rejects the lengths; filler is then written and the
            // whole frame is sent again.
            if (frontendInput.readBoolean()) {
                if (DEBUG) {
                    System.err.println("wrong length for command " + request.commandType
                            + " (" + outputBuffer.getCount() + " bytes), event id " + request.requestId);
                }
                writeFiller();

                continue;

            }

            CRC32 crc = new CRC32();
            crc.reset();
            crc.update(payload);

            // The cast keeps the low 32 bits of the unsigned CRC. Example: a 12-byte payload sends
            // a 20-byte header, and after the length check a 4-byte CRC and the 12 payload bytes.
            final int crcValue = (int) crc.getValue();
            frontendOutput.writeInt(crcValue);
            frontendOutput.write(payload);
            frontendOutput.flush();
            // A true answer means the agent rejected the CRC; filler follows and the loop repeats
            // from the header.
            if (frontendInput.readBoolean()) {
                if (DEBUG) {
                    System.err.println("wrong crc for command " + request.commandType + " ("
                            + outputBuffer.getCount() + " bytes), event id " + request.requestId);
                }
            } else {
                break;
            }
            writeFiller();
        }
        if (DEBUG) {
            System.err.println("wrote command " + request.commandType + " ("
                    + outputBuffer.getCount() + " bytes), event id " + request.requestId);
        }

        // The reply is read only after the agent has accepted both the lengths and the CRC.
        return readResponse(frontendInput);
    }

    private void writeFiller() throws IOException {
        // 1000 zero bytes followed by a single 1 byte are written after a rejected frame. They are
        // not flushed here but go out with the next frame's flush.
        for (int i = 0; i < 1000; i++) {
            frontendOutput.write(0);
        }
        frontendOutput.write(1);
    }

    private byte[] encodePayload(CommandRequest request) throws IOException {
        byte[] payload;
        // The payload is serialised into memory with the same id size and library version as the
        // main stream. A request without a payload sends a length of 0.
        if (request.stream != null) {
            {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                StreamDataWriter writer2 = new StreamDataWriter(out);
                writer2.setIdSize(idSize);
                request.stream.write(writer2, getLibraryVersion());
                writer2.flush();
                payload = out.toByteArray();
            }

        } else {
            payload = new byte[0];
        }
        return payload;
    }

    protected void setCurrentEventId(int requestId) {
        currentEventId = requestId;
    }

    protected ProfilingData dispatch(CommandRequest request) throws IOException {
        // Set first so that progress events raised during local processing carry this request id.
        currentEventId = request.requestId;

        if (eventProcessor == null) {
            return null;
        }
        try {
            // The response is stamped with the command type, the request id and the current
            // wall-clock time.
            final ResponseResult result = eventProcessor.openStream(request.commandType, request.stream);
            if (result.getResponse() != null) {
                result.getResponse().setCommandType(request.commandType);
                result.getResponse().setEventId(request.requestId);
                result.getResponse().setTimeStamp(System.currentTimeMillis());

            }
            // On error, any partial response is dispatched first as DATA_AVAILABLE and the error
            // is then rethrown.
            if (result.getError() != null) {
                if (result.getResponse() != null) {
                    dispatchEvent(new AgentComEvent(this, AgentEventType.DATA_AVAILABLE, result.getResponse()));
                }
                result.rethrowIfError();
            }

            return result.getResponse();
        } catch (SnapshotAbortException e) {
            throw e;
        } catch (RuntimeException e) {
            reportError(e);
            throw e;
        } catch (IOException e) {
            reportError(e);
            throw e;
        } catch (Error e) {
            reportError(e);
            throw e;
        }
    }

    public void checkInterrupt() {
        // One-shot: the flag is cleared when the abort is thrown, so one request aborts one
        // operation.
        if (interruptRequested) {
           interruptRequested = false;
           throw new SnapshotAbortException();
        }
    }


    public void notifyProgress(ProgressState type, int progress, String info) {
        notifyProgressDetail(type, progress, currentEventId, info);

    }

    public void notifyProgressDetail(ProgressState type, int progress, int requestId, String info) {
        // Checking for an interrupt first lets long local work abort at its next progress report.
        // Only changes are sent: (X,50), (X,50), (X,60) give two events. They go to the default
        // listener directly.
        checkInterrupt();
        if (type != lastStatus || progress != lastStatusId) {
            lastStatus = type;
            lastStatusId = progress;
            listener.onAgentEvent(new AgentComEvent(this, type, progress, requestId, info));
        }

    }


    protected boolean isJavaCommand(CommandRequest request) {
        // Local handling needs a backend that declares support for this command type and payload.
        return eventProcessor != null && eventProcessor.supports(request.commandType, request.stream);
    }


    protected void pause(int time) {
        try {
            // An interrupt ends the sleep early without an error.
            Thread.sleep(time);
        } catch (InterruptedException e) {
            // this is ok
        }
    }

    protected void dispatchEvent(AgentComEvent event, AgentComListener perCommandListener) {
        if (event.getType() == AgentEventType.CONNECTION_ESTABLISHED) {
            connectionEstablished = true;
        }
        // For fatal events, each queued request that has its own listener also gets the event. The
        // call goes to perCommandListener first, and any exception from it sends the event to the
        // request's own listener instead.
        if (event.getType().isFatal()) {
            synchronized (commandList) {
                for (Iterator it = commandList.iterator(); it.hasNext();) {
                    CommandRequest request = (CommandRequest) it.next();
                    if (request.listener != null) {
                        try {
                            perCommandListener.onAgentEvent(event);
                        } catch (Exception e) {
                            request.listener.onAgentEvent(event);
                        }
                    }
                }
            }
        }
        // Without a per-command listener the default one is used; exceptions from a listener are
        // printed and do not stop the communication thread.
        if (perCommandListener == null) {
            perCommandListener = listener;
        }
        if (perCommandListener != null) {
            try {
                perCommandListener.onAgentEvent(event);
            } catch (Exception e) {
                e.printStackTrace();

            }
        }
    }

    protected void dispatchEvent(AgentComEvent event) {
        dispatchEvent(event, null);
    }

    @Override
    public ConnectionState getConnectionState() {
        return state;
    }

    @Override
    public AgentInterface getProtocol() {
        return protocol;
    }

    @Override
    public boolean isCompact() {
        return compact;
    }

    @Override
    public boolean isHotspotAtLeast16() {
        // Plain string comparison of the version. Example: "1.8.0" compared with "1.6" gives a
        // positive result, so a HotSpot or OpenJDK VM with that version counts.
        return (vmName.startsWith("Java HotSpot") || vmName.startsWith("OpenJDK")) && vmVersion.compareTo("1.6") >= 0;
    }

    @Override
    public int getLibraryId() {
        // Returns the id size negotiated in readIdSize.
        return idSize;
    }

    /**
     * Blocks the calling thread until all queued commands have been processed.
     */

    @Override
    public void waitForPendingEvents() {
        if (DEBUG) {
            System.err.println("wait for pending events");
        }
        synchronized (commandList) {
            // Returns once run has removed the last queued request after dispatching it;
            // interrupts are printed and the wait goes on.
            while (!commandList.isEmpty()) {
                try {
                    commandList.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        if (DEBUG) {
            System.err.println("no more pending events");
        }
    }

    @Override
    public java.util.List getPendingPayloads() {
        return pendingPayloads;
    }

    @Override
    public void setPendingPayloads(java.util.List pendingPayloads) {
        this.pendingPayloads = pendingPayloads;
    }

    @Override
    public RecordingType getInstrumentationMode() {
        return instrumentationMode;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public boolean hasBackend() {
        return eventProcessor != null;
    }

    @Override
    public boolean hasBackendWarnings() {
        return eventProcessor != null && eventProcessor.hasWarnings();
    }


    @Override
    public boolean hasBackendTelemetry() {
        return eventProcessor != null && eventProcessor.isEager();
    }


    @Override
    public MonitorInfo getMonitorUsage() {
        return monitorUsage;
    }

    @Override
    public boolean isConnectionEstablished() {
        return connectionEstablished;
    }

    public void setBackend(HeapAnalysis heapAnalysis) {
        this.eventProcessor = heapAnalysis;
    }

    protected HeapDumpConnection getBackend() {
        return eventProcessor;
    }

    @Override
    public int getProbeSlotLimit() {
        // Without a backend there is no limit; otherwise the backend's stored version is the
        // limit.
        return eventProcessor == null ? Integer.MAX_VALUE : eventProcessor.getStoredVersion();
    }

    @Override
    public boolean isOmitSanitize() {
        return omitSanitize;

    }

    protected CommConfig getCommandSource() {
        return eventSource;
    }


    @Override
    public ProbeDescriptor getNode(int id) {
        // Id 0 never maps to a descriptor. The same id returns the same instance while that
        // instance is strongly reachable elsewhere; after collection a fresh unnamed descriptor
        // replaces it.
        if (id == 0) {
            return null;
        }
        synchronized(probeLock) {
            if (probeCleaner == null) {
                probeCleaner = new DescriptorPurger(this);
                probeCleaner.start();
            }

            final WeakReference ref = (WeakReference)probeCache.get(id);
            ProbeDescriptor info;
            if (ref == null) {

                info = new ProbeDescriptor(id, null);
                WeakReference wref = new WeakReference(info);
                probeCache.put(id, wref);
            } else {
                info = (ProbeDescriptor)ref.get();
                if (info == null) {
                    info = new ProbeDescriptor(id, null);
                    WeakReference wref = new WeakReference(info);
                    probeCache.put(id, wref);
                }
            }
            return info;
        }
    }

    @Override
    public void setNodeName(int id, String name) {
        // Names the cached descriptor for the id, creating it first if it is not cached.
        getNode(id).setName(name);
    }

    @Override
    public ProbeDescriptor getNodeByName(java.lang.String name) {
        // A null name returns null. New descriptors take ids from probeNameCounter. Example: "a"
        // gets 1 and "b" gets 2; if "a"'s descriptor is later collected, asking for "a" again
        // gives id 3.
        if (name == null) {
            return null;
        }
        synchronized(probeLock) {
            if (probeCleaner == null) {
                probeCleaner = new DescriptorPurger(this);
                probeCleaner.start();
            }
            WeakReference ref = (WeakReference)probesByName.get(name);
            ProbeDescriptor info;
            if (ref == null) {
                info = new ProbeDescriptor(++probeNameCounter, name);
                WeakReference wref = new WeakReference(info);
                probesByName.put(name, wref);
            } else {
                info = (ProbeDescriptor)ref.get();

                if (info == null) {
                    info = new ProbeDescriptor(++probeNameCounter, name);
                    WeakReference wref = new WeakReference(info);
                    probesByName.put(name, wref);
                }
            }
            return info;
        }
    }

    @Override
    public int getLibraryVersion() {
        return libraryVersion;
    }

}
