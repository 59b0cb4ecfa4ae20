/*
 * Runs a dedicated thread that talks to a remote profiling library over a pair of streams. A
 * handshake first checks the protocol version and sets the pointer width and base address. A loop
 * then takes queued commands one at a time: each is answered by a local heap-analysis handler or
 * written to the library with length and CRC32 checks, and a framed event is read back.
 * createResponse builds the response object for each reply type, reusing some shared instances,
 * and every result reaches the connection listener as an event. Callers queue work under the
 * command-queue lock. Subclasses supply the transport hooks and must call setStreams before the
 * thread starts.
 */
package com.zendeno.core.comm.internal;

import com.zendeno.core.heap.AnalysisHandler;
import com.zendeno.core.heap.HeapAnalysis;
import com.zendeno.core.comm.AgentChannel;
import com.zendeno.core.comm.AgentState;
import com.zendeno.core.comm.Channel;
import com.zendeno.core.comm.ProtocolInput;
import com.zendeno.core.comm.RequestType;
import com.zendeno.core.comm.VmState;
import com.zendeno.core.comm.events.ConnectionEvent;
import com.zendeno.core.comm.events.ConnectionEvent.EventType;
import com.zendeno.core.comm.events.ConnectionListener;
import com.zendeno.core.comm.events.ProgressType;
import com.zendeno.core.comm.messages.BooleanRequest;
import com.zendeno.core.comm.messages.ProfilingType;
import com.zendeno.core.comm.messages.SnapshotFlagRequest;
import com.zendeno.core.comm.responses.AllocationHotspotsResponse;
import com.zendeno.core.comm.responses.AllocationTreeResponse;
import com.zendeno.core.comm.responses.AnnotationHotspotsResponse;
import com.zendeno.core.comm.responses.ClassesResponse;
import com.zendeno.core.comm.responses.CommandResult;
import com.zendeno.core.comm.responses.CpuHotspotsResponse;
import com.zendeno.core.comm.responses.CreateDatasetResponse;
import com.zendeno.core.comm.responses.CurrentMonitorsResponse;
import com.zendeno.core.comm.responses.ErrorDetails;
import com.zendeno.core.comm.responses.ExpandInvocationNodeResponse;
import com.zendeno.core.comm.responses.ExpandNodeResponse;
import com.zendeno.core.comm.responses.HeapAllocationHotspotsResponse;
import com.zendeno.core.comm.responses.HeapAllocationsResponse;
import com.zendeno.core.comm.responses.HeapDumpResponse;
import com.zendeno.core.comm.responses.HeapUsageResponse;
import com.zendeno.core.comm.responses.HeapUsageTotalResponse;
import com.zendeno.core.comm.responses.HprofDumpResponse;
import com.zendeno.core.comm.responses.IgnoredEvent;
import com.zendeno.core.comm.responses.InvocationTreeResponse;
import com.zendeno.core.comm.responses.MethodGraphResponse;
import com.zendeno.core.comm.responses.MethodStatisticsResponse;
import com.zendeno.core.comm.responses.MonitorHistory;
import com.zendeno.core.comm.responses.MonitorIdResponse;
import com.zendeno.core.comm.responses.MonitorStatsResponse;
import com.zendeno.core.comm.responses.ParameterDataResponse;
import com.zendeno.core.comm.responses.PrimaryData;
import com.zendeno.core.comm.responses.PrimitiveDataResponse;
import com.zendeno.core.comm.responses.Response;
import com.zendeno.core.comm.responses.SecondaryData;
import com.zendeno.core.comm.responses.SnapshotResponse;
import com.zendeno.core.comm.responses.TelemetryResponse;
import com.zendeno.core.comm.responses.ThreadDescriptionsResponse;
import com.zendeno.core.comm.responses.ThreadDumpResponse;
import com.zendeno.core.comm.responses.TracesResponse;
import com.zendeno.core.comm.responses.VmStateResponse;
import com.zendeno.core.comm.Request;
import com.zendeno.core.snapshot.SnapshotCallback;
import com.zendeno.core.util.io.CountingInputStream;
import com.zendeno.core.util.io.CountingOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * Abstract base for one connection. The thread body is run, and the four abstract hooks at the end
 * of the class decide how the transport is opened, closed and initialized.
 */
public abstract class AgentCommunication extends Thread implements AgentChannel
{
    /**
     * Eight-byte marker that ends every event read from the library; skipToMagic consumes it after
     * each event body so the next read starts at a frame boundary.
     */
    private static final byte[] MAGIC_NUMBER = { -68, -64, -119, 48, 119, 113, 23, -6 };

    /**
     * Set by recordError. After each dispatch, run turns a non-null value into an IOException, and
     * its handler then reports UNRECOVERABLE_ERROR instead of CONNECTION_LOST. Cleared after every
     * command that completes without error.
     */
    protected Throwable error;

    /**
     * Changed only in processResponse, when a VmStateResponse passes through.
     */
    protected VmState vmState = VmState.UNKNOWN;

    /**
     * Becomes INITIALIZED in onConnected and is replaced by the id read in readState.
     */
    private AgentState state = AgentState.UNINITIALIZED;

    private ConnectionListener listener;

    private PointerInputStream pointerInput;

    private PointerOutputStream writer;

    /**
     * Shared across events: readExtraData refills these instances in place, so listeners holding
     * them see later updates.
     */
    private final PrimaryData primaryData = new PrimaryData();

    private final SecondaryData secondaryData = new SecondaryData();

    private final MonitorHistory monitorHistory = new MonitorHistory();

    /**
     * createResponse returns this same object for every HEAP_USAGE reply instead of a fresh one;
     * the same holds for the total heap usage below.
     */
    private final HeapUsageResponse heapUsage = new HeapUsageResponse();

    private final HeapUsageTotalResponse totalHeapUsage = new HeapUsageTotalResponse();

    /**
     * FIFO of pending commands and also the monitor for every access to it. The command being
     * executed stays at the head until run removes it, so sendCommandIfAbsent and
     * waitForPendingEvents both treat it as still pending.
     */
    private final LinkedList<CommandEnvelope> commandQueue = new LinkedList<CommandEnvelope>();

    private List<TelemetryResponse.TelemetryType> eventTypes;

    /**
     * Set true only after a successful handshake; until then dispatchCommand returns null without
     * sending anything.
     */
    private boolean attached;

    private boolean needsRestart;

    /**
     * Consumed by checkInterrupt. run clears it before each command, so a request made while one
     * command runs cannot abort a later one.
     */
    private boolean interruptRequested = false;

    private boolean profilingActive;

    private boolean samplingActive;

    private boolean connectionEstablished;

    private String vmName;

    private String vmVersion;

    private long startTime;

    private long uptime;

    private long lastEventTime;

    private long totalTime;

    /**
     * At most one snapshot request is outstanding; createResponse hands this object over when the
     * SAVE_SNAPSHOT reply arrives and clears the field.
     */
    private SnapshotResponse pendingSnapshot;

    /**
     * Pointer width reported by the library in negotiateIdSize; serializeCommand also uses it for
     * payload buffers.
     */
    protected int idSize;

    /**
     * Incremented under the queue lock, so ids are unique and the first command gets 1.
     */
    private int commandCounter;

    private ProfilingType vmType;

    /**
     * Becomes true when readState finds the dump file the library reported. Its value is sent with
     * SAVE_SNAPSHOT and stamped into SnapshotFlagRequest payloads.
     */
    private boolean snapshotSaved = false;

    private Channel channel;

    /**
     * Together with lastEventId, holds the last progress event forwarded, so reportEventState can
     * drop repeats.
     */
    private ProgressType lastEvent;

    private int lastEventId;

    /**
     * Stays null until an IgnoredEvent carrying descriptions arrives; while it is null, each pass
     * of the run loop queues one request for it.
     */
    private Map<Integer, String> interceptionDescriptions;

    private CountingInputStream countingInput;

    private CountingOutputStream countingOutput;

    /**
     * When non-null, commands it reports it can handle run on this side instead of being sent to
     * the library.
     */
    protected HeapAnalysis handler;

    private File dumpFile;

    /**
     * Id of the command executing locally; reportEvent attaches it to progress events.
     */
    private int currentEventId;

    /**
     * Read once at class load. Boolean.getBoolean yields true only when the system property equals
     * "true", ignoring case.
     */
    private static final boolean PRINT_ALL_EXCEPTIONS = Boolean.getBoolean("zendeno.printAllCommExceptions");

    protected AgentCommunication(ConnectionListener listener, Channel channel, boolean daemonThread)
    {
        super("zendeno_AgentCommunication");
        this.listener = listener;
        this.channel = channel;
        // Must run before the thread starts, because setDaemon throws on a live thread.
        setDaemon(daemonThread);
    }

    /**
     * Stacks buffered, then counting, then pointer streams. The counters give per-message byte
     * counts for tracing, and the buffering is why every message below ends with flush. Both
     * pointer streams must exist before run starts the handshake, which uses them directly.
     */
    protected void setStreams(OutputStream out, InputStream in)
    {
        countingOutput = new CountingOutputStream(new BufferedOutputStream(out));
        countingInput = new CountingInputStream(new BufferedInputStream(in));
        pointerInput = new PointerInputStream(countingInput);
        writer = new PointerOutputStream(countingOutput);
    }

    public boolean isAttached()
    {
        return attached;
    }

    /**
     * Starts the thread; Thread.start throws if called a second time.
     */
    public void begin()
    {
        start();
    }

    /**
     * Frees any local analysis first, then queues the end command. The run loop stops after
     * dispatching INTERRUPT or DISCONNECT, whichever is chosen. The returned id is ignored.
     */
    public void terminate(boolean force) throws IOException
    {
        releaseSnapshot();
        if (force)
            sendCommand(RequestType.INTERRUPT);
        else
            sendCommand(RequestType.DISCONNECT);
    }

    /**
     * Closes every resource of the analysis handler and drops it, so later commands are no longer
     * handled locally. The GC hint lets the memory it held be reclaimed.
     */
    protected void releaseSnapshot() throws IOException
    {
        if (handler != null) {
            handler.closeAll();
            handler = null;
            System.gc();
        }
    }

    public void markInterruptRequested()
    {
        interruptRequested = true;
    }

    protected boolean isInterruptPending()
    {
        return interruptRequested;
    }

    public VmState getVmState()
    {
        return vmState;
    }

    public long getStartTime()
    {
        return startTime;
    }

    public long getUptime()
    {
        return uptime;
    }

    public long getLastEventTime()
    {
        return lastEventTime;
    }

    public long getTotalTime()
    {
        return totalTime;
    }

    /**
     * Returns false while an earlier request still waits for its reply. The SnapshotResponse is
     * built here and becomes the response object when the SAVE_SNAPSHOT reply is parsed. It is
     * given the handler's heap dump file, or null when no handler is set.
     */
    public boolean requestSnapshot(File dumpFile, SnapshotCallback snapshotCreatedHandler)
    {
        if (pendingSnapshot != null)
            return false;
        pendingSnapshot = new SnapshotResponse(this, dumpFile, snapshotCreatedHandler, handler == null ? null : handler
            .getHeapDumpFile());
        enqueueCommand(RequestType.SAVE_SNAPSHOT, new BooleanRequest(snapshotSaved));
        return true;
    }

    /**
     * Unwraps only one level of cause before storing. The run loop picks the stored value up after
     * the current dispatch and ends the connection as unrecoverable.
     */
    public void recordError(Throwable error)
    {
        if (error.getCause() != null)
            error = error.getCause();
        error.printStackTrace();
        this.error = error;
    }

    public void setDumpFile(File dumpFile)
    {
        this.dumpFile = dumpFile;
    }

    public SecondaryData getSecondaryData()
    {
        return secondaryData;
    }

    public PrimaryData getPrimaryData()
    {
        return primaryData;
    }

    public Map<Integer, String> getInterceptionDescriptions()
    {
        return interceptionDescriptions;
    }

    /**
     * Maps a reply type to the object that readEvent then fills with readFrom. A null result tells
     * readEvent to skip straight to the marker. Null is returned for GET_STATE, whose body is read
     * here; for unknown types, whose header is drained; and for SAVE_SNAPSHOT when no snapshot was
     * requested.
     */
    public Response createResponse(RequestType responseType, ProtocolInput reader) throws IOException
    {
        Response response = null;
        switch (responseType) {
        // Both heap usage types reuse long-lived instances instead of allocating per reply.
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
            response = new CpuHotspotsResponse();
            break;
        case ALLOCATION_HOTSPOT_UPDATE:
            response = new AllocationHotspotsResponse();
            break;
        case INVOCATION_TREE_UPDATE:
            response = new InvocationTreeResponse();
            break;
        case EXPAND_HOTSPOT_NODE:
        case HEAP_DUMP_DATA_EXPAND_ALLOCATION_NODE:
        case HEAP_DUMP_DATA_EXPAND_ALLOCATION_HOTSPOT:
        case EXPAND_ALLOCATION_NODE:
        case EXPAND_ALLOCATION_HOTSPOT_NODE:
            response = new ExpandNodeResponse();
            break;
        case EXPAND_INVOCATION_NODE:
            response = new ExpandInvocationNodeResponse();
            break;
        case HEAP_DUMP_CREATE_DATASET:
            response = new CreateDatasetResponse();
            break;
        case HEAP_DUMP:
            response = new HeapDumpResponse(this);
            break;
        case HEAP_DUMP_DATA_ALLOCATIONS:
            response = new HeapAllocationsResponse();
            break;
        case HEAP_DUMP_DATA_ALLOCATION_HOTSPOTS:
            response = new HeapAllocationHotspotsResponse();
            break;
        case TELEMETRY_DATA:
            response = new TelemetryResponse(this);
            break;
        case ALLOCATION_UPDATE:
            response = new AllocationTreeResponse();
            break;
        case MONITOR_USAGE_HISTORY:
            // The history response comes from the shared monitorHistory, and the flag passed is
            // true when profiling is not active.
            response = monitorHistory.createHistoryResponse(!isProfilingActive());
            break;
        case MONITOR_USAGE_CURRENT:
            response = new CurrentMonitorsResponse();
            break;
        case MONITOR_USAGE_STATS:
            response = new MonitorStatsResponse();
            break;
        case GET_PARAMETER_DATA:
            response = new ParameterDataResponse();
            break;
        case METHOD_GRAPH:
            response = new MethodGraphResponse();
            break;
        case ANNOTATION_HOTSPOT_UPDATE:
            response = new AnnotationHotspotsResponse();
            break;
        case GET_CLASSES:
            response = new ClassesResponse();
            break;
        case SAVE_SNAPSHOT:
            // Handing the pending object over and clearing the field lets requestSnapshot accept a
            // new request; with none pending the reply yields null.
            response = pendingSnapshot;
            pendingSnapshot = null;
            break;
        case GET_STATE:
            // readState consumes the whole body, so no response object is returned for this type.
            readState(reader);
            break;
        case GET_VM_STATE:
            response = new VmStateResponse();
            break;
        case GET_INTERCEPTION_DESCRIPTIONS:
            response = new IgnoredEvent();
            break;
        case HPROF_DUMP:
            response = new HprofDumpResponse();
            break;
        case HEAP_DUMP_DATA_HEAPITEM_PRIM_DATA:
            response = new PrimitiveDataResponse(secondaryData.getHeapData());
            break;
        case GET_TRACES:
            response = new TracesResponse();
            break;
        case GET_METHOD_STATISTICS:
            response = new MethodStatisticsResponse();
            break;
        case THREAD_DUMP:
            response = new ThreadDumpResponse();
            break;
        case GET_MONITOR_ID:
            response = new MonitorIdResponse();
            break;
        case DISCONNECT:
            // A long and an int are read before the throw; run catches the IOException and ends
            // the connection as a lost connection.
            reader.readLong();
            reader.readInt();
            throw new IOException("disconnect");
        default:
            // drain unknown responses
            reader.readLong();
            reader.readInt();
            break;
        }

        return response;
    }

    /**
     * The established event fires only when the subclass's initializeSession returns true.
     */
    protected void onConnected() throws IOException
    {
        state = AgentState.INITIALIZED;
        if (initializeSession())
            fireEvent(new ConnectionEvent(this, EventType.CONNECTION_ESTABLISHED, null));
    }

    /**
     * Reads the GET_STATE body in this fixed order: a skipped long and int, then state id, the two
     * activity flags, VM name and version, start time, uptime, total time, profiling type id,
     * restart flag and dump file name. It ends by initializing the session and, on success,
     * announcing the connection.
     */
    private void readState(ProtocolInput reader) throws IOException
    {
        reader.readLong();
        reader.readInt();
        state = AgentState.fromId(reader.readInt());
        profilingActive = reader.readBoolean();
        samplingActive = reader.readBoolean();
        vmName = reader.readUTF();
        vmVersion = reader.readUTF();
        startTime = reader.readLong();
        uptime = reader.readLong();
        totalTime = reader.readLong();
        try {
            // An unknown id makes fromId raise an AssertionError, which is caught here, so the
            // type falls back to DYNAMIC_INSTRUMENTATION.
            vmType = ProfilingType.fromId(reader.readInt());
        }
        catch (AssertionError e) {
            vmType = ProfilingType.DYNAMIC_INSTRUMENTATION;
        }
        needsRestart = reader.readBoolean();
        String dumpName = reader.readUTF();
        // An empty name means no dump. A readable existing file marks the snapshot as saved, and
        // the file is then deleted.
        if (!dumpName.equals("")) {
            File dumpFile = new File(dumpName);
            if (dumpFile.exists() && dumpFile.canRead()) {
                snapshotSaved = true;
                dumpFile.delete();
            }
        }
        if (initializeSession())
            fireEvent(new ConnectionEvent(this, EventType.CONNECTION_ESTABLISHED, null));
    }

    /**
     * Reads eight bytes and returns if they equal the marker. Otherwise it logs them and slides a
     * window one byte at a time until the marker appears. For example, two stray bytes before the
     * marker cost two extra readByte calls.
     */
    private static void skipToMagic(PointerInputStream in) throws IOException
    {
        byte[] test = new byte[MAGIC_NUMBER.length];
        in.readFully(test);
        if (Arrays.equals(test, MAGIC_NUMBER))
            return;
        System.err.println("Magic number not found. Skipping til next one.");
        for (byte b : test)
            System.err.print(Integer.toHexString(b) + ", ");
        System.err.println();
        while (!Arrays.equals(test, MAGIC_NUMBER)) {
            for (int i = 0; i < MAGIC_NUMBER.length - 1; ++i)
                test[i] = test[i + 1];
            test[MAGIC_NUMBER.length - 1] = in.readByte();
        }
    }

    /**
     * Reads the timestamp and type id that start every event. Type id 0 means there is no event
     * and returns null before any marker is consumed. Otherwise the body, any extra data blocks
     * and an optional thread-description block are read, then the trailing marker.
     */
    private Response readEvent(PointerInputStream in) throws IOException
    {
        // Resetting here makes the traced byte count cover only this event.
        countingInput.resetCount();
        lastEventTime = in.readLong();
        int eventTypeId = in.readInt();
        if (eventTypeId == 0)
            return null;
        RequestType eventType = RequestType.fromId(eventTypeId);
        Response eventData = createResponse(eventType, in);
        if (eventData != null) {
            eventData.setType(eventType);
            eventData.readFrom(in);
            if (tracing)
                System.err.println("read " + eventData.getClass().getName() + " (" + countingInput.getCount() + " bytes )");
            readExtraData(in, eventData);
            // The trailing thread descriptions go to listeners as their own DATA_AVAILABLE event,
            // before the caller fires the main response.
            if (eventData.hasThreadDescriptions()) {
                countingInput.resetCount();
                ThreadDescriptionsResponse threadDescriptions = new ThreadDescriptionsResponse();
                threadDescriptions.readFrom(in);
                if (tracing)
                    System.err.println("read " + threadDescriptions.getClass().getName() + " ("
                        + countingInput.getCount() + " bytes )");
                readExtraData(in, threadDescriptions);
                if (tracing)
                    System.err.println("raising event " + threadDescriptions.getDescription());
                fireEvent(new ConnectionEvent(this, EventType.DATA_AVAILABLE, threadDescriptions));
            }
        }

        skipToMagic(in);

        return eventData;
    }

    /**
     * Primary data is read before secondary because that is the order on the stream. The secondary
     * block is then linked into the primary one, so both shared objects stay consistent.
     */
    private void readExtraData(PointerInputStream in, Response eventData) throws IOException
    {
        if (eventData.hasPrimaryData()) {
            countingInput.resetCount();
            primaryData.readFrom(in);
            if (tracing)
                System.err
                    .println("read " + primaryData.getClass().getName() + " (" + countingInput.getCount() + " bytes )");
        }
        if (eventData.hasSecondaryData()) {
            countingInput.resetCount();
            // The flag must be set before readFrom; isProfilingAllowed lets subclasses change it.
            secondaryData.setProfilingAllowed(isProfilingAllowed());
            secondaryData.readFrom(in);
            primaryData.setSecondaryData(secondaryData);
            if (tracing)
                System.err.println("read " + secondaryData.getClass().getName() + " (" + countingInput.getCount()
                    + " bytes )");
        }
    }

    /**
     * Defaults to the profiling flag reported by the last GET_STATE.
     */
    protected boolean isProfilingAllowed()
    {
        return isProfilingActive();
    }

    /**
     * Takes VM state and total time from a VmStateResponse and gives an installed handler the
     * chance to filter any response. The same object is returned for run to fire.
     */
    protected Response processResponse(Response responseData) throws IOException
    {
        if (responseData instanceof VmStateResponse) {
            VmStateResponse processState = (VmStateResponse) responseData;
            vmState = processState.getVmState();
            totalTime = processState.getTotalTime();
        }
        if (handler != null)
            handler.applyFilter(responseData);
        return responseData;
    }

    /**
     * Replaces the descriptions only when the event carries some, so the field stays null and the
     * run loop keeps asking until they arrive.
     */
    private void updateInterceptions(Response eventData)
    {
        if (eventData instanceof IgnoredEvent) {
            IgnoredEvent ignoredEvents = (IgnoredEvent) eventData;
            if (ignoredEvents.hasDescriptions())
                interceptionDescriptions = ignoredEvents.getDescriptions();
        }
    }

    /**
     * Thread body. It connects, performs the handshake, queues GET_STATE, then processes commands
     * one by one until an end command. Every way out goes through the catch blocks, which release
     * the snapshot and report exactly one final event.
     */
    @Override
    public void run()
    {
        try {
            interruptRequested = false;
            // An error recorded before the thread started is reported at once, without connecting.
            if (error != null) {
                fireEvent(new ConnectionEvent(this, EventType.UNRECOVERABLE_ERROR, new ErrorDetails(error, dumpFile)));
                return;
            }
            if (!connect())
                return;
            boolean handshakeOk;
            try {
                handshakeOk = handshakeProtocol();
            }
            catch (NullPointerException e) {
                closeConnection();
                if (error != null) {
                    fireEvent(new ConnectionEvent(this, EventType.UNRECOVERABLE_ERROR, new ErrorDetails(error, dumpFile)));
                    return;
                }
                fireEvent(new ConnectionEvent(this, EventType.CONNECTION_LOST, null));
                return;
            }
            catch (IOException e) {
                closeConnection();
                // Any I/O failure during the handshake is reported as an invalid version answer.
                fireEvent(new ConnectionEvent(this, EventType.INVALID_LIBRARY_VERSION_ANSWER, null));
                return;
            }
            if (!handshakeOk)
                return;
            // Must be set before GET_STATE is dispatched, since dispatchCommand sends nothing
            // while detached.
            attached = true;
            // GET_STATE is the first command; its payload carries the subclass's checkRemoteState
            // answer.
            enqueueCommand(RequestType.GET_STATE, new BooleanRequest(checkRemoteState()));
            CommandEnvelope currentCommand;
            do {
                if (interceptionDescriptions == null)
                    sendOnce(RequestType.GET_INTERCEPTION_DESCRIPTIONS);
                synchronized (commandQueue) {
                    if (commandQueue.size() == 0) {
                        try {
                            commandQueue.wait();
                        }
                        catch (InterruptedException e) {
                            /* so what */
                        }
                    }
                    // peek, not poll: the command stays queued during execution and is removed
                    // only after its response has been delivered.
                    currentCommand = commandQueue.peek();
                }
                interruptRequested = false;
                // Runs outside the queue lock, so other threads can keep queuing while the streams
                // are busy.
                Response eventData = dispatchCommand(currentCommand);
                // A recordError made during dispatch, or during processResponse below, routes
                // control to the IOException handler, which reports UNRECOVERABLE_ERROR.
                if (error != null)
                    throw new IOException();
                if (eventData != null) {
                    eventData = processResponse(eventData);
                    if (error != null)
                        throw new IOException();
                    if (tracing)
                        System.err.println("raising event " + eventData.getDescription());
                    fireEvent(new ConnectionEvent(this, EventType.DATA_AVAILABLE, eventData));
                    updateInterceptions(eventData);
                }
                error = null;
                synchronized (commandQueue) {
                    // Removing the finished head and notifying wakes waitForPendingEvents and any
                    // producer waiting on the queue.
                    commandQueue.removeFirst();
                    commandQueue.notifyAll();
                }
            }
            // The loop ends only after a DISCONNECT, KILL or INTERRUPT command has itself been
            // dispatched.
            while (currentCommand.type != RequestType.DISCONNECT && currentCommand.type != RequestType.KILL
                && currentCommand.type != RequestType.INTERRUPT);
            // Throwing here reuses the IOException cleanup for a normal shutdown.
            throw new IOException("regular disconnect");
        }
        catch (IOException e) {
            if (PRINT_ALL_EXCEPTIONS)
                e.printStackTrace();
            try {
                releaseSnapshot();
            }
            catch (Throwable ex) {
            }
            closeConnection();
            if (error != null) {
                fireEvent(new ConnectionEvent(this, EventType.UNRECOVERABLE_ERROR, new ErrorDetails(error, dumpFile)));
                return;
            }
            fireEvent(new ConnectionEvent(this, EventType.CONNECTION_LOST, null));
        }
        catch (Throwable e) {
            if (PRINT_ALL_EXCEPTIONS)
                e.printStackTrace();
            try {
                releaseSnapshot();
            }
            catch (Throwable ex) {
            }
            if (error != null)
                fireEvent(new ConnectionEvent(this, EventType.UNRECOVERABLE_ERROR, new ErrorDetails(error, dumpFile)));
            else
                fireEvent(new ConnectionEvent(this, EventType.CONNECTION_LOST, null));
            if (e instanceof OutOfMemoryError) {
                e.printStackTrace();
                throw (OutOfMemoryError) e;
            }
        }
    }

    /**
     * Sends GET_LIBRARY_VERSION with a zero id and expects a fixed int marker back. A different
     * value fires INVALID_LIBRARY_VERSION_ANSWER. The version string is then accepted only when it
     * equals "32", and the marker is echoed as acknowledgement. Any other string fires
     * WRONG_LIBRARY_VERSION.
     */
    protected boolean checkProtocolVersion() throws IOException
    {
        writer.writeInt(RequestType.GET_LIBRARY_VERSION.getId());
        writer.writeInt(0);
        writer.flush();
        int magic = pointerInput.readInt();
        if (magic != -889270259) {
            System.err.println("protocol version: wrong magic number: " + Integer.toHexString(magic));
            fireEvent(new ConnectionEvent(this, EventType.INVALID_LIBRARY_VERSION_ANSWER, null));
            return false;
        }
        String remoteVersion = pointerInput.readUTF();
        boolean versionOk = "32".startsWith("@") || remoteVersion.equals("32");
        if (!versionOk)
            System.err.println("wrong protocol version: library: " + remoteVersion + " frontend: " + "32");
        if (versionOk) {
            writer.writeInt(-889270259);
            writer.flush();
            return true;
        }
        fireEvent(new ConnectionEvent(this, EventType.WRONG_LIBRARY_VERSION, null));
        return false;
    }

    /**
     * Sends ID_SIZE and reads the reply. The timestamp is stored, then an int, a long and an int
     * are skipped. Next come the id size and the base address. The pointer size is set on both
     * streams before the base is read, because readPointer depends on that width, and both
     * directions get the same base.
     */
    protected void negotiateIdSize() throws IOException
    {
        writer.writeInt(RequestType.ID_SIZE.getId());
        writer.writeInt(0);
        writer.flush();
        lastEventTime = pointerInput.readLong();
        pointerInput.readInt();
        pointerInput.readLong();
        pointerInput.readInt();

        idSize = pointerInput.readInt();
        pointerInput.setPointerSize(idSize);
        writer.setPointerSize(idSize);

        long baseAddress = pointerInput.readPointer();
        pointerInput.setBaseAddress(baseAddress);
        writer.setBaseAddress(baseAddress);
    }

    /**
     * Closes the connection itself on either failure, so run simply returns.
     */
    private boolean handshakeProtocol() throws IOException
    {
        if (!checkProtocolVersion()) {
            closeConnection();
            return false;
        }

        negotiateIdSize();
        if (!afterHandshake(writer, pointerInput)) {
            closeConnection();
            return false;
        }

        return true;
    }

    /**
     * Hook for subclasses to exchange extra data after negotiation; returning false aborts the
     * connection.
     */
    protected boolean afterHandshake(PointerOutputStream out, PointerInputStream in) throws IOException
    {
        return true;
    }

    /**
     * After this, fireEvent drops events; reportEventState still calls the listener directly.
     */
    public void clearListener()
    {
        this.listener = null;
    }

    /**
     * Queues the command without a payload and returns its id.
     */
    public int sendCommand(RequestType type)
    {
        return enqueueCommand(type, null);
    }

    /**
     * Returns -1 when a command of that type is already queued or running.
     */
    public int sendOnce(RequestType type)
    {
        return sendCommandIfAbsent(type, null);
    }

    /**
     * Only the type is compared, not the payload. The check and the insert share one lock, and the
     * nested lock in enqueueCommand is reentrant.
     */
    public int sendCommandIfAbsent(RequestType type, Request requestData)
    {
        int result;
        synchronized (commandQueue) {
            for (CommandEnvelope requestedCommand : commandQueue)
                if (requestedCommand.type == type)
                    return -1;
            result = enqueueCommand(type, requestData);
        }
        return result;
    }

    /**
     * A SnapshotFlagRequest is stamped with the saved flag as it stands at enqueue time, not at
     * send time. notifyAll wakes the run loop if it is waiting on an empty queue.
     */
    public int enqueueCommand(RequestType type, Request payload)
    {
        if (payload instanceof SnapshotFlagRequest)
            ((SnapshotFlagRequest) payload).setSnapshotSaved(snapshotSaved);
        CommandEnvelope envelope;
        synchronized (commandQueue) {
            envelope = new CommandEnvelope(type, payload, ++commandCounter);
            commandQueue.add(envelope);
            if (tracing)
                System.err.println("added command " + type + " to commandList, id " + envelope.id);
            commandQueue.notifyAll();
        }
        return envelope.id;
    }

    /**
     * Executes on the caller's thread, bypassing the queue but taking an id from the same counter.
     * Holding the queue lock blocks queue changes meanwhile, and dispatchCommand's monitor keeps
     * it from overlapping the run loop's dispatch.
     */
    public Response executeCommand(RequestType requestType, Request payload) throws IOException
    {
        synchronized (commandQueue) {
            CommandEnvelope envelope = new CommandEnvelope(requestType, payload, ++commandCounter);
            return dispatchCommand(envelope);
        }
    }

    /**
     * Synchronized on this instance, so only one command uses the streams at a time. It returns
     * null when detached or when the command was interrupted.
     */
    protected synchronized Response dispatchCommand(CommandEnvelope envelope) throws IOException
    {
        if (tracing)
            System.err.println("executing command " + envelope.type + ", event id " + envelope.id + ", attached "
                + attached);
        Response response = null;
        try {
            if (attached){
                if(isHandledLocally(envelope)){
                    response = executeLocally(envelope);
                    if (tracing)
                        System.err.println("handled java command " + envelope.type + ", event id " + envelope.id);
                }
                else
                    response = sendToLibrary(envelope);
            }

        }
        catch (CommandInterruptedException e) {
            // an interrupted command yields no response
        }
        return response;
    }

    /**
     * Frame: type id, command id, then the payload length three times. The library answers with a
     * boolean, true meaning rejected; in that case a resync marker is sent and the whole frame is
     * retried. Next come the CRC32 of the payload and the payload itself, checked the same way.
     * Retries continue as long as the library rejects. Finally the reply event is read.
     */
    private Response sendToLibrary(CommandEnvelope envelope) throws IOException
    {
        while (true) {
            countingOutput.resetCount();
            writer.writeInt(envelope.type.getId());
            writer.writeInt(envelope.id);

            byte[] payloadData = serializeCommand(envelope);

            writer.writeInt(payloadData.length);
            writer.writeInt(payloadData.length);
            writer.writeInt(payloadData.length);
            writer.flush();
            // the library answers true when it rejects the length or the checksum
            if (pointerInput.readBoolean()) {
                if (tracing)
                    System.err.println("wrong length for command " + envelope.type + " (" + countingOutput.getCount()
                        + " bytes), event id " + envelope.id);
                sendResyncMarker();
                continue;
            }
            CRC32 crc32 = new CRC32();
            crc32.reset();
            crc32.update(payloadData);
            // The cast keeps the low 32 bits of the unsigned checksum; 0xFFFFFFFF is sent as -1.
            // An empty payload has checksum 0.
            writer.writeInt((int) crc32.getValue());
            writer.write(payloadData);
            writer.flush();
            if (pointerInput.readBoolean()) {
                if (tracing)
                    System.err.println("wrong crc for command " + envelope.type + " (" + countingOutput.getCount()
                        + " bytes), event id " + envelope.id);
                sendResyncMarker();
                continue;
            }
            break;
        }
        if (tracing)
            System.err.println("wrote command " + envelope.type + " (" + countingOutput.getCount() + " bytes), event id "
                + envelope.id);
        Response eventData = readEvent(pointerInput);
        return eventData;
    }

    /**
     * Not flushed here: the retry's next flush sends this padding and the 1 byte ahead of the
     * resent frame header.
     */
    private void sendResyncMarker() throws IOException
    {
        // zero padding followed by a single 1 byte
        for (int i = 0; i < 1000; ++i)
            writer.write(0);
        writer.write(1);
    }

    /**
     * Serializes into a separate buffer with the negotiated pointer width, so the length and
     * checksum are known before anything is sent. A null payload yields an empty array.
     */
    private byte[] serializeCommand(CommandEnvelope envelope) throws IOException
    {
        byte[] payloadData;
        if (envelope.payload != null) {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            PointerOutputStream pointerStream = new PointerOutputStream(byteStream);
            pointerStream.setPointerSize(idSize);
            envelope.payload.writeTo(pointerStream);
            pointerStream.flush();
            payloadData = byteStream.toByteArray();
        }
        else
            payloadData = new byte[0];
        return payloadData;
    }

    protected void setCurrentEventId(int eventId)
    {
        currentEventId = eventId;
    }

    /**
     * Runs the command through the handler, with currentEventId set so progress reports carry this
     * command's id. Any response is stamped with type, id and current time. With a follow-up, the
     * response is fired first, then the follow-up runs. Interrupts pass through unrecorded; other
     * failures are recorded and rethrown. Returns null without a handler.
     */
    protected Response executeLocally(CommandEnvelope envelope) throws IOException
    {
        currentEventId = envelope.id;
        if (handler != null) {
            Response response;
            try {
                CommandResult commandResult = handler.execute(envelope.type, envelope.payload);
                if (commandResult.getResponse() != null) {
                    commandResult.getResponse().setType(envelope.type);
                    commandResult.getResponse().setId(envelope.id);
                    commandResult.getResponse().setTimestamp(System.currentTimeMillis());
                }
                if (commandResult.getFollowUp() != null) {
                    if (commandResult.getResponse() != null) {
                        final ConnectionEvent event = new ConnectionEvent(this, EventType.DATA_AVAILABLE, commandResult
                            .getResponse());
                        fireEvent(event);
                    }
                    commandResult.runFollowUp();
                }
                return commandResult.getResponse();
            }
            catch (CommandInterruptedException e) {
                throw e;
            }
            catch (RuntimeException e) {
                recordError(e);
                throw e;
            }
            catch (IOException e) {
                recordError(e);
                throw e;
            }
            catch (Error e) {
                recordError(e);
                throw e;
            }
        }
        return null;
    }

    /**
     * Clears the flag as it throws, so one request aborts exactly one point of work. It is called
     * from every progress report.
     */
    public void checkInterrupt()
    {
        if (interruptRequested) {
            interruptRequested = false;
            throw new CommandInterruptedException();
        }
    }

    /**
     * The arg value is passed as the event id, and the locally executing command's id as the
     * current event id.
     */
    public void reportEvent(ProgressType type, int arg, String description)
    {
        reportEventState(type, arg, currentEventId, description);
    }

    /**
     * Checks for an interrupt before the duplicate test, so even suppressed reports can abort. A
     * report is forwarded only when type or id changed: three calls with the same type and id 5
     * reach the listener once. The call bypasses fireEvent, so listener exceptions propagate.
     */
    public void reportEventState(ProgressType type, int eventId, int currentEventId, String description)
    {
        checkInterrupt();
        if (type != lastEvent || eventId != lastEventId) {
            lastEvent = type;
            lastEventId = eventId;
            listener.handleEvent(new ConnectionEvent(this, type, eventId, currentEventId, description));
        }
    }

    protected boolean isHandledLocally(CommandEnvelope envelope)
    {
        return handler != null && handler.canHandle(envelope.type, envelope.payload);
    }

    /**
     * Interruption ends the sleep early and is swallowed.
     */
    protected void sleepFor(int millis)
    {
        try {
            Thread.sleep(millis);
        }
        catch (InterruptedException e) {
        }
    }

    /**
     * Records that a connection was announced even when no listener is set. Listener exceptions
     * are printed and not rethrown, so they cannot stop the run loop.
     */
    protected void fireEvent(ConnectionEvent event)
    {
        if (event.getType() == EventType.CONNECTION_ESTABLISHED)
            connectionEstablished = true;
        if (listener != null) {
            try {
                listener.handleEvent(event);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public AgentState getState()
    {
        return state;
    }

    public boolean isProfilingActive()
    {
        return profilingActive;
    }

    public boolean isSamplingActive()
    {
        return samplingActive;
    }

    public boolean needsRestartFlag()
    {
        return needsRestart;
    }

    public boolean isHotSpotJvm()
    {
        // Relies on vmName and vmVersion from readState. The comparison is lexicographic: "1.7.0"
        // passes, but "1.10" fails because '1' sorts before '6'.
        return vmName.startsWith("Java HotSpot") && vmVersion.compareTo("1.6") >= 0;
    }

    public int getIdSize()
    {
        return idSize;
    }

    /**
     * Blocks until the queue is empty, and the command being executed counts as pending. An
     * interrupt is printed and the wait continues.
     */
    public void waitForPendingEvents()
    {
        if (tracing)
            System.err.println("wait for pending events");
        synchronized (commandQueue) {
            while (!commandQueue.isEmpty())
                try {
                    commandQueue.wait();
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }
        }
        if (tracing)
            System.err.println("no more pending events");
    }

    public List<TelemetryResponse.TelemetryType> getEventTypes()
    {
        return eventTypes;
    }

    public void setEventTypes(List<TelemetryResponse.TelemetryType> eventTypes)
    {
        this.eventTypes = eventTypes;
    }

    public ProfilingType getVmType()
    {
        return vmType;
    }

    public boolean canAcceptCommands()
    {
        return true;
    }

    public boolean hasHandler()
    {
        return handler != null;
    }

    public boolean isSnapshotReady()
    {
        // True only when a handler is set and it already has a dominator tree.
        return handler != null && handler.hasDominatorTree();
    }

    public MonitorHistory getMonitorHistory()
    {
        return monitorHistory;
    }

    /**
     * Returning false makes run exit silently, with no event fired.
     */
    protected abstract boolean connect();

    protected abstract void closeConnection();

    /**
     * A true result triggers the CONNECTION_ESTABLISHED event in onConnected and readState.
     */
    protected abstract boolean initializeSession() throws IOException;

    /**
     * Its answer becomes the BooleanRequest payload of the initial GET_STATE command.
     */
    protected abstract boolean checkRemoteState();

    public boolean isConnectionEstablished()
    {
        return connectionEstablished;
    }

    public void setHandler(HeapAnalysis handler)
    {
        this.handler = handler;
    }

    /**
     * Exposes the handler through the AnalysisHandler type.
     */
    protected AnalysisHandler getHandler()
    {
        return handler;
    }

    public boolean isSnapshotSaved()
    {
        return snapshotSaved;
    }

    protected Channel getChannel()
    {
        return channel;
    }
}
