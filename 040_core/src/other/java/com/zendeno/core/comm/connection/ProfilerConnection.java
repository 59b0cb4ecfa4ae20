/*
 * Drives a profiling agent session with blocking request and response calls and turns its data
 * into platform descriptors and trees. Each request creates a one-shot latch, sends a command, and
 * waits until handleMessage, called with the session's events, stores the reply and releases the
 * latch; connection errors release it too and set connectFailed. Subclasses must assign agent
 * before calling connectSync. Query methods build filter and grouping arguments from platform
 * parameters, while the descriptor methods resolve ids against the session's class tree and roots.
 */
package com.zendeno.core.comm.connection;

import com.zendeno.api.platform.connection.Connection;
import com.zendeno.api.platform.data.AllocationHotspots;
import com.zendeno.api.platform.data.CpuHotspots;
import com.zendeno.api.platform.data.ProbeInfo;
import com.zendeno.api.platform.data.RecordedHeapUsage;
import com.zendeno.api.platform.descriptors.ArrayDescriptor;
import com.zendeno.api.platform.descriptors.ClassDescriptor;
import com.zendeno.api.platform.descriptors.Descriptor;
import com.zendeno.api.platform.parameters.Aggregation;
import com.zendeno.api.platform.parameters.ArrayType;
import com.zendeno.api.platform.parameters.Liveness;
import com.zendeno.api.platform.parameters.ThreadStatus;
import com.zendeno.api.platform.structures.HeapValue;
import com.zendeno.api.platform.structures.ProfilingValue;
import com.zendeno.api.platform.structures.ThreadInfo;
import com.zendeno.api.platform.structures.Tree;
import java.util.concurrent.CountDownLatch;
import com.zendeno.core.comm.CommandArgs;
import com.zendeno.core.comm.CommandType;
import com.zendeno.core.comm.SnapshotState;
import com.zendeno.core.comm.commands.ClassFilter;
import com.zendeno.core.comm.commands.ExpandNodeRequest;
import com.zendeno.core.comm.commands.FileTransferCommand;
import com.zendeno.core.comm.commands.FilteredClassesMode;
import com.zendeno.core.comm.commands.GroupingLevel;
import com.zendeno.core.comm.commands.HandoffSitesRequest;
import com.zendeno.core.comm.commands.LimitedRequest;
import com.zendeno.core.comm.commands.LinkInfo;
import com.zendeno.core.comm.commands.ModeRequest;
import com.zendeno.core.comm.commands.NamedIdsRequest;
import com.zendeno.core.comm.commands.ObjectLiveness;
import com.zendeno.core.comm.commands.ObjectSetRequest;
import com.zendeno.core.comm.commands.OptionsCommand;
import com.zendeno.core.comm.commands.ThreadState;
import com.zendeno.core.comm.data.AgentCommand;
import com.zendeno.core.comm.data.AgentNotification;
import com.zendeno.core.comm.data.AllocationHotspotsData;
import com.zendeno.core.comm.data.AllocationTreeData;
import com.zendeno.core.comm.data.ClassTreeData;
import com.zendeno.core.comm.data.ComponentType;
import com.zendeno.core.comm.data.CpuHotspotsData;
import com.zendeno.core.comm.data.IdRef;
import com.zendeno.core.comm.data.PayloadHotspotsData;
import com.zendeno.core.comm.data.PayloadInfoData;
import com.zendeno.core.comm.data.RecordedHeapUsageData;
import com.zendeno.core.comm.data.RootsResult;
import com.zendeno.core.comm.data.ThreadSamplesResult;
import com.zendeno.core.comm.data.TotalHeapUsageData;
import com.zendeno.core.comm.data.TreeResponse;
import com.zendeno.core.comm.events.AgentComEvent;
import com.zendeno.core.comm.events.EventSource;
import com.zendeno.core.heap.ArrayClassInfo;
import com.zendeno.core.heap.ReferenceList;
import com.zendeno.core.heap.ClassInfo;
import com.zendeno.core.heap.FieldType;
import com.zendeno.core.heap.Hotspot;
import com.zendeno.core.heap.MethodRef;
import com.zendeno.core.heap.ObjectRef;
import com.zendeno.core.heap.PayloadHotspotNode;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.retrotranslator.runtime.java.lang._Long;

public class ProfilerConnection implements EventSource, Connection {
    /**
     * Session set by subclass constructors; every method here dereferences it, so it must be
     * assigned before connectSync or any request.
     */
    protected SnapshotState agent;
    /**
     * Set by error events or by a subclass from a status reply; connectSync reads it after its
     * wait to decide whether to throw.
     */
    protected boolean connectFailed = false;
    /**
     * Replaced on each createLatch, so releaseLatch only opens the most recent wait and one
     * blocking call at a time can be served.
     */
    private CountDownLatch syncLatch;
    private StateListener listener;
    /**
     * Last DATA reply that was not a one-way push, written by handleMessage and read by request
     * after the latch opens.
     */
    private AgentCommand response;
    /**
     * Built by getPayloadHotspots and then narrowed in place by getPayloadHotspotBacktrace, which
     * needs it to exist first.
     */
    private NamedIdsRequest payloadRequest;
    
    /**
     * Holds one descriptor per non-object field type, created on first use by getDescriptor and
     * reused for every later id.
     */
    private Map<FieldType, Descriptor> descriptorCache = new HashMap<FieldType, Descriptor>();
    private ProbeInfoImpl probeInfo;

    public ProfilerConnection(StateListener listener) {
        this.listener = listener;
    }

    /**
     * Without a listener, close and error events are not reported anywhere.
     */
    public ProfilerConnection() {

    }

    /**
     * Disconnects the session and then notifies the listener of CLOSED; if disconnect throws
     * IOException, the trace is printed and no CLOSED notice is sent.
     */
    public void close() {
        try {
            agent.disconnect(false);
            if (listener != null) {
                listener.stateChanged(AgentComEvent.EventType.CLOSED);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The latch is created before close so that an event arriving during disconnect still releases
     * this wait; the call returns once handleMessage opens it.
     */
    public void closeSync() {
        createLatch();
        close();
        awaitResponse();
    }

    /**
     * Creates the latch before connect so that a CONNECTED or error event fired during connect
     * releases this wait. Success needs both the release and connectFailed still false.
     */
    public void connectSync() throws IOException {
        createLatch();
        agent.connect();
        awaitResponse();
        if (connectFailed) {
            throw new IOException("Could not connect to agent");
        }
    }

    /**
     * corresponds to enabling the CPU profiling
     *
     * @param record whether to record CPU usage data
     */
    public void recordCpuData(boolean record) {
        agent.sendCommand(CommandType.SET_RECORD_CPU, new HandoffSitesRequest(record, null));
    }

    /**
     * corresponds to enabling the allocation profiling
     *
     * @param record whether to record allocation data
     */
    public void recordAllocations(boolean record) {
        agent.sendCommand(CommandType.SET_RECORD_ALLOC, new HandoffSitesRequest(record, null));
    }

    public ProbeInfo getProbeInfo() {
        // Lazy: the probe properties are fetched once, and the same ProbeInfoImpl is returned on
        // later calls.
        if (probeInfo == null) {
            Map info = agent.getProbeProperties();
            probeInfo = new ProbeInfoImpl(info);
        }
        return probeInfo;
    }

    public Set<HeapValue> getTotalHeapUsage() {

        TotalHeapUsageData count = (TotalHeapUsageData)request(CommandType.TOTAL_HEAP_USAGE, null);
        // The result is a live view of the reply's record set rather than a copy.
        return new HeapValueSet(count.getValues());
    }

    public RecordedHeapUsage getRecordedHeapUsage(boolean isClearAfterGC) {
        RecordedHeapUsage result = (RecordedHeapUsageData)request(CommandType.HEAP_USAGE, new LinkInfo(isClearAfterGC));
        return result;
    }

    /**
     * Return call tree.
     *
     * @param aggregation          Tree aggregation level
     * @param selection            classes for which the allocation data is needed.
     * @return AllocationTree
     */
    public Tree getAllocationTree(Aggregation aggregation, Liveness liveness, Descriptor[] selection, boolean forContextSensitivity) {
        // A null selection gives ClassFilter.ALL; otherwise each descriptor becomes a class or
        // array entry, and any other descriptor kind raises IllegalArgumentException.
        ClassFilter filter = classFilterFor(selection);

        // Aggregation and liveness are mapped by their names to the agent's grouping and liveness
        // keys.
        LimitedRequest ur = new LimitedRequest(true,
                GroupingLevel.fromKey(aggregation.getName()),
                ObjectLiveness.fromKey(liveness.getName()),
                null,
                null,
                forContextSensitivity,
                filter,
                true);

        AllocationTreeData result = (AllocationTreeData)request(CommandType.ALLOCATION_UPDATE, ur);
        return result.getTree();
    }

    /**
     * Return call tree.
     *
     * @param aggregation          Tree aggregation level
     * @param filterPrefix         classes for which allocation data is needed (prefix expression)
     * @return AllocationTree
     */
    public Tree getAllocationTree(Aggregation aggregation, Liveness liveness, String filterPrefix, boolean forContextSensitivity) {
        ClassFilter filter = ClassFilter.ALL;
        // A null prefix means no class restriction; any other string, even an empty one, becomes a
        // prefix filter.
        if (filterPrefix != null) {
            filter = new ClassFilter(filterPrefix);
        }

        LimitedRequest ur = new LimitedRequest(true,
                GroupingLevel.fromKey(aggregation.getName()),
                ObjectLiveness.fromKey(liveness.getName()),
                null,
                null,
                forContextSensitivity,
                filter,
                true);

        AllocationTreeData result = (AllocationTreeData)request(CommandType.ALLOCATION_UPDATE, ur);
        return result.getTree();
    }

    public Tree getAllocationHotspotBacktrace(ProfilingValue hotspot) {
        // The hotspot must be a ReferenceList node; its data reference plus the hotspot's line
        // number identify the node the agent expands into a backtrace.
        ReferenceList node = (ReferenceList)hotspot;
        ObjectRef ref = node.getData().getRef();

        TreeResponse result = (TreeResponse)request(CommandType.EXPAND_ALLOCATION_HOTSPOT_NODE,
                new ExpandNodeRequest(Collections.singletonList(new ObjectRef(ref, hotspot.getLineNumber())),
                        0,
                        0));

        return result.getCallTree();
    }

    /**
     * Return allocation hotspots list.
     *
     * @param aggregation          Tree aggregation level
     * @param selection            classes for which allocation data is needed
     * @return AllocationHotspots
     */
    public AllocationHotspots getAllocationHotspots(Aggregation aggregation, Liveness liveness, Descriptor[] selection,
                                                    boolean forContextSensitivity, boolean isShowCumulated) {

        ClassFilter filter = classFilterFor(selection);

        // With cumulated display, filtered classes are merged into their calling class; otherwise
        // they are listed separately, as chosen by toFilterMode.
        ModeRequest hur = new ModeRequest(true,
                GroupingLevel.fromKey(aggregation.getName()),
                ObjectLiveness.fromKey(liveness.getName()),
                null,
                forContextSensitivity,
                filter,
                toFilterMode(isShowCumulated),
                false);

        AllocationHotspotsData result = (AllocationHotspotsData)request(CommandType.ALLOCATION_HOTSPOT_UPDATE, hur);
        return result;
    }

    /**
     * Return allocation hotspots list.
     *
     * @param aggregation          Tree aggregation level
     * @param filterPrefix         classes for which allocation data is needed (prefix expression)
     * @return AllocationHotspots
     */
    public AllocationHotspots getAllocationHotspots(Aggregation aggregation, Liveness liveness, String filterPrefix,
                                                    boolean forContextSensitivity, boolean isShowCumulated) {
        ClassFilter filter = ClassFilter.ALL;
        if (filterPrefix != null) {
            filter = new ClassFilter(filterPrefix);
        }

        ModeRequest hur = new ModeRequest(true,
                GroupingLevel.fromKey(aggregation.getName()),
                ObjectLiveness.fromKey(liveness.getName()),
                null,
                forContextSensitivity,
                filter,
                toFilterMode(isShowCumulated),
                false);

        AllocationHotspotsData result = (AllocationHotspotsData)request(CommandType.ALLOCATION_HOTSPOT_UPDATE, hur);
        return result;
    }

    public Tree getPayloadHotspotBacktrace(ProfilingValue hotspot) {
        // Relies on payloadRequest from a prior getPayloadHotspots call. The same request is
        // narrowed to this hotspot's descriptor id as a partial update, so later backtraces keep
        // the earlier grouping, threads and selection.
        payloadRequest.setIds(Collections.singleton(((Hotspot)hotspot).getDescriptorId()));
        payloadRequest.setFullUpdate(false);

        PayloadHotspotsData result = (PayloadHotspotsData)request(CommandType.PAYLOAD_HOTSPOT_UPDATE, payloadRequest);

        // Only the first returned hotspot node is used, and its first list is returned as the
        // tree.
        return ((PayloadHotspotNode) result.getHotspotNodes().get(0)).getFirstList();
    }

    public List<? extends ProfilingValue> getPayloadHotspots(String selection, Collection<ThreadInfo> selectedThreads, Aggregation aggregation, ThreadStatus threadStatus) {
        // The request is stored for reuse by getPayloadHotspotBacktrace; a null thread collection
        // passes null thread ids to the agent.
        payloadRequest = new NamedIdsRequest(GroupingLevel.fromKey(aggregation.getName()), 
                                             threadIds(selectedThreads), 
                                             ThreadState.fromKey(threadStatus.getName()), 
                                             selection, 
                                             null);

        PayloadHotspotsData result = (PayloadHotspotsData)request(CommandType.PAYLOAD_HOTSPOT_UPDATE, payloadRequest);

        return result.getHotspots();
    }

    public CpuHotspots getCpuHotspots(Collection<ThreadInfo> selectedThreads, Aggregation aggregation, ThreadStatus threadStatus, boolean isShowCumulated) {
        // Thread selection and status map the same way as for payload hotspots, and the reply
        // object itself is returned as the CpuHotspots result.
        OptionsCommand options = new OptionsCommand(true,
                GroupingLevel.fromKey(aggregation.getName()),
                threadIds(selectedThreads),
                null,
                ThreadState.fromKey(threadStatus.getName()),
                toFilterMode(isShowCumulated),
                true,
                false);

        CpuHotspotsData result = (CpuHotspotsData)request(CommandType.HOTSPOT_TREE_UPDATE, options);
        return result;
    }

    public Tree getCpuTree(Collection<ThreadInfo> selectedThreads, Aggregation aggregation, ThreadStatus threadStatus) {
        ObjectSetRequest request = new ObjectSetRequest(GroupingLevel.fromKey(aggregation.getName()),
                threadIds(selectedThreads),
                null,
                null,
                ThreadState.fromKey(threadStatus.getName()),
                true);

        IdRef result = (IdRef)request(CommandType.INVOCATION_TREE_UPDATE, request);

        // The reply is resolved against the session context before its tree is read.
        result.resolve(agent.getContext());
        return result.getTree();
    }

    public Collection<ThreadInfo> getThreadInfos() {
        ThreadSamplesResult result = (ThreadSamplesResult)request(CommandType.THREAD_DESCRIPTIONS, null);
        result.resolve(agent.getContext());
        // The raw Collection cast reinterprets the thread list as ThreadInfo elements; no copy or
        // element check is made.
        return (Collection<ThreadInfo>) (Collection) result.getThreads();
    }

    public Tree getCpuHotspotBacktrace(ProfilingValue hotspot) {
        // Same node rules as the allocation backtrace, but here the agent expands a CPU hotspot
        // node.
        ReferenceList node = (ReferenceList)hotspot;
        ObjectRef ref = node.getData().getRef();
        TreeResponse result = (TreeResponse)request(CommandType.EXPAND_HOTSPOT_NODE,
                new ExpandNodeRequest(Collections.singletonList(new ObjectRef(ref, hotspot.getLineNumber())),
                        0,
                        0));

        return result.getCallTree();
    }

    /**
     * Null in gives null out; otherwise the thread ids are collected into a set, so threads with
     * ids 5, 5 and 7 give {5, 7}.
     */
    private static Set<Long> threadIds(Collection<ThreadInfo> selectedThreads) {
        if (selectedThreads == null) {
            return null;
        }
        Set<Long> ids = new HashSet<Long>();
        for (ThreadInfo threadInfo : selectedThreads) {
            ids.add(threadInfo.getThreadId());
        }
        return ids;
    }

    /**
     * Fire-and-forget: no latch is created, and any reply reaches handleMessage without anyone
     * waiting on it.
     */
    public void send(CommandType type, CommandArgs request) {
        agent.sendCommand(type, request);
    }

    /**
     * Clears response first so a stale reply is never returned. If the wait is interrupted, or an
     * error event releases the latch, the result may be null.
     */
    public AgentCommand request(CommandType type, CommandArgs request) {
        response = null;
        createLatch();
        // The latch exists before sending, so a reply arriving before awaitResponse still opens
        // it.
        agent.sendCommand(type, request);
        awaitResponse();
        return response;
    }

    private void createLatch() {
        syncLatch = new CountDownLatch(1);
    }

    private void awaitResponse() {
        try {
            // An interrupt prints the trace and ends the wait, so the caller proceeds with
            // whatever response holds.
            syncLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Final, so subclasses such as FileConfigConnection can release a waiter from their own event
     * handling without changing how release works.
     */
    protected final void releaseLatch() {
        syncLatch.countDown();
    }

    /**
     * Decides which session events end a blocking wait. CONNECTED, every failure kind and non-push
     * DATA release the latch, while RETRYING and unlisted types leave the waiter blocked.
     */
    public void handleMessage(AgentComEvent event) {
        AgentComEvent.EventType type = event.getEventType();
        switch (type) {
            case CONNECTED:
                releaseLatch();
                break;
            case PROTOCOL_ERROR:
            case VERSION_MISMATCH:
                // Both failure groups behave alike: they mark the connection failed, tell the
                // listener the event type, then release so that connectSync or request can return.
                connectFailed = true;
                if (listener != null) {
                    listener.stateChanged(type);
                }
                releaseLatch();
                break;
            case AGENT_ERROR:
            case TIMEOUT:
            case CONNECTION_LOST:
            case CONNECT_FAILED:
            case IO_ERROR:
                connectFailed = true;
                if (listener != null) {
                    listener.stateChanged(type);
                }
                releaseLatch();
                break;
            // Only logs; the latch stays closed, so connectSync keeps waiting for a later outcome.
            case RETRYING:
                // retry is in progress
                System.err.println("ZendeNo> Could not open a connection to the native agent. Retrying.");
                break;
            case DATA:
                // Returning early leaves both response and the latch untouched, so a pending
                // request keeps waiting for its real reply.
                if (event.getData() instanceof PayloadInfoData ||
                        event.getData() instanceof AgentNotification ||
                        event.getData() instanceof FileTransferCommand) {
                    // one-way push messages are not responses to a request
                    return;
                }
                response = event.getData();
                releaseLatch();
                break;
            default:
                break;
        }
    }

    /**
     * The string is looked up through the session each time getDescription is called, not when the
     * descriptor is made.
     */
    public Descriptor stringDescriptor(final int stringId) {
        return new Descriptor() {
            public String getDescription() {
                return agent.getString(stringId).getText();
            }
        };
    }

    /**
     * Chooses a descriptor by the method's class kind. Payload classes give a URL descriptor,
     * cumulation classes give the matching class info or else a package descriptor, and any other
     * kind gives the method itself. Unknown ids and methods without class info give null.
     */
    public Descriptor getMethodDescriptor(Long reference) {
        MethodRef method = findMethod(reference);
        if (method != null) {
            ClassInfo classInfo = method.getClassInfo();
            if (classInfo != null) {
                if (classInfo.getKind() == ComponentType.PAYLOAD_CLASS) {
                    return new UrlDescriptorImpl(method);
                }
                if (classInfo.getKind() == ComponentType.CUMULATION_CLASS) {
                    ClassInfo cumalatedClassDescriptor = lookupClassDescriptor(method);
                    if (cumalatedClassDescriptor == null) {
                        return new PackageDescriptorImpl(method);
                    }
                    return cumalatedClassDescriptor;
                }
                return method;
            }
        }
        return null;
    }

    /**
     * Lookup class descriptor implied by given method descriptor.
     *
     * @param method MethodDescriptor
     * @return ClassDescriptor. null if class descriptor not found
     */
    private ClassInfo lookupClassDescriptor(MethodRef method) {
        // Looks the class id up first among classes keyed by object id, then among those keyed by
        // plain id; the result is null if neither has it.
        ClassInfo classInfo = (ClassInfo)agent.getClassTreeData().getClassesByObjectId().get(method.getClassId());
        if (classInfo == null) {
            classInfo = (ClassInfo)agent.getClassTreeData().getClassesById().get(method.getClassId());
        }
        return classInfo;
    }

    /**
     * Find method implied by given id.
     *
     * @param descriptorId Method descriptor id
     * @return MethodDescriptor
     */
    private MethodRef findMethod(Long descriptorId) {
        // Methods come from the session's roots result, keyed by descriptor id.
        return (MethodRef)agent.getRootsResult().getMethods().get(descriptorId);
    }

    public Descriptor getDescriptor(final FieldType type, Long descriptorId) {
        // Object descriptors are looked up per id in the session's object cache and bypass
        // descriptorCache.
        if (type == FieldType.OBJECT) {
            return (Descriptor) agent.getClassTreeData().getObjectCache().lookup(descriptorId);
        }
        // For every other type the id is ignored: one descriptor per field type is built once and
        // returned for all ids.
        Descriptor descriptor = descriptorCache.get(type);
        if (descriptor == null) {
            if (type == FieldType.CLASS) {
                // Class objects share one descriptor with the fixed description java.lang.Class.
                descriptor = new ClassDescriptor() {
                    public String getDescription() {
                        return "java.lang.Class";
                    }
                };
            } else {
                // Any other type is treated as an array type, described by the type's display name
                // and mapped to its ArrayType by array type id.
                descriptor = new ArrayDescriptor() {
                    public String getDescription() {
                        return type.getDisplayName();
                    }

                    public ArrayType getType() {
                        return ArrayType.getById(type.getArrayTypeId());
                    }
                };
            }
            descriptorCache.put(type, descriptor);
        }
        return descriptor;
    }

    /**
     * Converts a platform selection into the agent's class filter, keeping the selection order. A
     * null array means all classes, while an empty array yields a filter with no entries. Class
     * descriptors become object entries with their id, and array descriptors become entries with
     * their field type and id 0; for example, a class with id 42 followed by an array descriptor
     * gives (OBJECT, 42) then (its field type, 0).
     */
    private ClassFilter classFilterFor(Descriptor[] selection) {
        ClassFilter filter = ClassFilter.ALL;
        if (selection != null) {
            ArrayClassInfo[] arrayClasses = new ArrayClassInfo[selection.length];
            for (int i = 0; i < selection.length; i++) {
                Descriptor descriptor = selection[i];
                if (descriptor instanceof ClassInfo) {
                    ClassInfo clazz = (ClassInfo)descriptor;
                    arrayClasses[i] = new ArrayClassInfo(FieldType.OBJECT, _Long.valueOf(clazz.getId()));
                } else if (descriptor instanceof ArrayDescriptor) {
                    ArrayDescriptor array = (ArrayDescriptor)descriptor;
                    arrayClasses[i] = new ArrayClassInfo(FieldType.fromArrayTypeId(array.getType().getId()), _Long.valueOf(0L));
                } else {
                    // A descriptor that is neither kind aborts the whole conversion, and no
                    // partial filter is built.
                    throw new IllegalArgumentException(
                            "classOrArrayDescriptors can only contain instances of type ClassDescriptor or ArrayDescriptor");
                }
            }
            filter = new ClassFilter(arrayClasses, agent.getClassTreeData().getObjectCache());
        }
        return filter;
    }

    /**
     * Both accessors expose the session's current class tree and roots result directly.
     */
    public ClassTreeData getRegistry() {
        return agent.getClassTreeData();
    }

    public RootsResult getRootsResult() {
        return agent.getRootsResult();
    }

    /**
     * Shared by the CPU and allocation hotspot queries, so isShowCumulated maps the same way in
     * both.
     */
    private FilteredClassesMode toFilterMode(boolean showCumulated) {
        return showCumulated ? FilteredClassesMode.ADD_FILTERED_CLASSES_TO_CALLING_CLASS : FilteredClassesMode.FILTERED_CLASSES_SEPARATELY;
    }

    /**
     * Receives CLOSED from close and the failure event types from handleMessage; CONNECTED,
     * RETRYING and DATA are not forwarded.
     */
    public static interface StateListener {
        void stateChanged(AgentComEvent.EventType type);
    }
}
