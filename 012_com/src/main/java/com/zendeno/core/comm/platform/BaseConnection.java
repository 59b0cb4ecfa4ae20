/*
 * Turns the agent's asynchronous message protocol into blocking calls of the Connection interface.
 * Each query method builds a request object and passes it to sendRequest, which enqueues it on the
 * channel and waits on a one-count latch. handleEvent stores the reply in the shared response
 * field and opens that latch, and the caller then casts the reply to the message type it expects.
 * Subclasses must assign channel before calling connect, which waits on the same latch for
 * CONNECTED or a failure event. Because response and latch are single fields, the design handles
 * one outstanding request at a time.
 */
package com.zendeno.core.comm.platform;

import com.zendeno.api.platform.connection.Connection;
import com.zendeno.api.platform.data.AllocationHotspots;
import com.zendeno.api.platform.data.CpuHotspots;
import com.zendeno.api.platform.data.InterceptorsInfo;
import com.zendeno.api.platform.data.RecordedHeapUsage;
import com.zendeno.api.platform.descriptors.ArrayDescriptor;
import com.zendeno.api.platform.descriptors.ClassDescriptor;
import com.zendeno.api.platform.descriptors.Descriptor;
import com.zendeno.api.platform.descriptors.PayloadDescriptor;
import com.zendeno.api.platform.parameters.Aggregation;
import com.zendeno.api.platform.parameters.ArrayType;
import com.zendeno.api.platform.parameters.Liveness;
import com.zendeno.api.platform.parameters.ThreadStatus;
import com.zendeno.api.platform.structures.HeapValue;
import com.zendeno.api.platform.structures.ProfilingValue;
import com.zendeno.api.platform.structures.ThreadInfo;
import com.zendeno.api.platform.structures.Tree;
import com.zendeno.core.model.CallTreeNode;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.HeapItem;
import com.zendeno.core.model.HeapItemType;
import com.zendeno.core.model.IdFlags;
import com.zendeno.core.model.MethodRef;
import com.zendeno.core.model.PayloadBacktrace;
import com.zendeno.core.model.PayloadInfo;
import com.zendeno.core.data.CountedValue;
import com.zendeno.core.comm.AgentListener;
import com.zendeno.core.comm.AgentCommunication;
import com.zendeno.core.comm.CommandType;
import com.zendeno.core.comm.Event;
import com.zendeno.core.comm.MessagePayload;
import com.zendeno.core.comm.Streamable;
import com.zendeno.core.comm.requests.AggregationSettings;
import com.zendeno.core.comm.requests.AllocationHotspotsRequest;
import com.zendeno.core.comm.requests.AllocationTreeRequest;
import com.zendeno.core.comm.requests.BacktraceRequest;
import com.zendeno.core.comm.requests.BooleanRequest;
import com.zendeno.core.comm.requests.ClassFilter;
import com.zendeno.core.comm.requests.CpuHotspotsRequest;
import com.zendeno.core.comm.requests.CpuTreeRequest;
import com.zendeno.core.comm.requests.HotspotParameters;
import com.zendeno.core.comm.requests.LivenessType;
import com.zendeno.core.comm.requests.PayloadHotspotsRequest;
import com.zendeno.core.comm.requests.RecordedHeapUsageRequest;
import com.zendeno.core.comm.requests.ThreadStatus2;
import com.zendeno.core.comm.messages.AllocationHotspotsMessage;
import com.zendeno.core.comm.messages.CallTreeMessage;
import com.zendeno.core.comm.messages.EntryListMessage;
import com.zendeno.core.comm.messages.LoadState;
import com.zendeno.core.comm.messages.MethodCommand;
import com.zendeno.core.comm.messages.ObjectCommand;
import com.zendeno.core.comm.messages.PayloadCache;
import com.zendeno.core.comm.messages.PayloadHolder;
import com.zendeno.core.comm.messages.SessionCommand;
import com.zendeno.core.comm.messages.SymbolCommand;
import com.zendeno.core.comm.messages.ThreadDescriptionsMessage;
import com.zendeno.core.comm.connection.InterceptorsInfoImpl;
import com.zendeno.core.util.Latch;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BaseConnection implements AgentListener, Connection {

    /**
     * Assigned by subclass constructors before connect(); every request, symbol table, context and
     * session lookup goes through it.
     */
    protected AgentCommunication channel;
    /**
     * Holds the last non-session message received; it is cleared before each send and read once
     * the latch opens.
     */
    private MessagePayload response;
    /**
     * Set by handleEvent on any failure event, including ones that arrive after connecting;
     * connect turns it into an IOException.
     */
    protected boolean connectFailed = false;
    /**
     * Replaced with a fresh one-count latch before each wait, so a release left over from an
     * earlier exchange cannot open the new wait.
     */
    private Latch latch;
    /**
     * Filled from every payload hotspot and payload backtrace reply; a later reply overwrites an
     * entry with the same id, and nothing removes entries.
     */
    private Map<Integer, PayloadInfo> payloadsById = new HashMap<Integer, PayloadInfo>();
    /**
     * Last request built by getPayloadHotspots; getPayloadHotspotBacktrace reuses and narrows it.
     */
    private PayloadHotspotsRequest payloadRequest;
    /**
     * One descriptor per non-class heap item type, built on first use in resolveDescriptor.
     */
    private Map<HeapItemType, Descriptor> descriptorCache = new HashMap<HeapItemType, Descriptor>();
    private InterceptorsInfoImpl interceptorsInfo;

    /**
     * Closing here only clears the channel's suspended flag; the latch, response and caches keep
     * their values.
     */
    public void close() {
        channel.setSuspended(false);
    }

    /**
     * The latch is reset before the channel threads start, so a CONNECTED event that arrives
     * quickly opens the latch this call is about to wait on.
     */
    public void connect() throws IOException {
        resetLatch();
        channel.startThreads();
        awaitResponse();
        if (connectFailed) {
            throw new IOException("Could not connect to agent");
        }
    }

    /**
     * Enqueued without resetting or awaiting the latch, so no reply is expected or read.
     */
    public void recordCpuData(boolean enabled) {
        channel.enqueue(CommandType.SET_RECORD_CPU, new BooleanRequest(enabled));
    }

    public void recordAllocations(boolean enabled) {
        channel.enqueue(CommandType.SET_RECORD_ALLOC, new BooleanRequest(enabled));
    }

    /**
     * Fixed hotspot parameters. isEnabled always reports true, and the other values come from the
     * constructor.
     */
    private static class HotspotOptions implements HotspotParameters {

        private int limit;
        private boolean includeAll;
        private LoadState mode;

        public HotspotOptions(int limit, boolean includeAll, LoadState mode) {
            this.limit = limit;
            this.includeAll = includeAll;
            this.mode = mode;
        }

        public int getLimit() {
            return limit;
        }

        public boolean isEnabled() {
            return true;
        }

        public boolean isIncludeAll() {
            return includeAll;
        }

        public LoadState getMode() {
            return mode;
        }

    }

    /**
     * Built from the channel's symbol table on first call and reused afterwards.
     */
    public InterceptorsInfo getInterceptorsInfo() {
        if (interceptorsInfo == null) {
            Map map = channel.getSymbolTable();
            interceptorsInfo = new InterceptorsInfoImpl(map);
        }
        return interceptorsInfo;
    }

    /**
     * Sends no request body; the returned set is a read-only view over the reply's class heap
     * statistics.
     */
    public Set<HeapValue> getTotalHeapUsage() {
        PayloadHolder payloadHolder = (PayloadHolder)sendRequest(CommandType.TOTAL_HEAP_USAGE, null);
        return new HeapValueSet(payloadHolder.getClassHeapStats());
    }

    /**
     * The reply is cast to PayloadCache and returned directly as the RecordedHeapUsage.
     */
    public RecordedHeapUsage getRecordedHeapUsage(boolean contributeOOM) {
        return (PayloadCache)sendRequest(CommandType.HEAP_USAGE, new RecordedHeapUsageRequest(contributeOOM));
    }

    /**
     * Aggregation and liveness are mapped to the request's enums by name through fromName. A null
     * descriptor array gives an unfiltered tree.
     */
    public Tree getAllocationTree(Aggregation aggregation, Liveness liveness, Descriptor[] classesOrArrays, boolean liveOnly) {
        ClassFilter classFilter = toClassFilter(classesOrArrays);
        return ((EntryListMessage)sendRequest(CommandType.ALLOCATION_UPDATE, new AllocationTreeRequest(true,
                AggregationSettings.fromName(aggregation.getName()), LivenessType.fromName(liveness.getName()), null, null, liveOnly,
                classFilter, true))).getRootNode();
    }

    /**
     * A null filter text gives ClassFilter.NONE; any other text, empty included, is parsed by
     * ClassFilter.
     */
    public Tree getAllocationTree(Aggregation aggregation, Liveness liveness, String classFilterText, boolean liveOnly) {
        ClassFilter classFilter = ClassFilter.NONE;
        if (classFilterText != null) {
            classFilter = new ClassFilter(classFilterText);
        }
        return ((EntryListMessage)sendRequest(CommandType.ALLOCATION_UPDATE, new AllocationTreeRequest(true,
                AggregationSettings.fromName(
                aggregation.getName()), LivenessType.fromName(liveness.getName()), null, null, liveOnly,
                classFilter, true))).getRootNode();
    }

    /**
     * Maps each descriptor to a heap item in its position. For example, [ClassInfo with id 7, an
     * array descriptor] yields (INSTANCE_OF_CLASS, 7) and (type looked up from the array type id,
     * 0). A null array gives NONE, while an empty array builds a filter with no items.
     */
    private ClassFilter toClassFilter(Descriptor[] classOrArrayDescriptors) {
        ClassFilter classFilter = ClassFilter.NONE;
        if (classOrArrayDescriptors != null) {
            HeapItem[] classFilterItems = new HeapItem[classOrArrayDescriptors.length];
            for (int i = 0; i < classOrArrayDescriptors.length; i++) {
                Descriptor descriptor = classOrArrayDescriptors[i];
                // The test is for ClassInfo, so a class descriptor must be a ClassInfo to be
                // filtered by its id.
                if (descriptor instanceof ClassInfo) {
                    ClassInfo classInfo = (ClassInfo)descriptor;
                    classFilterItems[i] = new HeapItem(HeapItemType.INSTANCE_OF_CLASS, classInfo.getId());
                } else if (descriptor instanceof ArrayDescriptor) {
                    ArrayDescriptor arrayDescriptor = (ArrayDescriptor)descriptor;
                    classFilterItems[i] = new HeapItem(HeapItemType.fromId(arrayDescriptor.getType().getId()), 0L);
                } else {
                    // One unsupported entry aborts the whole call before any request is sent.
                    throw new IllegalArgumentException(
                            "classOrArrayDescriptors can only contain instances of type ClassDescriptor or ArrayDescriptor");
                }
            }
            classFilter = new ClassFilter(classFilterItems, channel.getContext().getClassInfos());
        }
        return classFilter;
    }

    /**
     * profilingValue must be a CallTreeNode because of the cast. The request carries a single id
     * and line pair taken from the node's data and line number.
     */
    public Tree getAllocationHotspotBacktrace(ProfilingValue profilingValue) {
        return ((MethodCommand)sendRequest(CommandType.EXPAND_ALLOCATION_HOTSPOT_NODE,
                new BacktraceRequest(Collections.singletonList(new IdFlags(((CallTreeNode)profilingValue).getData().getId(),
                        profilingValue.getLineNumber())), 0))).getTree();
    }

    /**
     * Same request path as getAllocationTree, but it asks for hotspots and passes keepItems
     * through.
     */
    public AllocationHotspots getAllocationHotspots(Aggregation aggregation, Liveness liveness, Descriptor[] classesOrArrays,
            boolean liveOnly, boolean keepItems) {
        ClassFilter classFilter = toClassFilter(classesOrArrays);
        return (AllocationHotspotsMessage)sendRequest(CommandType.ALLOCATION_HOTSPOT_UPDATE,
                new AllocationHotspotsRequest(true, AggregationSettings.fromName(aggregation.getName()), LivenessType.fromName(
                        liveness.getName()), null, liveOnly, classFilter, keepItems));
    }

    public AllocationHotspots getAllocationHotspots(Aggregation aggregation, Liveness liveness, String classFilterText,
            boolean liveOnly, boolean keepItems) {
        ClassFilter classFilter = ClassFilter.NONE;
        if (classFilterText != null) {
            classFilter = new ClassFilter(classFilterText);
        }
        return (AllocationHotspotsMessage)sendRequest(CommandType.ALLOCATION_HOTSPOT_UPDATE,
                new AllocationHotspotsRequest(true, AggregationSettings.fromName(aggregation.getName()), LivenessType.fromName(
                        liveness.getName()), null, liveOnly, classFilter, keepItems));
    }

    /**
     * getPayloadHotspots must run first, because this method reuses payloadRequest. It narrows
     * that request to the single payload id of the CountedValue and turns hotspots off, and only
     * the first returned backtrace is used.
     */
    public Tree getPayloadHotspotBacktrace(ProfilingValue profilingValue) {
        payloadRequest.setPayloadIds(Collections.singleton(((CountedValue)profilingValue).getClassId()));
        payloadRequest.setIncludeHotspots(false);
        SymbolCommand symbolCommand = (SymbolCommand)sendRequest(CommandType.ANNOTATION_HOTSPOT_UPDATE, payloadRequest);
        for (PayloadInfo payloadInfo : symbolCommand.getPayloads()) {
            payloadsById.put(payloadInfo.getId(), payloadInfo);
        }
        return ((PayloadBacktrace)symbolCommand.getBacktraces().get(0)).getData();
    }

    /**
     * Each call builds and stores a new request that includes all items in METHOD mode. The
     * payload infos in the reply are recorded by id for getPayloadDescriptor and later backtraces.
     */
    public List<ProfilingValue> getPayloadHotspots(int limit, Collection<ThreadInfo> threadInfos, Aggregation aggregation,
            ThreadStatus threadStatus) {
        payloadRequest = new PayloadHotspotsRequest(true, AggregationSettings.fromName(aggregation.getName()), toThreadIds(
                threadInfos), ThreadStatus2.fromName(threadStatus.getName()), new HotspotOptions(limit, true,
                LoadState.METHOD), null);
        SymbolCommand symbolCommand = (SymbolCommand)sendRequest(CommandType.ANNOTATION_HOTSPOT_UPDATE, payloadRequest);
        for (PayloadInfo payloadInfo : symbolCommand.getPayloads()) {
            payloadsById.put(payloadInfo.getId(), payloadInfo);
        }
        return symbolCommand.getHotspots();
    }

    /**
     * The hotspot limit is fixed at 0, and liveOnly is passed as the options' includeAll flag.
     */
    public CpuHotspots getCpuHotspots(Collection<ThreadInfo> threadInfos, Aggregation aggregation, ThreadStatus threadStatus,
        boolean liveOnly) {
        return (ObjectCommand)sendRequest(CommandType.HOTSPOT_TREE_UPDATE, new CpuHotspotsRequest(
            true, AggregationSettings.fromName(aggregation.getName()), toThreadIds(threadInfos),
            null, ThreadStatus2.fromName(threadStatus.getName()), new HotspotOptions(0, liveOnly, LoadState.METHOD),
            true));
    }

    public Tree getCpuTree(Collection<ThreadInfo> threadInfos, Aggregation aggregation, ThreadStatus threadStatus) {
        CallTreeMessage callTreeMessage = (CallTreeMessage)sendRequest(CommandType.INVOCATION_TREE_UPDATE, new CpuTreeRequest(
            true, AggregationSettings.fromName(aggregation.getName()), toThreadIds(threadInfos), null,
            null, ThreadStatus2.fromName(threadStatus.getName()), true));
        // Start times are shifted by the channel's server time before the root is handed out.
        callTreeMessage.adjustStartTime(channel.getServerTime());
        return callTreeMessage.getRoot();
    }

    public Collection<ThreadInfo> getThreadInfos() {
        ThreadDescriptionsMessage message = (ThreadDescriptionsMessage)sendRequest(CommandType.THREAD_DESCRIPTIONS, null);
        // Adjusted the same way as the CPU tree before the thread list is returned.
        message.adjustStartTime(channel.getServerTime());
        return message.getThreadInfos();
    }

    public Tree getCpuHotspotBacktrace(ProfilingValue profilingValue) {
        return ((MethodCommand)sendRequest(CommandType.EXPAND_HOTSPOT_NODE,
            new BacktraceRequest(Collections.singletonList(new IdFlags(((CallTreeNode)profilingValue).getData().getId(),
                profilingValue.getLineNumber())), 0))).getTree();
    }

    /**
     * Null passes through as null rather than an empty set. Threads sharing an id collapse into
     * one entry.
     */
    private static Set<Long> toThreadIds(Collection<ThreadInfo> threads) {
        if (threads == null) {
            return null;
        }
        Set<Long> result = new HashSet<Long>();
        for (ThreadInfo threadInfo : threads) {
            result.add(threadInfo.getThreadId());
        }
        return result;
    }

    /**
     * The order matters: response is cleared and the latch is replaced before enqueueing, so a
     * fast reply cannot be lost or land on the old latch. A failure event opens the latch without
     * setting response, so this then returns null.
     */
    private MessagePayload sendRequest(CommandType type, Streamable body) {
        response = null;
        resetLatch();
        channel.enqueue(type, body);
        awaitResponse();
        return response;
    }

    private void resetLatch() {
        latch = new Latch(1);
    }

    /**
     * On interruption, the stack trace is printed and the method returns, and callers continue
     * with whatever response holds.
     */
    private void awaitResponse() {
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Protected so that subclasses handling their own events, such as FileConnection, can open the
     * wait.
     */
    protected final void releaseLatch() {
        latch.release();
    }

    /**
     * CONNECTED opens the connect wait. Every failure type marks the connection failed and opens
     * whatever wait is pending, and any message other than a SessionCommand becomes the reply.
     */
    public void handleEvent(Event event) {
        Event.Type eventType = event.getType();
        switch (eventType) {
            case CONNECTED:
                releaseLatch();
                break;
            case CONNECTION_LOST:
            case CONNECTION_TIMEOUT:
            case AGENT_ERROR:
            case CONNECTION_REFUSED:
            case PROTOCOL_ERROR:
            case CONNECTION_FAILED:
                connectFailed = true;
                releaseLatch();
                break;
            case MESSAGE_RECEIVED:
                // Session commands are not replies to requests, so they must not open the latch or
                // replace response.
                if (event.getPayload() instanceof SessionCommand) {
                    break;
                }
                response = event.getPayload();
                releaseLatch();
                break;
            default:
                break;
        }
    }

    /**
     * Returns null for ids that no payload reply has delivered yet.
     */
    public PayloadDescriptor getPayloadDescriptor(Integer payloadId) {
        return payloadsById.get(payloadId);
    }

    /**
     * Looks the id up in the session's method table and decides by the declaring class's kind. URL
     * yields a UrlDescriptorImpl. PACKAGE yields a ClassInfo stored under the method ref's id if
     * one exists, and otherwise a PackageDescriptorImpl. Other kinds yield the method ref itself,
     * and an unknown method or a missing declaring class yields null.
     */
    public Descriptor getDescriptor(Long methodId) {
        MethodRef methodRef = findMethod(methodId);
        if (methodRef != null) {
            ClassInfo containingClass = methodRef.getDeclaringClassInfo();
            if (containingClass != null) {
                if (containingClass.getKind() == LoadState.URL) {
                    return new UrlDescriptorImpl(methodRef);
                } else if (containingClass.getKind() == LoadState.PACKAGE) {
                    ClassInfo classInfo = findClassInfo(methodRef);
                    if (classInfo == null) {
                        return new PackageDescriptorImpl(methodRef);
                    } else {
                        return classInfo;
                    }
                } else {
                    return methodRef;
                }
            }
        }
        return null;
    }

    /**
     * The primary class table is searched first and the fallback table only on a miss; both are
     * keyed by the method ref's id.
     */
    private ClassInfo findClassInfo(MethodRef methodRef) {
        ClassInfo classInfo = (ClassInfo)channel.getContext().getClassesById().get(methodRef.getId());
        if (classInfo == null) {
            classInfo = (ClassInfo)channel.getContext().getFallbackClassesById().get(methodRef.getId());
        }
        return classInfo;
    }

    private MethodRef findMethod(Long classid) {
        return (MethodRef)channel.getSessionInfo().getMethods().get(classid);
    }

    /**
     * INSTANCE_OF_CLASS is looked up by classId in the context's class infos on every call and is
     * not cached. Every other type ignores classId and is cached per type: CONCRETE_CLASS
     * describes java.lang.Class, and all remaining types become array descriptors named and typed
     * from the heap item.
     */
    public Descriptor resolveDescriptor(final HeapItemType heapItem, Long classId) {
        if (heapItem == HeapItemType.INSTANCE_OF_CLASS) {
            return (Descriptor)channel.getContext().getClassInfos().get(classId);
        } else {
            Descriptor descriptor = descriptorCache.get(heapItem);
            if (descriptor == null) {
                if (heapItem == HeapItemType.CONCRETE_CLASS) {
                    descriptor = new ClassDescriptor() {
                        public String getDescription() {
                            return "java.lang.Class";
                        }
                    };
                } else {
                    descriptor = new ArrayDescriptor() {
                        public String getDescription() {
                            return heapItem.getTypeName();
                        }

                        public ArrayType getType() {
                            return ArrayType.getById(heapItem.getTypeId());
                        }
                    };
                }
                descriptorCache.put(heapItem, descriptor);
            }
            return descriptor;
        }
    }

}
