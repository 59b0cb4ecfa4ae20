package com.zendeno.core.client;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.agent.io.AgentInput;
import com.zendeno.agent.io.DataCursor;
import com.zendeno.agent.io.IndexWriter;
import com.zendeno.agent.io.ObjectReadable;
import com.zendeno.agent.probe.FrontendProbeMetaData;
import com.zendeno.agent.probe.NodeRegistry;
import com.zendeno.agent.probe.ProbeDescriptor;
import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.agent.probe.ProbeBitmap;
import com.zendeno.core.analysis.BaseConnection;
import com.zendeno.core.analysis.JvmtiCapabilities;
import com.zendeno.core.base.CommandType;
import com.zendeno.core.calltree.request.MethodCallRecordingType;
import com.zendeno.core.comm.responses.MethodMappingProvider;
import com.zendeno.core.config.CapabilityInfo;
import com.zendeno.core.engine.SnapshotSource;
import com.zendeno.core.events.AgentComEvent;
import com.zendeno.core.events.AgentConfig;
import com.zendeno.core.model.events.ProgressInfo;
import com.zendeno.core.events.ProgressState;
import com.zendeno.core.model.ArrayTable;
import com.zendeno.core.model.CallTree;
import com.zendeno.core.model.CallTreeBuilder;
import com.zendeno.core.model.FilterLevel;
import com.zendeno.core.model.ModelListener;
import com.zendeno.core.model.SnapshotState;
import com.zendeno.core.model.ThreadRecord;
import com.zendeno.core.snapshot.ClassDescRegistry;
import com.zendeno.core.snapshot.MethodDescStore;
import com.zendeno.core.snapshot.NullData;
import com.zendeno.core.snapshot.ProbeConfigData;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.core.snapshot.SnapshotHeader;
import com.zendeno.core.snapshot.TelemetryData.AdditionalInfo;
import com.zendeno.core.snapshot.ValueLookup;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Base of the clients: one thread connects, then serves the queued requests in turn. A request the
 * loaded snapshot answers itself (SnapshotSource.isDirectRequest) is answered in this process; any
 * other goes to the agent, and its reply passes the snapshot on the way back. Replies are reported
 * as events to the request's own listener, or else to the client's.
 */
public abstract class ClientBase extends Thread implements NodeRegistry, ModelListener {
    /**
     * Replies keep the payload times the agent sent when this is set (-Dzendeno.disableNormalization=true).
     */
    public static final boolean DISABLE_NORMALIZATION = Boolean.getBoolean("zendeno.disableNormalization");

    private final AgentConfig config;
    private final LinkedList<ClientRequest> requests = new LinkedList<>();
    private final Object resultLock = new Object();
    private SnapshotSource analysis;
    private volatile boolean stopped;
    private volatile boolean canceled;
    private volatile boolean connected;
    private DataOutputStream out;
    private InputStream in;

    protected File loadDirectory;
    protected int version;
    protected final Map<Long, ThreadRecord> threadMap = new HashMap<>();
    protected final SpecialData reader = new SpecialData();

    private final ClassDescRegistry classRegistry = new ClassDescRegistry();
    private final MethodDescStore methodStore = new MethodDescStore(classRegistry);
    private final SnapshotHeader monitorUsage = new SnapshotHeader(new CallTree());

    // The descriptions of the additional telemetry series, kept per session: TelemetryData reads
    // them when it decodes the series and adds the ones a recording defines itself.
    // The probe descriptors that cacheable replies name by id.
    private final NodeRegistry nodeRegistry = new NodeRegistry.NodeRegistryImpl();
    private List<AdditionalInfo> intSeriesInfos = new ArrayList<>();
    private List<AdditionalInfo> longSeriesInfos = new ArrayList<>();
    private List<AdditionalInfo> secondaryLongSeriesInfos = new ArrayList<>();
    // Whether the client serves a live VM or recorded data, and the probes it leaves out.
    protected BaseConnection.Mode listener = BaseConnection.Mode.LIVE;
    protected ProbeBitmap probeRemover;
    private CallTreeBuilder probeStore;
    // The monitor events the session's snapshot keeps next to its call tree.
    private final SnapshotState snapshotReader = new SnapshotState();
    // What the profiled VM can do; a subclass may replace it once it knows more.
    protected CapabilityInfo capabilities;
    // The probes the agent described, by name, as the last probe descriptions reply listed them.
    private final Map<String, FrontendProbeMetaData> probes = new LinkedHashMap<>();

    /**
     * Extra data of a session that the client does not interpret, kept as read.
     */
    public static class SpecialData {
        private byte[] data = new byte[0];

        public void read(DataInput in, int version) throws IOException {
            data = new byte[in.readInt()];
            in.readFully(data);
        }

        public byte[] getData() {
            return data;
        }
    }

    protected ClientBase(AgentConfig config, boolean daemon) {
        super("zendeno_AgentCommunication");
        this.config = config;
        setDaemon(daemon);
        this.capabilities = createStore();
    }

    // ---- the subclass's transport

    protected abstract boolean connect();

    protected abstract void disconnect();

    public abstract int getPort();

    protected abstract boolean isLoopbackConnection();

    protected void setStreams(DataOutputStream out, InputStream in) {
        this.out = out;
        this.in = in;
    }

    /**
     * Whether a lost connection may be opened again; a live client may.
     */
    public boolean shouldReconnect() {
        return true;
    }

    /**
     * Starts serving; a loader starts the client thread only once its data is ready.
     */
    public void startLoading() {
        start();
    }

    // ---- hooks of the connection thread

    protected void onPrepare() {
    }

    /**
     * Whether the other side takes the handshake; an answer it cannot read throws.
     */
    protected boolean isValid() throws IOException {
        return handshake(new RequestOutput(out), new ReplyInput(in));
    }

    /**
     * The subclass's opening exchange with the agent, before the status is read; false ends the
     * connection.
     */
    protected boolean handshake(RequestOutput output, ReplyInput input) throws IOException {
        return true;
    }

    /**
     * Reads the protocol version of the session; the agent sends it first.
     */
    protected void loadStatus() throws IOException {
        version = new AgentInput(in).readInt();
    }

    /**
     * Whether the connection is established once the status is read; false when the subclass
     * reports that itself.
     */
    protected boolean isReady() throws IOException {
        return initializeSession();
    }

    /**
     * Sets up the session once the status is read; false when the established connection is
     * reported later, with the agent's reply.
     */
    protected boolean initializeSession() throws IOException {
        return true;
    }

    /**
     * Asks for the session's data right after connecting; false when there is nothing to ask for.
     */
    protected boolean requestLoadData() {
        return false;
    }

    protected void onFinish() {
    }

    protected void onClose() {
    }

    protected void onReset() {
    }

    /**
     * Whether the replies of a request come as a stream that the agent ends itself.
     */
    protected boolean isStreaming() {
        return true;
    }

    /**
     * Whether the client takes the request at all.
     */
    protected boolean canHandle(ClientRequest request) {
        return !stopped;
    }

    // ---- the connection thread

    @Override
    public void run() {
        try {
            onPrepare();
            if (!connect()) {
                return;
            }
            connected = true;
            boolean valid;
            try {
                valid = isValid();
            } catch (IOException e) {
                // Whatever listens on the port does not answer in the agent's protocol.
                fireEvent(new AgentComEvent(this, AgentComEvent.EventType.INVALID_LIBRARY_VERSION_ANSWER, null));
                return;
            }
            if (!valid) {
                return;
            }
            loadStatus();
            if (isReady()) {
                fireEvent(new AgentComEvent(this, AgentComEvent.EventType.CONNECTION_ESTABLISHED, null));
            }
            requestLoadData();
            ClientRequest request;
            while ((request = nextRequest()) != null) {
                // A cancel ends the request it was meant for only.
                canceled = false;
                ProfilingData data = processMessage(processRequest(request), request);
                if (data != null) {
                    data.setCommandType(request.commandType);
                    dispatchEvent(new AgentComEvent(this, AgentComEvent.EventType.DATA_AVAILABLE, data), request);
                }
                afterDispatch(request);
            }
            onFinish();
        } catch (IOException e) {
            if (!stopped) {
                fireEvent(new AgentComEvent(this, AgentComEvent.EventType.CONNECTION_LOST, null));
            }
        } finally {
            connected = false;
            disconnect();
        }
    }

    private ClientRequest nextRequest() {
        synchronized (requests) {
            while (!stopped && requests.isEmpty()) {
                try {
                    requests.wait();
                } catch (InterruptedException e) {
                    return null;
                }
            }
            return stopped ? null : requests.poll();
        }
    }

    /**
     * Queues a request without an argument.
     */
    public void publishEvent(CommandType commandType) {
        queueRequest(new ClientRequest(commandType, null, null, null));
    }

    protected boolean queueRequest(ClientRequest request) {
        if (!canHandle(request)) {
            return false;
        }
        synchronized (requests) {
            requests.add(request);
            requests.notifyAll();
        }
        return true;
    }

    /**
     * The reply to a request: the snapshot answers its own requests in this process, any other
     * request goes to the agent and its reply passes the snapshot on the way back.
     */
    protected ProfilingData processRequest(ClientRequest request) throws IOException {
        SnapshotSource source;
        synchronized (resultLock) {
            source = analysis;
        }
        if (source != null && source.isDirectRequest(request.commandType, request.agentCommand)) {
            return dispatchRequest(request);
        }
        ProfilingData data = sendRequest(request);
        return source != null && data != null ? source.transformResult(data) : data;
    }

    /**
     * The answer of the loaded snapshot; null without one.
     */
    public ProfilingData dispatchRequest(ClientRequest request) throws IOException {
        SnapshotSource source;
        synchronized (resultLock) {
            source = analysis;
        }
        return source != null ? source.handleRequest(request.commandType, request.agentCommand) : null;
    }

    /**
     * Sends the request to the agent, its code then its argument, and reads the reply.
     */
    protected ProfilingData sendRequest(ClientRequest request) throws IOException {
        RequestOutput output = new RequestOutput(out);
        output.writeInt(request.commandType.getId());
        if (request.agentCommand != null) {
            request.agentCommand.writeTo(output, version);
        }
        output.flush();
        ProfilingData response = createResponse(request);
        response.readFrom(new ReplyInput(in), version);
        return response;
    }

    /**
     * The object that reads the reply of the request; a request without a reply of its own gets one
     * that reads nothing.
     */
    public ProfilingData createResponse(ClientRequest request) throws IOException {
        return new NullData();
    }

    /**
     * Lets a reply enter its descriptors into the client's registries.
     */
    protected ProfilingData processMessage(ProfilingData data, ClientRequest request) throws IOException {
        if (data != null) {
            data.handle(classRegistry, methodStore);
            applyMethodIds(methodStore);
        }
        if (data instanceof ProbeConfigData) {
            synchronized (probes) {
                probes.clear();
                probes.putAll(((ProbeConfigData)data).getProbesByName());
            }
        }
        return data;
    }

    /**
     * Maps the method ids of the descriptors once the session's own ids are known.
     */
    protected void applyMethodIds(MethodDescStore methods) {
    }

    protected void afterDispatch(ClientRequest request) {
        if (!isStreaming()) {
            finishRequest(request);
        }
    }

    /**
     * Ends the request: its listener, or else the client's, learns that it has been processed.
     */
    protected void finishRequest(ClientRequest request) {
        dispatchEvent(new AgentComEvent(this, AgentComEvent.EventType.COMMAND_PROCESSED, null), request);
    }

    private void dispatchEvent(AgentComEvent event, ClientRequest request) {
        if (request.callback != null) {
            request.callback.onEvent(event);
        } else {
            fireEvent(event);
        }
    }

    protected void fireEvent(AgentComEvent event) {
        if (config != null) {
            config.onEvent(event);
        }
    }

    public void close() {
        stopped = true;
        synchronized (requests) {
            requests.clear();
            requests.notifyAll();
        }
        onClose();
        closeRecording();
        disconnect();
    }

    public void reset() {
        canceled = false;
        synchronized (threadMap) {
            threadMap.clear();
        }
        onReset();
    }

    public boolean isStopped() {
        return stopped;
    }

    public boolean isJfr() {
        return false;
    }

    protected static void pause(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Reports how far the work that runs for the client, such as loading a recording, has come.
     */
    public void progress(ProgressState state, int percent) {
        fireEvent(new AgentComEvent(this, new ProgressInfo(state, percent, false)));
    }

    public void cancel() {
        canceled = true;
    }

    public boolean isCanceled() {
        return canceled || stopped;
    }

    // ---- the loaded snapshot

    public void setHeapAnalysis(SnapshotSource analysis) {
        synchronized (resultLock) {
            this.analysis = analysis;
        }
    }

    protected SnapshotSource awaitResult() {
        synchronized (resultLock) {
            return analysis;
        }
    }

    /**
     * Releases the loaded snapshot and the files it holds.
     */
    protected void closeRecording() {
        SnapshotSource source;
        synchronized (resultLock) {
            source = analysis;
            analysis = null;
        }
        if (source != null) {
            try {
                source.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public ClassDescRegistry classRegistry() {
        return classRegistry;
    }

    public MethodDescStore methodStore() {
        return methodStore;
    }

    public SnapshotHeader getMonitorUsage() {
        return monitorUsage;
    }

    // ---- the session as a snapshot sees it

    /**
     * What the profiled VM can do; a full JVMTI set until the subclass knows better.
     */
    protected CapabilityInfo createStore() {
        return JvmtiCapabilities.createDefault();
    }

    @Override
    public CapabilityInfo getCapabilityInfo() {
        return capabilities;
    }

    /**
     * Queues a request without its own listener: its reply is reported to the client's listener.
     */
    public void execute(CommandType commandType, ObjectReadable argument) {
        queueRequest(new ClientRequest(commandType, argument, null, null));
    }

    /**
     * Ends the client; with wait set, also waits until its thread has ended.
     */
    public void shutdown(boolean wait) throws IOException, InterruptedException {
        close();
        if (wait && isAlive() && Thread.currentThread() != this) {
            join();
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public int getVersion() {
        return version;
    }

    /**
     * The class filter the session's data was recorded with; a client that reads no session
     * settings has the default one.
     */
    public FilterLevel getSettings() {
        return FilterLevel.DEFAULT;
    }

    /**
     * How the session records method calls; the client's own data has no setting of its own, so
     * it is sampling.
     */
    public MethodCallRecordingType getProfilingOptions() {
        return MethodCallRecordingType.SAMPLING;
    }

    /**
     * The names of the known threads, by thread id.
     */
    public Map<Integer, String> getThreadNames() {
        Map<Integer, String> names = new LinkedHashMap<>();
        synchronized (threadMap) {
            for (ThreadRecord thread : threadMap.values()) {
                names.put((int)thread.getThreadId(), thread.getThreadName());
            }
        }
        return names;
    }

    public Map<String, FrontendProbeMetaData> getProbes() {
        synchronized (probes) {
            return new LinkedHashMap<>(probes);
        }
    }

    /**
     * The descriptions of the additional telemetry series the session records.
     */
    public List<AdditionalInfo> getTelemetryEvents() {
        List<AdditionalInfo> events = new ArrayList<>(intSeriesInfos);
        events.addAll(longSeriesInfos);
        events.addAll(secondaryLongSeriesInfos);
        return events;
    }

    /**
     * The values a snapshot keeps for lookups by key; a client without a loaded recording has none.
     */
    public ValueLookup getClassInfo() {
        return null;
    }

    /**
     * The length of the recorded data in seconds; a client that loaded no recording knows none.
     */
    public long getDurationSeconds() {
        return 0;
    }

    /**
     * The time the recorded data reaches, in milliseconds from its start.
     */
    public long getEndTime() {
        return getDurationSeconds() * 1000;
    }

    public long getCurrentTime() {
        return getEndTime();
    }

    /**
     * The start of the recorded data in seconds; a client that loaded no recording knows none.
     */
    public long getStartSeconds() {
        return 0;
    }

    public long getActiveDuration() {
        return getDurationSeconds() - getStartSeconds();
    }

    /**
     * Whether the loaded snapshot holds heap objects; a client without a heap snapshot holds none.
     */
    public boolean hasSamples() {
        return false;
    }

    /**
     * The method and class names of the loaded recording; a client without one has none.
     */
    public MethodMappingProvider getMethodMappingProvider() {
        return null;
    }

    public ThreadRecord findThread(long threadId) {
        synchronized (threadMap) {
            return threadMap.get(threadId);
        }
    }

    /**
     * The frames of the agent's stream, by id; made on first use.
     */
    public synchronized CallTreeBuilder getTable() {
        if (probeStore == null) {
            probeStore = createProbeStore();
        }
        return probeStore;
    }

    protected CallTreeBuilder createProbeStore() {
        return new ArrayTable(this);
    }

    public SnapshotState getSnapshotReader() {
        return snapshotReader;
    }

    /**
     * The descriptor of the probe an event belongs to: its own, or the one the client knows by the
     * event's id.
     */
    public ProbeDescriptor resolveProbe(ProbeEvent event) {
        Object descriptor = event.getDescriptor();
        if (descriptor instanceof ProbeDescriptor) {
            return (ProbeDescriptor)descriptor;
        }
        return getNode(event.getId());
    }

    /**
     * The descriptor of a probe the agent names by its id.
     */
    protected ProbeDescriptor createProbe(int id, boolean enabled) {
        return new ProbeDescriptor(id, null);
    }

    @Override
    public ProbeDescriptor getNode(int nodeId) {
        return nodeRegistry.getNode(nodeId);
    }

    @Override
    public void setNodeName(int id, String name) {
        nodeRegistry.setNodeName(id, name);
    }

    @Override
    public ProbeDescriptor getNodeByName(String className) {
        return nodeRegistry.getNodeByName(className);
    }

    public List<AdditionalInfo> getIntSeriesInfos() {
        return intSeriesInfos;
    }

    public void setIntSeriesInfos(List<AdditionalInfo> infos) {
        this.intSeriesInfos = infos;
    }

    public List<AdditionalInfo> getLongSeriesInfos() {
        return longSeriesInfos;
    }

    public void setLongSeriesInfos(List<AdditionalInfo> infos) {
        this.longSeriesInfos = infos;
    }

    public List<AdditionalInfo> getSecondaryLongSeriesInfos() {
        return secondaryLongSeriesInfos;
    }

    public void setSecondaryLongSeriesInfos(List<AdditionalInfo> infos) {
        this.secondaryLongSeriesInfos = infos;
    }

    protected static final class RequestOutput extends IndexWriter implements DataCursor {
        RequestOutput(DataOutputStream out) {
            super(out);
        }
    }

    protected static final class ReplyInput extends AgentInput implements AgentEvent {
        ReplyInput(InputStream in) {
            super(in);
        }
    }
}
