package com.zendeno.core.analysis;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.IndexWriter;
import com.zendeno.agent.io.ProfileSerializable;
import com.zendeno.agent.probe.ProbeBitmap;
import com.zendeno.agent.probe.NodeRegistry;
import com.zendeno.agent.probe.ProbeDescriptor;
import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.agent.probe.structures.ProbeMetaData;
import com.zendeno.core.comm.ConnectionState;
import com.zendeno.core.comm.connection.CancelException;
import com.zendeno.core.comm.event.ConnectionListener;
import com.zendeno.core.config.CapabilityInfo;
import com.zendeno.core.config.CommandType;
import com.zendeno.core.data.ClassRegistry;
import com.zendeno.core.data.FailedData;
import com.zendeno.core.data.FrontendData;
import com.zendeno.core.data.MethodDescRegistry;
import com.zendeno.core.data.NullSection;
import com.zendeno.core.data.ProfilingData;
import com.zendeno.core.data.ThreadDescriptionsResponse;
import com.zendeno.core.engine.AbstractHeapAnalysis;
import com.zendeno.core.events.ProgressState;
import com.zendeno.core.heap2.CallTreeBuilder;
import com.zendeno.core.heap2.FrameLocation;
import com.zendeno.core.heap2.ThreadRecord;
import com.zendeno.core.profile.ThreadSource;
import com.zendeno.core.model.events.AgentComEvent;
import com.zendeno.core.model.events.EventSink;
import com.zendeno.core.model.events.ProgressInfo;
import com.zendeno.core.model.ObjectManager;
import com.zendeno.core.model.SnapshotState;
import com.zendeno.core.model.handler.EventHandler;
import com.zendeno.core.telemetry.StatisticsContext;
import com.zendeno.core.util.DataInputReader;

import it.unimi.dsi.fastutil.ints.IntSet;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Root of the analysis connections: runs one thread that connects through the subclass, asks for the
 * load data, then reads one response per queued command from the data stream and hands it to the
 * listener. It also holds what the readers of a session need: class registry, probes, threads and the
 * heap dump's layout.
 */
public abstract class BaseConnection implements Runnable, NodeRegistry, ThreadSource, StatisticsContext {

    public enum Endianness {
        BIG, LITTLE
    }

    /**
     * How the session's data came in: over a live connection, or replayed from a file.
     */
    public enum Mode {
        LIVE, OFFLINE
    }

    public static final boolean verbose = Boolean.getBoolean("zendeno.verbose");
    /** Switches off the scaling of sampled tree values to the measured total. */
    public static final boolean skipScaling = Boolean.getBoolean("zendeno.skipScaling");
    /** Switches off the scaling of call tree times to the measured wall time. */
    public static final boolean timeScalingDisabled = Boolean.getBoolean("zendeno.disableTimeScaling");

    /**
     * Layout of the heap dump that this connection serves.
     */
    public static class HeapDumpSettings {
        private boolean chunkingEnabled = !Boolean.getBoolean("zendeno.noHeapDumpChunking");
        private boolean chunkingSupported;

        public boolean isChunkingEnabled() {
            return chunkingEnabled;
        }

        public void setChunkingEnabled(boolean chunkingEnabled) {
            this.chunkingEnabled = chunkingEnabled;
        }

        public boolean isChunkingSupported() {
            return chunkingSupported;
        }

        public void setChunkingSupported(boolean chunkingSupported) {
            this.chunkingSupported = chunkingSupported;
        }
    }

    /**
     * What is known of the profiled VM.
     */
    public static class TargetInfo {
        private boolean phdFormat;

        public boolean usesPhdFormat() {
            return phdFormat;
        }

        public void setPhdFormat(boolean phdFormat) {
            this.phdFormat = phdFormat;
        }
    }

    /**
     * Options the heap dump readers consult.
     */
    public static class Options {
        private boolean newDumpFormat = true;
        private boolean cacheEnabled = !Boolean.getBoolean("zendeno.noHeapCache");
        private boolean reducedData;

        public boolean isNewDumpFormat() {
            return newDumpFormat;
        }

        public void setNewDumpFormat(boolean newDumpFormat) {
            this.newDumpFormat = newDumpFormat;
        }

        public boolean isCacheEnabled() {
            return cacheEnabled;
        }

        public void setCacheEnabled(boolean cacheEnabled) {
            this.cacheEnabled = cacheEnabled;
        }

        public boolean isReducedData() {
            return reducedData;
        }

        public void setReducedData(boolean reducedData) {
            this.reducedData = reducedData;
        }
    }

    private final ConnectionListener callback;
    private final boolean isLocal;
    private final ArrayDeque<Command> commands = new ArrayDeque<>();
    private final Object resultLock = new Object();
    private volatile boolean stopped;
    private volatile boolean connected;
    private volatile boolean cancelled;
    private Thread thread;
    private Command currentCommand;

    protected DataOutputStream out;
    protected DataInputStream in;
    /** Most bytes one response may hold; a response beyond it fails. */
    protected int readLimit = 64 * 1024 * 1024;
    protected Object capabilities;
    protected File sourceFile;
    protected final SpecialData specialData = new SpecialData();
    protected Mode mode = Mode.LIVE;
    protected ProbeBitmap probeBitmap;
    protected int pointerSize = 8;
    protected Endianness endianness = Endianness.BIG;
    protected File existingAnalysisDir;
    protected final Map<Long, ThreadRecord> threadsById = new HashMap<>();
    /** True while the connection thread serves commands. */
    protected volatile boolean running;
    /**
     * The analysis of the last heap dump; a saved snapshot gets its analysis stored along with it.
     */
    protected AbstractHeapAnalysis sessionWriter;
    /** A transferred heap dump that could not be opened; deleted when the analysis is released. */
    protected File pendingFile;
    private volatile ConnectionState productState = ConnectionState.UNINITIALIZED;
    private volatile boolean attached;
    private volatile boolean ready = true;
    /** Set once the listeners heard CONNECTION_ESTABLISHED; commands run only after that. */
    private volatile boolean established;
    /** Most synthetic virtual-thread records kept; the cache is cleared beyond it. */
    public static final int VIRTUAL_THREAD_CACHE_LIMIT = 10000;
    private final Map<Long, ThreadRecord> virtualThreads = new HashMap<>();
    protected final EventHandler eventHandler;

    private final ClassRegistry classRegistry = new ClassRegistry();
    private final MethodDescRegistry methodDescRegistry = new MethodDescRegistry(classRegistry);
    private final Map<Integer, ProbeDescriptor> probeDescriptors = new HashMap<>();
    private final Map<String, ProbeMetaData> probeMetaData = new HashMap<>();
    private final HeapDumpSettings heapDumpSettings = new HeapDumpSettings();
    private final TargetInfo targetInfo = new TargetInfo();
    private final Options options = new Options();
    private final FrontendData frontendData = new FrontendData();
    private final ObjectManager objectManager = new ObjectManager();
    private final SnapshotState snapshotState = new SnapshotState();
    private CallTreeBuilder callTreeBuilder;
    private IntSet threadFilter;

    /**
     * Unknown extra data of a session, kept as read so that it can be written back.
     */
    public static class SpecialData {
        private byte[] data = new byte[0];

        public void read(java.io.DataInput in, int protocolVersion) throws IOException {
            data = new byte[in.readInt()];
            in.readFully(data);
        }

        public byte[] getData() {
            return data;
        }
    }

    protected BaseConnection(ConnectionListener callback, boolean isLocal) {
        this.callback = callback;
        this.isLocal = isLocal;
        this.capabilities = createCapabilities();
        this.eventHandler = createEventHandler();
    }

    /**
     * The handler of this connection's events from outside the agent protocol; its own by default.
     */
    protected EventHandler createEventHandler() {
        return new EventHandler();
    }

    /**
     * What the profiled VM can do; a full JVMTI 1.1 set until the session data says otherwise.
     */
    protected CapabilityInfo createCapabilities() {
        return JvmtiCapabilities.createDefault();
    }

    // ---- the subclass's transport

    protected abstract boolean connectWithRetries();

    protected abstract void closeSocket();

    protected abstract boolean isLocalLoopback();

    public abstract int getPort();

    public boolean bindsLocalPort() {
        return true;
    }

    public boolean isLocal() {
        return isLocal;
    }

    /**
     * Starts the thread that serves the data, if the connection has one; live connections have none.
     */
    public void startLoadThread() {
    }

    protected boolean requestLoadData() {
        return false;
    }

    /**
     * Runs before the first connection attempt: a new run starts uncancelled.
     */
    protected void prepareConnection() {
        cancelled = false;
        established = false;
    }

    /**
     * The handshake right after connecting: exchanges the load info over the connection's streams;
     * false ends the connection.
     */
    protected boolean openConnection() throws IOException {
        return readLoadInfo(new IndexWriter(out), new DataInputReader(in, pointerSize));
    }

    /**
     * Sets the version of the data format before the load data is requested. A live connection
     * speaks the fixed version getProtocolVersion returns; connections over a loaded session set
     * theirs here.
     */
    protected void initProtocolVersion() throws IOException {
    }

    /**
     * Runs once the reply to the load data request has been handled.
     */
    protected void onLoadFinished() {
    }

    /**
     * The session state of a connection without an agent to ask, as a GET_STATE reply sets it: the
     * session is initialized, and once it is set up the listeners hear the connection is established.
     */
    protected void refreshState() throws IOException {
        productState = ConnectionState.INITIALIZED;
        if (initializeAfterLoad()) {
            fireEvent(new AgentComEvent(this, AgentComEvent.EventType.CONNECTION_ESTABLISHED, null));
        }
    }

    /**
     * Whether the command is run: commands queued before the connection is established are dropped
     * without reaching the agent.
     */
    protected boolean acceptsCommand(Command command) {
        return established;
    }

    /**
     * Exchanges the load info with the agent right after connecting; false ends the connection.
     * Connections without that exchange go on at once.
     */
    protected boolean readLoadInfo(IndexWriter writer, DataReader reader) throws IOException {
        return true;
    }

    /**
     * Reads the header that follows the load info: the agent's session state, then the byte order
     * and pointer size of the data it sends.
     */
    protected void readHeader(DataReader reader) throws IOException {
        readSessionState(reader);
        setState(reader.readBoolean() ? Endianness.BIG : Endianness.LITTLE);
        pointerSize = reader.readInt();
    }

    /**
     * Reads the agent's state: whether it is initialized, and whether the frontend attached to a
     * running VM.
     */
    protected void readSessionState(DataReader reader) throws IOException {
        productState = ConnectionState.fromCode(reader.readInt());
        attached = reader.readBoolean();
    }

    protected void setState(Endianness state) {
        this.endianness = state;
    }

    public ConnectionState getProductState() {
        return productState;
    }

    public boolean isAttached() {
        return attached;
    }

    /**
     * Called with the ids a reply hands back; subclasses pass them on.
     */
    protected void notifyListener(Collection<Long> threadIds) {
    }

    /**
     * Forgets what the previous session on this connection left: cancel request, threads, probes.
     */
    protected void resetSession() {
        cancelled = false;
        synchronized (threadsById) {
            threadsById.clear();
        }
        synchronized (probeDescriptors) {
            probeDescriptors.clear();
        }
        probeMetaData.clear();
    }

    /**
     * Drops the commands queued before the session was set up.
     */
    protected void clearPendingCommands() {
        synchronized (commands) {
            commands.clear();
        }
    }

    /**
     * Marks whether the heap analysis can be used; not ready while a new heap dump is opened.
     */
    protected void setReady(boolean ready) {
        this.ready = ready;
    }

    /**
     * Sets the session up once the load data is in; false when the subclass reports the established
     * connection itself.
     */
    protected boolean initializeAfterLoad() throws IOException {
        return true;
    }

    protected final void openStreams(DataOutputStream out, InputStream in) {
        this.out = out;
        this.in = new DataInputStream(new BufferedInputStream(in));
    }

    // ---- the connection thread

    public synchronized void start() {
        if (thread == null) {
            thread = new Thread(this, "zendeno_Connection");
            thread.setDaemon(true);
            thread.start();
        }
    }

    @Override
    public void run() {
        try {
            prepareConnection();
            if (!connectWithRetries()) {
                return;
            }
            connected = true;
            running = true;
            if (!openConnection()) {
                return;
            }
            initProtocolVersion();
            requestLoadData();
            if (initializeAfterLoad()) {
                fireEvent(new AgentComEvent(this, AgentComEvent.EventType.CONNECTION_ESTABLISHED, null));
            }
            Command command;
            while ((command = nextCommand()) != null) {
                // A cancel ends the command it was meant for only.
                cancelled = false;
                ProfilingData data = acceptsCommand(command) ? handleCommand(command) : null;
                if (command.type == CommandType.GET_LOAD_DATA) {
                    onLoadFinished();
                }
                if (data instanceof ThreadDescriptionsResponse) {
                    processThreadDescriptions((ThreadDescriptionsResponse) data);
                }
                afterCommand(command);
                // A command with its own listener reports to it alone.
                AgentComEvent event = new AgentComEvent(this, AgentComEvent.EventType.DATA_AVAILABLE, data);
                if (command.listener != null) {
                    command.listener.onEvent(event);
                } else {
                    fireEvent(event);
                }
            }
        } catch (IOException | UncheckedIOException e) {
            if (!stopped) {
                if (verbose) {
                    e.printStackTrace();
                }
                fireEvent(new AgentComEvent(this, AgentComEvent.EventType.CONNECTION_LOST, null));
            }
        } finally {
            connected = false;
            running = false;
            closeSocket();
        }
    }

    private Command nextCommand() {
        synchronized (commands) {
            while (!stopped && commands.isEmpty()) {
                try {
                    commands.wait();
                } catch (InterruptedException e) {
                    return null;
                }
            }
            currentCommand = stopped ? null : commands.poll();
            return currentCommand;
        }
    }

    public void dispatchMessage(CommandType type) {
        synchronized (commands) {
            commands.add(new Command(type, null, null, null));
            commands.notifyAll();
        }
    }

    /**
     * Sends a command and waits for its reply, as NativeConnection.execute does; null when the
     * connection is not alive.
     */
    public ProfilingData execute(CommandType type, ProfileSerializable agentCommand) {
        if (!isAlive()) {
            return null;
        }
        // On the connection thread itself, while it sets up the session, the command is sent at once.
        if (Thread.currentThread() == thread) {
            try {
                return handleCommand(new Command(type, agentCommand, null, null));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        final ProfilingData[] reply = new ProfilingData[1];
        final CountDownLatch latch = new CountDownLatch(1);
        synchronized (commands) {
            commands.add(new Command(type, agentCommand, null, (EventSink) event -> {
                if (event.getType() == AgentComEvent.EventType.DATA_AVAILABLE) {
                    reply[0] = event.getData();
                    latch.countDown();
                }
            }));
            commands.notifyAll();
        }
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return reply[0];
    }

    /**
     * Hands a finished heap analysis to the waiting callers.
     */
    public void dispatchMessage(AbstractHeapAnalysis heapAnalysis) {
        setHeapAnalysis(heapAnalysis);
        setReady(true);
    }

    /**
     * The reply to a command: the heap analysis answers its own requests in this process (null when
     * the user cancels one); any other command goes to the agent, and its reply, read into the
     * object that createCommand makes, passes the analysis on the way back.
     */
    protected ProfilingData handleCommand(Command command) throws IOException {
        AbstractHeapAnalysis analysis;
        synchronized (resultLock) {
            analysis = sessionWriter;
        }
        if (analysis != null && analysis.prepareRequest(command.type, command.agentCommand)) {
            try {
                ProfilingData data = analysis.handleRequest(command.type, command.agentCommand);
                if (data != null) {
                    data.setCommandType(command.type);
                }
                return data;
            } catch (CancelException e) {
                return null;
            }
        }
        writeCommand(command);
        ProfilingData data = readResponse(createCommand(command), command);
        return analysis != null ? analysis.postProcessResult(data) : data;
    }

    /**
     * Sends the command to the agent: its code, then its argument, if it has one.
     */
    protected void writeCommand(Command command) throws IOException {
        prepareCommand(command);
        IndexWriter writer = new IndexWriter(out);
        writer.writeInt(command.type.getCommandId());
        if (command.agentCommand != null) {
            command.agentCommand.write(writer, getProtocolVersion());
        }
        writer.flush();
    }

    /**
     * Makes the command the current one, so that progress of work for it reaches its listener.
     */
    protected void prepareCommand(Command command) {
        synchronized (commands) {
            currentCommand = command;
        }
    }

    /**
     * The object that reads the response of the given command; a command without a reply of its
     * own gets one that reads nothing.
     */
    public ProfilingData createCommand(Command command) throws IOException {
        return new NullSection();
    }

    protected ProfilingData readResponse(ProfilingData data, Command command) throws IOException {
        int length = in.readInt();
        if (length < 0 || length > readLimit) {
            throw new IOException("response too large: " + length);
        }
        data.setCommandType(command.type);
        DataReader reader = new DataInputReader(in, pointerSize);
        data.read(reader, getProtocolVersion());
        return data;
    }

    protected void afterCommand(Command command) {
    }

    /**
     * Ends the command: its listener, if it has one, gets the outcome.
     */
    protected void completeCommand(Command command) {
        synchronized (commands) {
            if (currentCommand == command) {
                currentCommand = null;
            }
        }
        fireEvent(new AgentComEvent(this, AgentComEvent.EventType.COMMAND_PROCESSED, null));
    }

    /**
     * Tells the command's listener, or else the connection's, how far the command has come.
     */
    protected void reportProgress(ProgressState phase, int percent, Command command, boolean cancelDisabled) {
        AgentComEvent event = new AgentComEvent(this, new ProgressInfo(phase, percent, cancelDisabled));
        if (command != null && command.listener != null) {
            command.listener.onEvent(event);
        } else {
            fireEvent(event);
        }
    }

    /**
     * Progress of work running for the current command, such as a heap dump analysis.
     */
    public void setProgress(ProgressState phase, int percent) {
        reportProgress(phase, percent, currentCommand, false);
    }

    /**
     * Reports an error of work running in the background, such as a heap dump analysis, with the
     * label of the stage that failed.
     */
    public void reportError(Throwable error, String label) {
        fireEvent(new AgentComEvent(this, AgentComEvent.EventType.BACKGROUND_ERROR, new FailedData(error) {
        }, label));
    }

    protected void fireEvent(AgentComEvent event) {
        if (event.getType() == AgentComEvent.EventType.CONNECTION_ESTABLISHED) {
            established = true;
        }
        if (callback != null) {
            callback.onEvent(event);
        }
    }

    public void close() {
        stopped = true;
        synchronized (commands) {
            commands.clear();
            commands.notifyAll();
        }
        closeSocket();
    }

    public boolean isStopped() {
        return stopped;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Whether the connection can serve requests; connections that cannot say no.
     */
    public boolean isAvailable() {
        return true;
    }

    public boolean isAlive() {
        Thread t = thread;
        return t != null && t.isAlive();
    }

    protected void waitMillis(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void cancel() {
        cancelled = true;
    }

    /**
     * Stops a running analysis once the user cancelled it.
     */
    public void checkCancelled() {
        if (cancelled || stopped) {
            throw new CancelException();
        }
    }

    // ---- heap analysis

    public void setHeapAnalysis(AbstractHeapAnalysis heapAnalysis) {
        synchronized (resultLock) {
            this.sessionWriter = heapAnalysis;
        }
    }

    /**
     * Releases the heap analysis of this connection and the files it holds.
     */
    protected void dispose() {
        AbstractHeapAnalysis analysis;
        synchronized (resultLock) {
            analysis = sessionWriter;
            sessionWriter = null;
        }
        if (analysis != null) {
            try {
                analysis.dispose();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (pendingFile != null) {
            pendingFile.delete();
        }
    }

    protected AbstractHeapAnalysis awaitResult() {
        synchronized (resultLock) {
            return sessionWriter;
        }
    }

    public boolean hasDumpInfo() {
        return ready && awaitResult() != null;
    }

    public void setExistingAnalysisDir(File existingAnalysisDir) {
        this.existingAnalysisDir = existingAnalysisDir;
    }

    public File getExistingAnalysisDir() {
        return existingAnalysisDir;
    }

    public int getPointerSize() {
        return pointerSize;
    }

    public Endianness getEndianness() {
        return endianness;
    }

    public HeapDumpSettings getHeapDumpSettings() {
        return heapDumpSettings;
    }

    public TargetInfo getTargetInfo() {
        return targetInfo;
    }

    public Options getOptions() {
        return options;
    }

    /**
     * The frontend's own data that is stored with the snapshots of this connection.
     */
    public FrontendData getFrontendData() {
        return frontendData;
    }

    public ObjectManager getObjectManager() {
        return objectManager;
    }

    /**
     * The monitor events that the snapshots of this connection keep next to the call tree.
     */
    public SnapshotState getSnapshotState() {
        return snapshotState;
    }

    /**
     * Whether the session comes from a flight recording; only the JFR analysis does.
     */
    public boolean isFlightRecording() {
        return false;
    }

    /**
     * Flight recordings record the GC pauses, so their GC diagrams show the pauses; agent sessions
     * show the GC activity.
     */
    @Override
    public boolean isPauses() {
        return isFlightRecording();
    }

    /**
     * Version of the data format; a live connection speaks the first version, loaded sessions
     * report the version of their file.
     */
    public int getProtocolVersion() {
        return 1;
    }

    // ---- classes, methods, threads

    public ClassRegistry getClassRegistry() {
        return classRegistry;
    }

    public ClassRegistry getClassDescriptors() {
        return classRegistry;
    }

    public MethodDescRegistry getMethodDescRegistry() {
        return methodDescRegistry;
    }

    /**
     * Lets a loaded session move its method ids to the ids of the current run.
     */
    protected void remapMethodIds(MethodDescRegistry registry) {
    }

    public ThreadRecord getThread(long id) {
        synchronized (threadsById) {
            return threadsById.get(id);
        }
    }

    /**
     * The record of a virtual thread that is known by its thread id only; made once per id, as long
     * as the cache stays below VIRTUAL_THREAD_CACHE_LIMIT. Its id is the negated thread id, under
     * which the connection looks virtual threads up.
     */
    public ThreadRecord getSyntheticThread(long threadId) {
        synchronized (virtualThreads) {
            ThreadRecord thread = virtualThreads.get(threadId);
            if (thread == null) {
                thread = new ThreadRecord(-threadId, "Virtual Thread #" + threadId, "VirtualThreads", "", 0, 0, 0,
                        ThreadRecord.DEFAULT_STATES, ThreadRecord.DEFAULT_SAMPLES, true, true);
                if (virtualThreads.size() > VIRTUAL_THREAD_CACHE_LIMIT) {
                    virtualThreads.clear();
                }
                virtualThreads.put(threadId, thread);
            }
            return thread;
        }
    }

    public ThreadRecord lookupId(long threadId) {
        return getThread(threadId);
    }

    public List<FrameLocation> getFrameLocations(long tls, int depth) {
        return Collections.emptyList();
    }

    /**
     * Keeps only the given threads in what later queries report; null keeps all.
     */
    public void applyThreadFilter(IntSet threads) {
        this.threadFilter = threads;
    }

    public IntSet getThreadFilter() {
        return threadFilter;
    }

    public long getRecordingEndTime() {
        return 0L;
    }

    public long getRecordingStartTime() {
        return 0L;
    }

    public long getRecordingDuration() {
        return getRecordingEndTime() - getRecordingStartTime();
    }

    /**
     * Takes the threads of a thread descriptions reply into the threads this connection resolves.
     */
    protected void processThreadDescriptions(ThreadDescriptionsResponse response) {
        synchronized (threadsById) {
            for (ThreadRecord thread : response.getThreads()) {
                threadsById.put(thread.getThreadId(), thread);
            }
        }
    }

    public boolean hasExtendedData() {
        return false;
    }

    // ---- probes

    protected ProbeDescriptor createProbe(int handleId, boolean isEvent) {
        ProbeDescriptor descriptor = new ProbeDescriptor(handleId, null);
        descriptor.setFlag(isEvent);
        return descriptor;
    }

    public ProbeDescriptor getProbeDescriptor(int handleId) {
        synchronized (probeDescriptors) {
            return probeDescriptors.computeIfAbsent(handleId, id -> createProbe(id, false));
        }
    }

    @Override
    public ProbeDescriptor getNode(int nodeId) {
        return getProbeDescriptor(nodeId);
    }

    @Override
    public void setNodeName(int id, String name) {
        getNode(id).setName(name);
    }

    @Override
    public ProbeDescriptor getNodeByName(String name) {
        synchronized (probeDescriptors) {
            for (ProbeDescriptor descriptor : probeDescriptors.values()) {
                if (name.equals(descriptor.getName())) {
                    return descriptor;
                }
            }
        }
        return null;
    }

    public ProbeDescriptor descriptorOf(ProbeEvent event) {
        Object descriptor = event.getDescriptor();
        if (descriptor instanceof ProbeDescriptor) {
            return (ProbeDescriptor) descriptor;
        }
        return getProbeDescriptor(event.getId());
    }

    public ProbeBitmap getProbeBitmap() {
        return probeBitmap;
    }

    public Map<String, ProbeMetaData> getProbeMetaData() {
        return probeMetaData;
    }

    public synchronized CallTreeBuilder getCallTreeBuilder() {
        if (callTreeBuilder == null) {
            callTreeBuilder = new CallTreeBuilder(this);
        }
        return callTreeBuilder;
    }
}
