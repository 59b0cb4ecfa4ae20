/*
 * Turns the agent's asynchronous message protocol into blocking calls. Each query sends a command
 * through the DebugFlags agent, then waits on a one-shot CountDownLatch until onEvent delivers the
 * reply. execute is synchronized: it clears lastResponse, records requestType, and returns
 * whatever the DATA_AVAILABLE event stored, or null if the agent is not alive or a failure opened
 * the latch. onEvent also opens the latch when the connection is established and on every failure
 * event; failures set connectFailed so that connect can throw. The query methods translate API
 * parameters such as Aggregation, Liveness, ThreadStatus and descriptors into request messages and
 * cast the reply to the expected data type.
 */
package com.zendeno.core.b.connection;

import com.zendeno.agent.io.ProfileSerializable;
import com.zendeno.api.platform.connection.Connection;
import com.zendeno.api.platform.data.AllocationHotspots;
import com.zendeno.api.platform.data.CpuHotspots;
import com.zendeno.api.platform.data.ProbeInfo;
import com.zendeno.api.platform.data.RecordedHeapUsage;
import com.zendeno.api.platform.descriptors.Descriptor;
import com.zendeno.api.platform.parameters.Aggregation;
import com.zendeno.api.platform.parameters.Liveness;
import com.zendeno.api.platform.parameters.ThreadStatus;
import com.zendeno.api.platform.structures.HeapValue;
import com.zendeno.api.platform.structures.ProfilingValue;
import com.zendeno.api.platform.structures.ThreadInfo;
import com.zendeno.api.platform.structures.Tree;
import com.zendeno.core.config.CommandType;
import com.zendeno.core.config.EventKind;
import com.zendeno.core.config.DebugFlags;
import com.zendeno.core.connection.ProbeInfoImpl;
import com.zendeno.core.data.AllocationData2;
import com.zendeno.core.data.ClassCountData;
import com.zendeno.core.data.ClassRegistry;
import com.zendeno.core.data.CpuHotspotData;
import com.zendeno.core.data.HeapUsageData;
import com.zendeno.core.data.MethodDescRegistry;
import com.zendeno.core.data.ObjectTreeData;
import com.zendeno.core.data.ProbeSection;
import com.zendeno.core.data.ProbeDescriptionsResponse;
import com.zendeno.core.comm.data.ProfilingBuffer;
import com.zendeno.core.data.ProfilingData;
import com.zendeno.core.data.SingleNodeData;
import com.zendeno.core.data.ThreadDescriptionsResponse;
import com.zendeno.core.data.TimedCallTreeMessage;
import com.zendeno.core.comm.data.TreeLabelData;
import com.zendeno.core.model.events.AgentComEvent;
import com.zendeno.core.comm.event.ConnectionListener;
import com.zendeno.core.comm.messages.AllObjectsRequest;
import com.zendeno.core.comm.messages.BooleanRequest;
import com.zendeno.core.comm.messages.CallTreeRequest;
import com.zendeno.core.comm.messages.ClassFilter;
import com.zendeno.core.comm.messages.CpuHotspotRequest;
import com.zendeno.core.messages.GroupingMode;
import com.zendeno.core.messages.LivenessMode;
import com.zendeno.core.comm.messages.PayloadHotspotRequest;
import com.zendeno.core.comm.messages.ProbeRecordingRequest;
import com.zendeno.core.messages.ProbeSequence;
import com.zendeno.core.comm.message.ThreadState;
import com.zendeno.core.messages.SessionParameters;
import com.zendeno.core.recording.HotSpotMode;
import com.zendeno.core.comm.messages.allocation.AllocationHotspotRequest;
import com.zendeno.core.comm.messages.allocation.AllocationTreeRequest;
import com.zendeno.core.analysis.BaseConnection;
import com.zendeno.core.engine.AnalysisOptions;
import com.zendeno.core.heap2.CallTreeNode2;
import com.zendeno.core.heap2.FrameLocation;
import com.zendeno.core.heap2.FrameRef;
import com.zendeno.core.heap2.FrameType;
import com.zendeno.core.heap2.HeapItem2;
import com.zendeno.core.heap2.Hotspot;
import com.zendeno.core.heap2.ThreadRecord;
import com.zendeno.core.heap2.TreeLabel;
import com.zendeno.core.model.ClassFilterEntry;
import com.zendeno.core.model.HeapItemType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

public class NativeConnection implements Connection, ConnectionListener, Session {
    /**
     * Every command and registry lookup goes through this agent. It is not assigned in this class,
     * so it has to be set before any method runs.
     */
    protected DebugFlags agent;
    /**
     * Set by handleConnectionFailure and never reset in this class; connect checks it after its
     * latch opens.
     */
    protected boolean connectFailed = false;

    /**
     * Guards CONNECTION_ESTABLISHED so the latch is released only for the first such event after
     * connect clears this flag.
     */
    private volatile boolean connected;
    /**
     * Single latch shared by connect, closeAndWait and execute. Each of them creates a fresh
     * count-one latch before sending, and releaseLatch opens whichever latch is current.
     */
    private CountDownLatch connectLatch;

    private ConnectionListener listener;

    /**
     * Reply slot written by onEvent for DATA_AVAILABLE and read by execute after its latch opens.
     */
    private ProfilingData lastResponse;
    private ProbeInfoImpl probeInfo;
    /**
     * Kept from the last getPayloadHotspots call so getPayloadHotspotBacktrace can repeat that
     * query for a single hotspot id; it is null until that call runs.
     */
    private PayloadHotspotRequest hotspotRequest;
    /**
     * Command of the request now in flight; onEvent uses it to accept a ThreadDescriptionsResponse
     * only when thread descriptions were asked for.
     */
    private CommandType requestType;

    /**
     * Collects labels from every TreeLabelData message; entries are only appended and never
     * cleared in this class.
     */
    protected final List<TreeLabel> threadDescriptors = new ArrayList<>();

    @Override
    public void close() {
        try {
            agent.disconnect(false);
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * The latch is created before disconnecting so an event that arrives during the disconnect
     * still counts. The method returns only once some event, such as a failure event, opens the
     * latch.
     */
    public void closeAndWait() {
        createLatch();
        close();
        awaitLatch();
    }

    /**
     * Blocks until onEvent sees CONNECTION_ESTABLISHED or a failure event. The latch must exist
     * before agent.connect so an early event is not lost, and clearing connected lets a reconnect
     * release the latch again.
     */
    public void connect() throws IOException {
        connected = false;
        createLatch();
        agent.connect();
        awaitLatch();

        // A failure event opens the latch as well, so this flag is what tells the two outcomes
        // apart.
        if (connectFailed) {
            throw new IOException("Could not connect to agent");
        }
    }

    @Override
    public DebugFlags getAgent() {
        return agent;
    }

    @Override
    public void recordCpuData(boolean enable) {
        // Thread recording is switched together with CPU recording, thread first. Both commands go
        // straight to the agent, without the latch wait that execute uses.
        agent.execute(CommandType.SET_RECORD_THREAD, new BooleanRequest(enable));
        agent.execute(CommandType.SET_RECORD_CPU, new BooleanRequest(enable));
    }

    @Override
    public void recordAllocations(boolean enable) {
        agent.execute(CommandType.SET_RECORD_ALLOC, new BooleanRequest(enable));
    }

    @Override
    public void recordPayload(boolean enable, String filter) {
        agent.execute(CommandType.SET_RECORD_PROBE_DATA, new ProbeRecordingRequest(filter, enable, false, null));
    }

    @Override
    public ProbeInfo getProbeInfo() {
        // Probe descriptions are fetched once; later calls reuse the cached ProbeInfoImpl without
        // asking the agent again.
        if (probeInfo == null) {
            Map probes = agent.getProbes();
            probeInfo = new ProbeInfoImpl(probes);
        }
        return probeInfo;
    }

    /**
     * Asks for total heap usage and keeps only the last entry of the reply's list; for example,
     * with three entries the third is returned. An empty list yields null.
     */
    public ClassCountData.Entry getLastHeapSnapshot() {
        ClassCountData response = (ClassCountData) execute(CommandType.TOTAL_HEAP_USAGE, new AllObjectsRequest(true));
        List<ClassCountData.Entry> entries = response.getEntries();
        if (entries.isEmpty()) {
            return null;
        } else {
            return entries.getLast();
        }
    }

    @Override
    public Set<HeapValue> getTotalHeapUsage() {
        ClassCountData.Entry entry = getLastHeapSnapshot();
        if (entry == null) {
            return Collections.emptySet();
        } else {
            // Copies the snapshot's classes into a new HashSet, so the caller gets its own set
            // rather than the entry's.
            return new HashSet<>(entry.getClasses());
        }
    }

    @Override
    public RecordedHeapUsage getRecordedHeapUsage(boolean sinceLastRetrieval) {
        // When sinceLastRetrieval is true, RESET_GC_ALLOCATIONS is sent before the query, so it
        // reaches the agent ahead of it.
        resetGcAllocations(sinceLastRetrieval);
        HeapUsageData heapUsageData = (HeapUsageData) execute(CommandType.HEAP_USAGE, null);
        return heapUsageData;
    }

    /**
     * Uses sendRequest rather than execute, so nothing waits for a reply to the reset and
     * lastResponse is left untouched.
     */
    private void resetGcAllocations(boolean sinceLastRetrieval) {
        if (sinceLastRetrieval) {
            sendRequest(CommandType.RESET_GC_ALLOCATIONS, null);
        }
    }

    @Override
    public Tree getAllocationTree(Aggregation aggregation, Liveness liveness, Descriptor[] classOrArrayDescriptors,
                                  boolean sinceLastRetrieval) {
        resetGcAllocations(sinceLastRetrieval);
        ClassFilter allocationFilter = toAllocationFilter(classOrArrayDescriptors);
        // Aggregation and liveness are mapped by name into the agent's grouping and liveness
        // modes; only the header of the reply is returned as the tree.
        ObjectTreeData objectTreeData = (ObjectTreeData) execute(CommandType.ALLOCATION_UPDATE,
                new AllocationTreeRequest(true, GroupingMode.fromName(aggregation.getName()), LivenessMode.fromValue(liveness.getName()), null,
                        null, allocationFilter, true, null));
        return objectTreeData.getHeader();
    }

    @Override
    public Tree getAllocationTree(Aggregation aggregation, Liveness liveness, String filter, boolean sinceLastRetrieval) {
        resetGcAllocations(sinceLastRetrieval);
        // A null filter string means no class filter; any other string, including an empty one, is
        // wrapped in a ClassFilter.
        ClassFilter allocationFilter = ClassFilter.EMPTY;
        if (filter != null) {
            allocationFilter = new ClassFilter(filter);
        }
        ObjectTreeData objectTreeData = (ObjectTreeData) execute(CommandType.ALLOCATION_UPDATE,
                new AllocationTreeRequest(true, GroupingMode.fromName(aggregation.getName()), LivenessMode.fromValue(liveness.getName()), null,
                        null, allocationFilter, true, null));
        return objectTreeData.getHeader();
    }

    /**
     * A null array gives ClassFilter.EMPTY, an empty array gives a filter with no entries, and any
     * element that is not a ClassRecord rejects the whole call. The resulting filter also carries
     * every class desc the registry currently holds.
     */
    private ClassFilter toAllocationFilter(Descriptor[] classOrArrayDescriptors) {
        ClassFilter allocationFilter = ClassFilter.EMPTY;
        if (classOrArrayDescriptors != null) {
            ClassFilterEntry[] classOrArrayRecords = new ClassFilterEntry[classOrArrayDescriptors.length];
            for (int i = 0; i < classOrArrayDescriptors.length; ++i) {
                if (!(classOrArrayDescriptors[i] instanceof com.zendeno.core.heap2.ClassRecord)) {
                    throw new IllegalArgumentException(
                            "classOrArrayDescriptors can only contain instances of type ClassDescriptor");
                }
                HeapItem2 item = new HeapItem2((com.zendeno.core.heap2.ClassRecord) classOrArrayDescriptors[i]);
                // Instances go by their class id, array types by their type alone (class id 0).
                classOrArrayRecords[i] = new ClassFilterEntry(HeapItemType.fromCode(item.getKind().getCode()),
                        item.getKind() == com.zendeno.core.heap2.HeapItemType.INSTANCE ? item.getObjectId() : 0);
            }
            allocationFilter = new ClassFilter(classOrArrayRecords, Arrays.asList(agent.getClassRegistry().getClassDescs()));
        }
        return allocationFilter;
    }

    @Override
    public Tree getAllocationHotspotBacktrace(ProfilingValue node) {
        // Rebuilds a one-frame stack from the node's method id and line number. The node must be a
        // CallTreeNode2, or the cast throws a ClassCastException.
        ProbeSequence callStack = new ProbeSequence(Collections.singletonList(new FrameLocation(((CallTreeNode2) node).getMethodId(), node.getLineNumber())), 0, 0);
        SingleNodeData nodeData = (SingleNodeData) execute(CommandType.EXPAND_ALLOCATION_HOTSPOT_NODE, callStack);
        return nodeData.getNode();
    }

    @Override
    public AllocationHotspots getAllocationHotspots(Aggregation aggregation, Liveness liveness,
                                                    Descriptor[] classOrArrayDescriptors, boolean sinceLastRetrieval, boolean separateByJitCompilation) {
        resetGcAllocations(sinceLastRetrieval);
        ClassFilter allocationFilter = toAllocationFilter(classOrArrayDescriptors);
        return (AllocationData2) execute(CommandType.ALLOCATION_HOTSPOT_UPDATE,
                new AllocationHotspotRequest(true, GroupingMode.fromName(aggregation.getName()), LivenessMode.fromValue(liveness.getName()), null,
                        allocationFilter, toSeparationMode(separateByJitCompilation), false, null));
    }

    @Override
    public AllocationHotspots getAllocationHotspots(Aggregation aggregation, Liveness liveness, String filter,
                                                    boolean sinceLastRetrieval, boolean separateByJitCompilation) {
        resetGcAllocations(sinceLastRetrieval);
        ClassFilter allocationFilter = ClassFilter.EMPTY;
        if (filter != null) {
            allocationFilter = new ClassFilter(filter);
        }
        return (AllocationData2) execute(CommandType.ALLOCATION_HOTSPOT_UPDATE,
                new AllocationHotspotRequest(true, GroupingMode.fromName(aggregation.getName()), LivenessMode.fromValue(liveness.getName()), null,
                        allocationFilter, toSeparationMode(separateByJitCompilation), false, null));
    }

    @Override
    public Tree getPayloadHotspotBacktrace(ProfilingValue node) {
        // The primary count value serves as the hotspot id, both to narrow the request and to pick
        // the entry out of the reply. getPayloadHotspots must have run first, because this reuses
        // that stored request and overwrites its hotspot ids.
        int nodeId = ((Hotspot) node).getPrimaryCountValue();
        hotspotRequest.setHotspotIds(Collections.singleton(nodeId));
        ProbeSection response = (ProbeSection) execute(CommandType.PAYLOAD_HOTSPOT_UPDATE, hotspotRequest);
        Hotspot result = response.getEntry(nodeId);
        Tree tree = null;
        // Returns null when the reply has no entry for the id or the entry has no tree pair;
        // otherwise it returns the pair's active tree.
        if (result != null && result.getTreePair() != null) {
            tree = result.getTreePair().getActiveTree();
        }
        return tree;
    }

    @Override
    public Collection<? extends ProfilingValue> getPayloadHotspots(String filter, Collection<ThreadInfo> threads,
                                                                   Aggregation aggregation, ThreadStatus threadStatus) {
        // The request is stored so that later backtraces reuse the same grouping, thread, status
        // and filter settings.
        hotspotRequest = new PayloadHotspotRequest(GroupingMode.fromName(aggregation.getName()), toHandleSet(threads),
                ThreadState.fromKey(threadStatus.getName()), filter, null, null);
        ProbeSection data = (ProbeSection) execute(CommandType.PAYLOAD_HOTSPOT_UPDATE, hotspotRequest);
        return data.getEntries();
    }

    @Override
    public CpuHotspots getCpuHotspots(Collection<ThreadInfo> selectedThreads, Aggregation aggregation,
                                      ThreadStatus status, boolean separateByJitCompilation) {
        return (CpuHotspotData) execute(CommandType.HOTSPOT_TREE_UPDATE,
                new CpuHotspotRequest(GroupingMode.fromName(aggregation.getName()), toHandleSet(selectedThreads), null,
                        ThreadState.fromKey(status.getName()), toSeparationMode(separateByJitCompilation), false, null));
    }

    @Override
    public Tree getCpuTree(Collection<ThreadInfo> selectedThreads, Aggregation aggregation, ThreadStatus status) {
        TimedCallTreeMessage treeMessage = (TimedCallTreeMessage) execute(CommandType.INVOCATION_TREE_UPDATE,
                new CallTreeRequest(GroupingMode.fromName(aggregation.getName()), null,
                        toHandleSet(selectedThreads), null, null, ThreadState.fromKey(status.getName()), true));
        // The reply's times are shifted by the VM start time before the tree is handed out.
        treeMessage.shiftVmStartTime(agent.getVmStartTime());
        return treeMessage.getCallTree();
    }

    @Override
    public Collection<ThreadInfo> getThreadInfos() {
        ThreadDescriptionsResponse response = (ThreadDescriptionsResponse) execute(CommandType.THREAD_DESCRIPTIONS, null);
        // execute returns null when the agent is not alive or when a failure event opened the
        // latch without data.
        if (response == null) {
            return null;
        }
        response.shiftVmStartTime(agent.getVmStartTime());
        // The raw cast through Collection lets the thread list be returned as ThreadInfo; no
        // element is checked or copied.
        return (Collection<ThreadInfo>) (Collection) response.getThreads();
    }

    @Override
    public Tree getCpuHotspotBacktrace(ProfilingValue node) {
        ProbeSequence callStack = new ProbeSequence(Collections.singletonList(new FrameLocation(((CallTreeNode2) node).getMethodId(), node.getLineNumber())), 0, 0);
        SingleNodeData nodeData = (SingleNodeData) execute(CommandType.EXPAND_HOTSPOT_NODE, callStack);
        return nodeData.getNode();
    }

    /**
     * A null collection is passed through as null. Otherwise only ThreadRecord instances are kept
     * and all others are dropped, so a collection with no ThreadRecord yields an empty set, not
     * null.
     */
    private static Set<ThreadRecord> toHandleSet(Collection<ThreadInfo> selectedThreads) {
        if (selectedThreads == null) {
            return null;
        }
        Set<ThreadRecord> handles = new HashSet<>();
        for (ThreadInfo t : selectedThreads) {
            if (t instanceof ThreadRecord) {
                handles.add((ThreadRecord) t);
            }
        }
        return handles;
    }

    public void sendRequest(CommandType commandType, ProfileSerializable profileSerializable) {
        agent.execute(commandType, profileSerializable);
    }

    @Override
    public boolean isAvailable() {
        return agent.isAvailable();
    }

    @Override
    public synchronized ProfilingData execute(CommandType commandType, ProfileSerializable profileSerializable) {
        lastResponse = null;
        requestType = commandType;
        if (isAgentAlive()) {
            createLatch();
            agent.execute(commandType, profileSerializable);
            awaitLatch();
        }
        return lastResponse;
    }

    public boolean isAgentAlive() {
        // The agent must be a BaseConnection; any other DebugFlags implementation fails this cast.
        return ((BaseConnection) agent).isAlive();
    }

    private void createLatch() {
        connectLatch = new CountDownLatch(1);
    }

    /**
     * An interrupt is printed and swallowed, so the caller carries on as if the latch had opened,
     * and lastResponse may still be null.
     */
    private void awaitLatch() {
        try {
            connectLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing before any latch has been created. A countDown on a latch that is already open
     * has no effect, so repeated events change nothing.
     */
    protected final void releaseLatch() {
        if (connectLatch != null) {
            connectLatch.countDown();
        }
    }

    /**
     * The default path is not checked for existence here; whatever File results is returned as is.
     */
    protected static File resolveConfigFile(File file) {
        if (file == null) {
            file = new File(System.getProperty("user.home"),
                    ".zendeno16/zendeno_config.xml");
        }
        return file;
    }

    @Override
    public void onEvent(AgentComEvent event) {
        if (listener != null) {
            listener.onEvent(event);
        }

        AgentComEvent.EventType eventType = event.getType();

        switch (eventType) {
            case CONNECTION_ESTABLISHED:
                // Only the first establishment after connect releases the latch; repeats are
                // ignored.
                if (!connected) {
                    connected = true;
                    releaseLatch();
                }
                break;
            case TIMED_OUT:
            // All of these failure kinds are handled alike: disconnect if still connected, record
            // the failure and release any waiter.
            case WRONG_LIBRARY_VERSION:
            case INVALID_LIBRARY_VERSION_ANSWER:
            case NO_VALID_PORT:
            case UNKNOWN_HOST:
            case UNRECOVERABLE_ERROR:
            case CONNECTION_LOST:
                handleConnectionFailure(eventType);
                break;
            case RETRYING:
                // Only reported; a caller waiting on the latch keeps blocking.
                System.err.println("ZendeNo> Could not open a connection to the native agent. Retrying.");
                break;
            case DATA_AVAILABLE:
                ProfilingData data = event.getData();
                // Thread descriptions that arrive while another command is pending are dropped, so
                // they are not taken as that command's reply.
                if (requestType != CommandType.THREAD_DESCRIPTIONS && data instanceof ThreadDescriptionsResponse) {
                    break;
                }
                // Thread labels are collected but do not release the latch; the waiter keeps
                // waiting for its actual reply.
                if (data instanceof TreeLabelData) {
                    TreeLabelData nameResponse = (TreeLabelData) data;
                    threadDescriptors.addAll(nameResponse.getLabels());
                    break;
                }
                // Probe descriptions and session parameters are ignored here as well, and the
                // latch stays closed.
                if (data instanceof ProbeDescriptionsResponse) {
                    break;
                }
                if (data instanceof SessionParameters) {
                    break;
                }
                // Any other data counts as the reply. It is stored before the latch is released,
                // so execute reads it once await returns.
                lastResponse = data;
                releaseLatch();
                break;
        }
    }

    public List<TreeLabel> getThreadDescriptors() {
        return threadDescriptors;
    }

    /**
     * Disconnects only if the agent is still connected, then marks the failure and opens the latch
     * so a blocked connect or execute returns; execute then yields null.
     */
    protected final void handleConnectionFailure(AgentComEvent.EventType eventType) {
        if (agent.isConnected()) {
            try {
                agent.disconnect(false);
            } catch (IOException | InterruptedException e) {
                e.printStackTrace();
            }
        }
        connectFailed = true;
        releaseLatch();
    }

    /**
     * Looks up the method desc by id and wraps it according to the containing class's cumulation
     * mode. Cumulated modes are checked first and get a CumulatedDescriptor. CUMULATION_CLASS
     * returns the registry's class record for the frame's class id, or a CumulationClassDescriptor
     * if none is registered. Any other mode returns the FrameRef itself, and an unknown id or a
     * missing containing class gives null.
     */
    public Descriptor getDescriptor(long id) {
        FrameRef frameRef = findRecord(id);
        if (frameRef != null) {
            com.zendeno.core.heap2.ClassRecord containingClass = frameRef.getContainingClass();
            if (containingClass != null) {
                if (FrameType.isCumulated(containingClass.getCumulationMode())) {
                    return new CumulatedDescriptor(frameRef);
                } else {
                    if (containingClass.getCumulationMode() == FrameType.CUMULATION_CLASS) {
                        return Objects.requireNonNullElseGet(findCumulationClass(frameRef), () -> new CumulationClassDescriptor(frameRef));
                    }
                    return frameRef;
                }
            }
        }
        return null;
    }

    private com.zendeno.core.heap2.ClassRecord findCumulationClass(FrameRef frameRef) {
        ClassRegistry classRegistry = agent.getClassRegistry();
        return classRegistry.getClassDesc(frameRef.getClassId());
    }

    private FrameRef findRecord(long id) {
        return agent.getMethodDescRegistry().getMethodDesc(id);
    }

    @Override
    public ClassRegistry getClassRegistry() {
        return agent.getClassRegistry();
    }

    @Override
    public MethodDescRegistry getStore() {
        return agent.getMethodDescRegistry();
    }

    @Override
    public ProfilingBuffer getBuffer() {
        return agent.getBuffer();
    }

    @Override
    public int getSessionId() {
        return agent.getSession().getSessionId();
    }

    @Override
    public AnalysisOptions getSessionOptions() {
        return agent.getSession().getSessionOptions();
    }

    @Override
    public EnumSet<EventKind> getEventKinds() {
        return agent.getSession().getEventKinds();
    }

    private HotSpotMode toSeparationMode(boolean separateByJitCompilation) {
        return separateByJitCompilation ? HotSpotMode.ADD_TO_CALLING_CLASS : HotSpotMode.SEPARATE;
    }

    /**
     * The listener receives every agent event ahead of this class's own handling; null means no
     * listener is attached.
     */
    public void setListener(ConnectionListener listener) {
        this.listener = listener;
    }

    public ConnectionListener getListener() {
        return listener;
    }
}
