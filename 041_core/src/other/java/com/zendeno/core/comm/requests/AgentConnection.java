/*
 * Implements the platform connection to a native profiling agent by turning each query into a
 * typed request, sending it over the agent channel and blocking the caller until the reply comes
 * back. Every query goes through sendRequest, which arms a one-count latch, sends, and waits,
 * while onEvent, the listener side, stores the reply in a shared field and releases the latch, or
 * flags a failure and releases it. Public parameters such as aggregation, liveness and thread
 * status are converted to wire codecs by their names, and descriptor arrays or filter text become
 * class filters. Payload entries from payload hotspot replies and synthetic class or array
 * descriptors are cached, so later descriptor lookups need no round trip.
 */
package com.zendeno.core.comm.requests;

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
import com.zendeno.core.sync.ResponseLatch;
import com.zendeno.core.model.ClassDescriptorImpl;
import com.zendeno.core.model.ClassEntry;
import com.zendeno.core.model.ClassFilterEntry;
import com.zendeno.core.model.HeapItemType;
import com.zendeno.core.model.PayloadEntry;
import com.zendeno.core.model.PayloadNode;
import com.zendeno.core.model.PayloadValue;
import com.zendeno.core.model.ProfilingValueImpl;
import com.zendeno.core.model.StackFrameInfo;
import com.zendeno.core.comm.AgentChannel;
import com.zendeno.core.comm.connection.InterceptorsInfoImpl;
import com.zendeno.core.comm.Request;
import com.zendeno.core.comm.CommandType;
import com.zendeno.core.model.events.AgentComEvent;
import com.zendeno.core.comm.event.ConnectionListener;
import com.zendeno.core.comm.responses.AllocationHotspotsResponse;
import com.zendeno.core.comm.responses.AllocationTreeResponse;
import com.zendeno.core.comm.responses.AnnotationHotspotsResponse;
import com.zendeno.core.model.NodeKind;
import com.zendeno.core.comm.responses.CpuHotspotsResponse;
import com.zendeno.core.comm.responses.ExpandNodeResponse;
import com.zendeno.core.comm.responses.HeapUsageResponse;
import com.zendeno.core.comm.responses.HeapUsageTotalResponse;
import com.zendeno.core.comm.responses.IgnoredEvent;
import com.zendeno.core.comm.responses.InvocationTreeResponse;
import com.zendeno.core.comm.responses.Response;
import com.zendeno.core.comm.responses.ThreadDescriptionsResponse;
import com.zendeno.core.comm.messages.AggregationCodec;
import com.zendeno.core.comm.messages.AllocationHotspotRequest;
import com.zendeno.core.comm.messages.AllocationTreeRequest;
import com.zendeno.core.comm.messages.AnnotationHotspotRequest;
import com.zendeno.core.comm.messages.ClassFilter;
import com.zendeno.core.comm.messages.ExpandNodeRequest;
import com.zendeno.core.comm.messages.HeapUsageRequest;
import com.zendeno.core.comm.messages.HotspotTreeRequest;
import com.zendeno.core.comm.messages.InvocationTreeRequest;
import com.zendeno.core.comm.commands.ObjectLiveness;
import com.zendeno.core.comm.messages.RecordFlagRequest;
import com.zendeno.core.comm.messages.RequestOptions;
import com.zendeno.core.comm.messages.ThreadStatusCodec;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Main connection implementing the connectivity to the native agent.
 * Each request is sent to the agent and the calling thread waits for the response.
 */
public class AgentConnection
    implements ConnectionListener, Connection
{
    protected AgentChannel agent;
    protected boolean connectionFailed = false;
    /**
     * Replaced by a fresh latch before every wait; onEvent releases whichever latch is current, so
     * only one wait can be pending at a time.
     */
    private ResponseLatch responseLatch;
    /**
     * Written by onEvent when data arrives and read by sendRequest once the latch opens; it stays
     * null if the wait ended through a failure event instead.
     */
    private Response response;
    /**
     * Filled from every payload hotspot reply and read by getPayloadDescriptor; an entry with an
     * id already present replaces the older one.
     */
    private Map<Integer, PayloadEntry> payloadCache = new HashMap<Integer, PayloadEntry>();
    /**
     * Built by getPayloadHotspots and reused by getPayloadHotspotBacktrace, which therefore
     * inherits its threads, aggregation and status settings.
     */
    private AnnotationHotspotRequest annotationRequest;
    /**
     * Holds one synthetic descriptor per non-instance heap item type, so repeated lookups return
     * the same object.
     */
    private Map<HeapItemType, Descriptor> descriptorCache = new HashMap<HeapItemType, Descriptor>();
    private InterceptorsInfoImpl interceptorsInfo;

    /**
     * Disconnect errors are printed and swallowed, so close itself never throws.
     */
    @Override
    public void close() {
        try {
            agent.disconnect(false);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void connect() throws IOException {
        // The latch is armed before the agent starts so a CONNECTION_ESTABLISHED event that
        // arrives immediately still has a latch to release.
        beginWait();
        agent.start();
        awaitResponse();
        // Failure events release the same latch as success, so this flag is what tells the two
        // outcomes apart after the wait.
        if (connectionFailed) {
            throw new IOException("Could not connect to agent");
        }
    }

    /**
     * Fire-and-forget: unlike the query methods, the recording toggles send without waiting for a
     * reply.
     */
    @Override
    public void recordCpuData(boolean recording) {
        agent.send(CommandType.SET_RECORD_CPU, new RecordFlagRequest(recording));
    }

    @Override
    public void recordAllocations(boolean recording) {
        agent.send(CommandType.SET_RECORD_ALLOC, new RecordFlagRequest(recording));
    }

    /**
     * Asks the channel for the interceptor map only on the first call and returns the same wrapper
     * afterwards.
     */
    public InterceptorsInfo getInterceptorsInfo() {
        if (interceptorsInfo == null) {
            final Map<HeapItemType,Set<Long>> interceptors = agent.getInterceptors();
            interceptorsInfo = new InterceptorsInfoImpl(interceptors);
        }
        return interceptorsInfo;
    }

    public Set<HeapValue> getTotalHeapUsage() {
        HeapUsageTotalResponse totalUsage = (HeapUsageTotalResponse) sendRequest(CommandType.TOTAL_HEAP_USAGE, null);
        // The reply's heap values are wrapped in a HeapValueSet before being returned.
        return new HeapValueSet(totalUsage.getHeapValues());
    }

    public RecordedHeapUsage getRecordedHeapUsage(boolean reset) {
        // The reply object itself implements RecordedHeapUsage and is returned directly; the reset
        // flag is simply forwarded to the agent.
        final HeapUsageResponse response = (HeapUsageResponse) sendRequest(CommandType.HEAP_USAGE, new HeapUsageRequest(reset));
        return response;
    }

    public Tree getAllocationTree(Aggregation aggr, Liveness liveness, Descriptor[] classOrArrayDescriptors,
                                  boolean reset)
    {
        // A null descriptor array yields ClassFilter.EMPTY; otherwise each descriptor becomes one
        // filter entry.
        final ClassFilter classFilter = buildClassFilter(classOrArrayDescriptors);
        // Aggregation and liveness are mapped to their wire codecs by name, so each public value
        // needs a codec key with the same name.
        final AllocationTreeResponse response = (AllocationTreeResponse) sendRequest(CommandType.ALLOCATION_UPDATE,
                   new AllocationTreeRequest(true, AggregationCodec.fromKey(aggr.getName()),
                           ObjectLiveness.fromKey(liveness.getName()), null, null, reset, classFilter, true));

        return response.getTree();
    }

    /**
     * Same request as the descriptor overload, but the filter comes from free text; null text
     * means the empty filter.
     */
    public Tree getAllocationTree(Aggregation aggr, Liveness liveness, String filterText, boolean reset) {
        ClassFilter classFilter = ClassFilter.EMPTY;
        if (filterText != null) {
            classFilter = new ClassFilter(filterText);
        }
        final AllocationTreeResponse response = (AllocationTreeResponse) sendRequest(CommandType.ALLOCATION_UPDATE,
                   new AllocationTreeRequest(true, AggregationCodec.fromKey(aggr.getName()),
                           ObjectLiveness.fromKey(liveness.getName()), null, null, reset, classFilter, true));

        return response.getTree();
    }

    /**
     * Maps descriptors position by position into filter entries and resolves them against the
     * agent's instance descriptors.
     */
    private ClassFilter buildClassFilter(Descriptor[] classOrArrayDescriptors) {
        ClassFilter classFilter = ClassFilter.EMPTY;
        if (classOrArrayDescriptors != null) {
            // An empty array still reaches the ClassFilter constructor with zero entries, which is
            // not the same object as ClassFilter.EMPTY.
            final ClassFilterEntry[] filter = new ClassFilterEntry[classOrArrayDescriptors.length];
            for (int i = 0; i < classOrArrayDescriptors.length; i++) {
                final Descriptor descriptor = classOrArrayDescriptors[i];
                // Only ClassDescriptorImpl instances count as classes here; any other class
                // descriptor implementation falls through to the exception below.
                if (descriptor instanceof ClassDescriptorImpl) {
                    final ClassDescriptorImpl classDescriptor = (ClassDescriptorImpl) descriptor;
                    final ClassFilterEntry classFilterEntry = new ClassFilterEntry(HeapItemType.INSTANCE_OF_CLASS, classDescriptor.getClassId());
                    filter[i] = classFilterEntry;
                }
                else if (descriptor instanceof ArrayDescriptor) {
                    final ArrayDescriptor arrayDescriptor = (ArrayDescriptor) descriptor;
                    // Arrays carry no class id, so 0 is used and the heap item type comes from the
                    // array type's id; for example a class with id 42 followed by an array
                    // descriptor gives (INSTANCE_OF_CLASS, 42) then (fromCode(arrayId), 0).
                    filter[i] = new ClassFilterEntry(HeapItemType.fromCode(arrayDescriptor.getType().getId()), 0L);
                }
                else {
                    throw new IllegalArgumentException("classOrArrayDescriptors can only contain instances of type ClassDescriptor or ArrayDescriptor");
                }
            }
            classFilter = new ClassFilter(filter, agent.getDescriptors().getInstanceDescriptors());
        }
        return classFilter;
    }

    /**
     * Expands one allocation hotspot into its backtrace by sending a single stack frame built from
     * the value's method id and line number; the value must be a ProfilingValueImpl from this
     * connection or the cast fails.
     */
    public Tree getAllocationHotspotBacktrace(ProfilingValue profilingValue) {
        ExpandNodeResponse hotspot = (ExpandNodeResponse) sendRequest(CommandType.EXPAND_ALLOCATION_HOTSPOT_NODE,
            new ExpandNodeRequest(
                    Collections.singletonList(
                        new StackFrameInfo(((ProfilingValueImpl)profilingValue).getFrame().getMethodId(),
                                           profilingValue.getLineNumber())
                    ), 0, 0
            )
        );
        return hotspot.getTree();
    }

    @Override
    public AllocationHotspots getAllocationHotspots(
        Aggregation aggr, Liveness liveness, Descriptor[] classOrArrayDescriptors, boolean reset, boolean includeAllThreadInfo)
    {
        // Apart from the request and response types, this mirrors getAllocationTree: the same
        // filter building and by-name codec mapping, with includeAllThreadInfo forwarded.
        final ClassFilter classFilter = buildClassFilter(classOrArrayDescriptors);

        final AllocationHotspotsResponse response = (AllocationHotspotsResponse) sendRequest(CommandType.ALLOCATION_HOTSPOT_UPDATE,
            new AllocationHotspotRequest(
                true, AggregationCodec.fromKey(aggr.getName()), ObjectLiveness.fromKey(liveness.getName()), null, reset, classFilter, includeAllThreadInfo,
                false
            )
        );

        return response;
    }

    @Override
    public AllocationHotspots getAllocationHotspots(
        Aggregation aggr, Liveness liveness, String filterText, boolean reset, boolean includeAllThreadInfo)
    {
        // Text-based twin of the method above; only the way the class filter is built differs.
        ClassFilter classFilter = ClassFilter.EMPTY;
        if (filterText != null) {
            classFilter = new ClassFilter(filterText);
        }

        final AllocationHotspotsResponse response = (AllocationHotspotsResponse) sendRequest(CommandType.ALLOCATION_HOTSPOT_UPDATE,
            new AllocationHotspotRequest(
                true, AggregationCodec.fromKey(aggr.getName()), ObjectLiveness.fromKey(liveness.getName()), null, reset, classFilter,
                includeAllThreadInfo, false
            )
        );

        return response;
    }

    /**
     * Requires an earlier getPayloadHotspots call, since it reuses that request; it narrows it to
     * one payload id, turns off recursion, and leaves both changes in the stored request.
     */
    @Override
    public Tree getPayloadHotspotBacktrace(ProfilingValue profilingValue) {
        annotationRequest.setAnnotationIds(
            Collections.singleton(((PayloadValue)profilingValue).getPayloadId())
        );
        annotationRequest.setRecursive(false);

        final AnnotationHotspotsResponse response = (AnnotationHotspotsResponse) sendRequest(
            CommandType.ANNOTATION_HOTSPOT_UPDATE, annotationRequest);
        // Payload entries are cached here too, so descriptors seen only in backtrace replies are
        // also resolvable later.
        for (PayloadEntry payload : response.getPayloads()) {
            payloadCache.put(payload.getId(), payload);
        }

        // Only the first returned node is used, because the request names a single payload id.
        final PayloadNode node = response.getNodes().get(0);
        return node.getBacktrace();
    }

    @Override
    public List<ProfilingValue> getPayloadHotspots(
        int annotationClassId, Collection<ThreadInfo> threadInfos, Aggregation aggregation,
        ThreadStatus threadStatus)
    {
        // The annotation class id travels in the depth slot of the request options, with the
        // verbose flag set to true.
        annotationRequest = new AnnotationHotspotRequest(
            true, AggregationCodec.fromKey(aggregation.getName()), threadIds(threadInfos), ThreadStatusCodec.fromKey(threadStatus.getName()),
            new RequestOptionsImpl(annotationClassId, true, NodeKind.NONE), null
        );

        final AnnotationHotspotsResponse response = (AnnotationHotspotsResponse) sendRequest(
            CommandType.ANNOTATION_HOTSPOT_UPDATE, annotationRequest);
        for (PayloadEntry payload : response.getPayloads()) {
            payloadCache.put(payload.getId(), payload);
        }
        return response.getPayloadValues();
    }

    @Override
    public CpuHotspots getCpuHotspots(Collection<ThreadInfo> threadInfos, Aggregation aggregation,
                                      ThreadStatus threadStatus, boolean isRecording) {
        // The reply is itself the CpuHotspots result; here the depth slot is 0 and isRecording
        // becomes the verbose flag.
        return (CpuHotspotsResponse) sendRequest(
            CommandType.HOTSPOT_TREE_UPDATE,
            new HotspotTreeRequest(true, AggregationCodec.fromKey(aggregation.getName()), threadIds(threadInfos), null,
                                   ThreadStatusCodec.fromKey(threadStatus.getName()),
                                   new RequestOptionsImpl(0, isRecording, NodeKind.NONE),
                                   true, false)
        );
    }

    @Override
    public Tree getCpuTree(Collection<ThreadInfo> threadInfos, Aggregation aggregation, ThreadStatus threadStatus) {
        final InvocationTreeResponse response = (InvocationTreeResponse) sendRequest(CommandType.INVOCATION_TREE_UPDATE,
            new InvocationTreeRequest(true, AggregationCodec.fromKey(aggregation.getName()), threadIds(threadInfos), null, null,
                                      ThreadStatusCodec.fromKey(threadStatus.getName()), true));
        // The current session id is stamped onto the reply before its tree is read.
        response.setSession(agent.getSessionId());
        return response.getTree();
    }

    @Override
    public Collection<ThreadInfo> getThreadInfos() {
        // Sent with no message body; the reply is tagged with the session id before its thread
        // list is returned.
        final ThreadDescriptionsResponse response = (ThreadDescriptionsResponse) sendRequest(CommandType.THREAD_DESCRIPTIONS, null);
        response.setSession(agent.getSessionId());
        return response.getThreadInfos();
    }

    /**
     * CPU counterpart of getAllocationHotspotBacktrace, differing only in the command type.
     */
    @Override
    public Tree getCpuHotspotBacktrace(ProfilingValue profilingValue) {
        final ExpandNodeResponse hotspot = (ExpandNodeResponse) sendRequest(
            CommandType.EXPAND_HOTSPOT_NODE,
            new ExpandNodeRequest(
                Collections.singletonList(
                    new StackFrameInfo(((ProfilingValueImpl)profilingValue).getFrame().getMethodId(),
                                       profilingValue.getLineNumber())
                ), 0, 0
            ));
        return hotspot.getTree();
    }

    /**
     * Null passes through as null rather than an empty set, keeping the two cases distinct for the
     * request; duplicate thread ids collapse into one entry.
     */
    private static Set<Long> threadIds(Collection<ThreadInfo> threadInfos) {
        if (threadInfos == null) {
            return null;
        }
        else {
            final Set<Long> result = new HashSet<Long>();
            for (ThreadInfo threadInfo : threadInfos) {
                result.add(threadInfo.getThreadId());
            }
            return result;
        }
    }

    /**
     * Round trip for every query: clear the shared response, arm a fresh latch, send, then block
     * until onEvent releases it. The latch must be armed before send so a reply that
     * arrives first still finds a latch to release. Calls from two threads at once would overwrite
     * each other's latch and response.
     */
    private Response sendRequest(CommandType type, Request message) {
        response = null;
        beginWait();
        agent.send(type, message);
        awaitResponse();
        return response;
    }

    private void beginWait() {
        responseLatch = new ResponseLatch(1);
    }

    /**
     * An interrupt ends the wait with only a printed trace, so the caller may then see a null
     * response.
     */
    private void awaitResponse() {
        try {
            responseLatch.await();
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    protected final void releaseWait() {
        responseLatch.release();
    }

    /**
     * Every terminal outcome releases the latch; only RETRYING, ignored data and unlisted event
     * types leave the waiting thread blocked.
     */
    public void onEvent(AgentComEvent e) {
        final AgentComEvent.EventType eventType = e.getType();
        switch (eventType) {
            case CONNECTION_ESTABLISHED:
                releaseWait();
                break;
            case CONNECTION_LOST:
            case NO_VALID_PORT:
            case TIMED_OUT:
            case UNKNOWN_HOST:
            case UNRECOVERABLE_ERROR:
            case WRONG_LIBRARY_VERSION:
            case INVALID_LIBRARY_VERSION_ANSWER:
                // Setting the flag before releasing lets connect see it once its wait ends; a
                // waiting query instead gets the null response that sendRequest cleared.
                connectionFailed = true;
                releaseWait();
                break;
            case RETRYING:
                System.err.println("ZendeNo> Could not open a connection to the native agent. Retrying.");
                break;
            case DATA_AVAILABLE:
                // Ignored data neither replaces the response nor releases the latch, so the caller
                // keeps waiting for the real reply.
                if (e.getData() instanceof IgnoredEvent) {
                    return;
                }
                response = e.getData();
                releaseWait();
                break;
            default:
                break;
        }
    }

    /**
     * Returns only payloads already seen in hotspot replies; an unknown id gives null.
     */
    public PayloadDescriptor getPayloadDescriptor(Integer id) {
        return payloadCache.get(id);
    }

    /**
     * Returns null when the id is not registered or the entry has no descriptor; annotation
     * classes get a new wrapper on each call, cumulation classes prefer a registered descriptor,
     * and every other class returns the entry itself.
     */
    public Descriptor getDescriptor(Long id) {
        final ClassEntry classEntry = lookupClassEntry(id);
        if (classEntry != null) {
            final ClassDescriptorImpl classDescriptor = classEntry.getDescriptor();
            if (classDescriptor != null) {
                if (classDescriptor.getKind() == NodeKind.ANNOTATION_CLASS) {
                    return new AnnotationDescriptor(classEntry);
                }
                else if (classDescriptor.getKind() == NodeKind.CUMULATION_CLASS) {
                    final ClassDescriptorImpl cumulationClass = findCumulationClass(classEntry);
                    return cumulationClass == null ? new CumulationDescriptor(classEntry) : cumulationClass;
                }
                else {
                    return classEntry;
                }
            }
        }
        return null;
    }

    /**
     * The cumulation map is checked first, then the annotation map, both keyed by the entry's id;
     * null if neither has it.
     */
    private ClassDescriptorImpl findCumulationClass(ClassEntry classEntry) {
        ClassDescriptorImpl result = agent.getDescriptors().getCumulationDescriptors().get(classEntry.getId());
        if (result == null) {
            result = agent.getDescriptors().getAnnotationDescriptors().get(classEntry.getId());
        }
        return result;
    }

    private ClassEntry lookupClassEntry(Long id) {
        return agent.getClassRegistry().getClassEntries().get(id);
    }

    /**
     * Instance types are looked up in the agent's instance descriptors, which may give null for an
     * unknown class id; every other type gets a synthetic descriptor built once and cached per
     * type.
     */
    public Descriptor getOrCreateDescriptor(final HeapItemType type, Long classId) {
        if (type == HeapItemType.INSTANCE_OF_CLASS) {
            return (Descriptor) agent.getDescriptors().getInstanceDescriptors().get(classId);
        }
        else {
            Descriptor descriptor = descriptorCache.get(type);
            if (descriptor == null) {
                if (type == HeapItemType.CONCRETE_CLASS) {
                    // CONCRETE_CLASS stands for class objects themselves, so its descriptor is
                    // described as java.lang.Class.
                    descriptor = new ClassDescriptor() {
                        @Override
                        public String getDescription() {
                            return "java.lang.Class";
                        }
                    };
                }
                else {
                    // Any other non-instance type is treated as an array whose ArrayType is looked
                    // up from the heap item type's code.
                    descriptor = new ArrayDescriptor() {
                        @Override
                        public String getDescription() {
                            return type.getTypeName();
                        }

                        @Override
                        public ArrayType getType() {
                            return ArrayType.getById(type.getCode());
                        }
                    };
                }
                descriptorCache.put(type, descriptor);
            }
            return descriptor;
        }
    }

    /**
     * Plain holder for request options; callers pass either an annotation class id or 0 as depth.
     */
    public static class RequestOptionsImpl
        implements RequestOptions
    {
        private int depth;
        private boolean enabled;
        private NodeKind mode;

        public RequestOptionsImpl(int depth, boolean enabled, NodeKind mode) {
            this.depth = depth;
            this.enabled = enabled;
            this.mode = mode;
        }

        @Override
        public int getDepth() {
            return depth;
        }

        /**
         * Always returns true whatever the constructor received; the constructor flag is exposed
         * only through isVerbose.
         */
        @Override
        public boolean isEnabled() {
            return true;
        }

        @Override
        public boolean isVerbose() {
            return enabled;
        }

        @Override
        public NodeKind getKind() {

            return mode;
        }
    }
}
