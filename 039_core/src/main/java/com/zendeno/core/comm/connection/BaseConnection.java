/*
 * Turns the Connection query API into blocking request/response exchanges with a profiling agent.
 * A subclass creates the AgentSession and assigns it before calling connect. Each query builds a
 * request, mapping API enums by name, and hands it to sendRequest. sendRequest sends it, waits on
 * a fresh one-count latch, and returns the response that onEvent stored when DATA_AVAILABLE
 * arrived. Connection events release the same latch, and failure events set failed first. One
 * latch field and one lastResponse field serve every call, so one exchange is in flight at a time.
 */
package com.zendeno.core.comm.connection;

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
import com.zendeno.core.comm.AgentSession;
import com.zendeno.core.comm.Request;
import com.zendeno.core.comm.CommandType;
import com.zendeno.core.model.events.AgentComEvent;
import com.zendeno.core.comm.event.ConnectionListener;
import com.zendeno.core.comm.request.AggregationLevel;
import com.zendeno.core.comm.request.AllocationHotspotRequest;
import com.zendeno.core.comm.request.AllocationTreeRequest;
import com.zendeno.core.comm.request.BooleanRequest;
import com.zendeno.core.comm.request.ExpandNodeRequest;
import com.zendeno.core.comm.request.HeapUsageRequest;
import com.zendeno.core.comm.request.HotspotTreeRequest;
import com.zendeno.core.comm.request.InvocationTreeRequest;
import com.zendeno.core.comm.request.LivenessMode;
import com.zendeno.core.comm.request.ObjectFilter;
import com.zendeno.core.comm.request.PayloadHotspotRequest;
import com.zendeno.core.comm.request.QuerySettings;
import com.zendeno.core.comm.request.ThreadState;
import com.zendeno.core.comm.response.AllocationHotspotResponse;
import com.zendeno.core.comm.response.AllocationTreeResponse;
import com.zendeno.core.comm.response.ClassKind;
import com.zendeno.core.comm.response.CpuHotspotResponse;
import com.zendeno.core.comm.response.ExpandNodeResponse;
import com.zendeno.core.comm.response.HeapUsageResponse;
import com.zendeno.core.comm.response.InvocationTreeResponse;
import com.zendeno.core.comm.response.NotificationResponse;
import com.zendeno.core.comm.response.PayloadHotspotResponse;
import com.zendeno.core.comm.response.ResponseBase;
import com.zendeno.core.comm.response.ThreadDescriptionsResponse;
import com.zendeno.core.comm.response.TotalHeapUsageResponse;
import com.zendeno.core.concurrent.Latch;
import com.zendeno.core.model.ClassEntry;
import com.zendeno.core.model.ClassFilterEntry;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.HotspotKey;
import com.zendeno.core.model.MethodValue;
import com.zendeno.core.model.ObjectType;
import com.zendeno.core.model.PayloadHotspot;
import com.zendeno.core.model.PayloadInfo;
import com.zendeno.core.model.PayloadValue;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BaseConnection implements ConnectionListener, Connection {
	/**
	 * Assigned by each subclass constructor before connect() runs, since connect calls
	 * session.start().
	 */
	protected AgentSession session;
	/**
	 * Set to true by the failure events in onEvent and read by connect after the wait; nothing in
	 * this class resets it to false.
	 */
	protected boolean failed = false;
	/**
	 * Replaced with a new one-count latch before each exchange, so a release belongs to the latch
	 * that the current caller is waiting on.
	 */
	private Latch waitLatch;
	/**
	 * Written by onEvent and read by sendRequest once the latch is released.
	 */
	private ResponseBase lastResponse;
	/**
	 * Keyed by payload id and filled from every payload hotspot response; a later entry with the
	 * same id overwrites the earlier one.
	 */
	private Map<Integer, PayloadInfo> payloadCache = new HashMap<Integer, PayloadInfo>();
	/**
	 * Kept from the latest getPayloadHotspots call so that getPayloadHotspotBacktrace can resend
	 * it narrowed to one payload.
	 */
	private PayloadHotspotRequest payloadRequest;
	/**
	 * Holds one descriptor per non-class ObjectType, so repeated lookups return the same instance.
	 */
	private Map<ObjectType, Descriptor> descriptorCache = new HashMap<ObjectType, Descriptor>();
	private InterceptorsInfoImpl interceptorsInfo;

	public void close() {
		session.close(false);
	}

	public void connect() throws IOException {
		// The latch must exist before start(), so that an event fired during start releases this
		// waiter and not a previous latch or a null field.
		createWaiter();
		session.start();
		awaitResponse();
		// A failure event releases the latch just as an established connection does; only the
		// failed flag tells the two apart.
		if (failed) {
			throw new IOException("Could not connect to agent");
		}
	}

	public void recordCpuData(boolean record) {
		// Sent with session.send directly rather than sendRequest, so the caller does not wait and
		// no response is stored.
		session.send(CommandType.SET_RECORD_CPU, new BooleanRequest(record));
	}

	public void recordAllocations(boolean record) {
		session.send(CommandType.SET_RECORD_ALLOC, new BooleanRequest(record));
	}

	public InterceptorsInfo getInterceptorsInfo() {
		// Built once from the session's interceptor map; later calls return the same object
		// without asking the session again.
		if (interceptorsInfo == null) {
			Map captureMap = session.getInterceptorMap();
			interceptorsInfo = new InterceptorsInfoImpl(captureMap);
		}
		return interceptorsInfo;
	}

	public Set<HeapValue> getTotalHeapUsage() {
		TotalHeapUsageResponse response = (TotalHeapUsageResponse)sendRequest(CommandType.TOTAL_HEAP_USAGE, null);
		// Wraps the raw response values in a HeapValueSet before returning them.
		return new HeapValueSet(response.getValues());
	}

	public RecordedHeapUsage getRecordedHeapUsage(boolean recording) {
		return (HeapUsageResponse)sendRequest(CommandType.HEAP_USAGE, new HeapUsageRequest(recording));
	}

	public Tree getAllocationTree(Aggregation aggregation, Liveness liveness,
			Descriptor[] classOrArrayDescriptors, boolean recording) {
		// With null descriptors this is ObjectFilter.NONE; otherwise each entry restricts the tree
		// to a class or array type.
		ObjectFilter threadProjector = buildClassFilter(classOrArrayDescriptors);
		AllocationTreeResponse response = (AllocationTreeResponse)sendRequest(CommandType.ALLOCATION_UPDATE,
				new AllocationTreeRequest(true, AggregationLevel.fromName(aggregation.getName()), LivenessMode.fromName(liveness.getName()),
						null, null,
						recording, threadProjector, true));
		return response.getTree();
	}

	public Tree getAllocationTree(Aggregation aggregation, Liveness liveness, String threadName,
			boolean recording) {
		// A null thread name leaves the request unfiltered; any other name becomes a by-name
		// ObjectFilter.
		ObjectFilter threadProjector = ObjectFilter.NONE;
		if (threadName != null) {
			threadProjector = new ObjectFilter(threadName);
		}
		AllocationTreeResponse response = (AllocationTreeResponse)sendRequest(CommandType.ALLOCATION_UPDATE,
				new AllocationTreeRequest(true, AggregationLevel.fromName(aggregation.getName()), LivenessMode.fromName(liveness.getName()),
						null, null,
						recording, threadProjector, true));
		return response.getTree();
	}

	private ObjectFilter buildClassFilter(
			Descriptor[] classOrArrayDescriptors) {
		// Returned unchanged when the array is null. An empty array still produces a filter with
		// zero entries rather than NONE.
		ObjectFilter threadProjector = ObjectFilter.NONE;
		if (classOrArrayDescriptors != null) {
			ClassFilterEntry[] filter = new ClassFilterEntry[classOrArrayDescriptors.length];
			for (int i = 0; i < classOrArrayDescriptors.length; i++) {
				Descriptor descriptor = classOrArrayDescriptors[i];
				// ClassEntry is tested first and filters by its class id. Array descriptors carry
				// the array type in the ObjectType and use 0L as the id.
				if (descriptor instanceof ClassEntry) {
					ClassEntry classDescriptor = (ClassEntry)descriptor;
					filter[i] = new ClassFilterEntry(ObjectType.INSTANCE_OF_CLASS, classDescriptor.getId());
				}
				else if (descriptor instanceof ArrayDescriptor) {
					ArrayDescriptor arrayDescriptor = (ArrayDescriptor)descriptor;
					filter[i] = new ClassFilterEntry(ObjectType.forArrayTypeId(arrayDescriptor.getType().getId()), 0L);
				}
				else {
					// Thrown while the filter is built, before any request is sent to the agent.
					throw new IllegalArgumentException("classOrArrayDescriptors can only contain instances of type ClassDescriptor or ArrayDescriptor");
				}
			}
			threadProjector = new ObjectFilter(filter, session.getClassRegistry().getClassTable());
		}
		return threadProjector;
	}

	public Tree getAllocationHotspotBacktrace(ProfilingValue profilingValue) {
		// Casts to MethodValue, so a value of another kind fails with ClassCastException. The
		// single key pairs the method id with the value's line number.
		ExpandNodeResponse response = (ExpandNodeResponse)sendRequest(CommandType.EXPAND_ALLOCATION_HOTSPOT_NODE,
				new ExpandNodeRequest(Collections.singletonList(new HotspotKey(((MethodValue)profilingValue).getMethod().getId(), profilingValue.getLineNumber())),
						0, 0));
		return response.getNode();
	}

	public AllocationHotspots getAllocationHotspots(Aggregation aggregation, Liveness liveness,
			Descriptor[] classOrArrayDescriptors, boolean recording,
			boolean registerInterest) {
		ObjectFilter classFilter = buildClassFilter(classOrArrayDescriptors);
		return (AllocationHotspotResponse)sendRequest(CommandType.ALLOCATION_HOTSPOT_UPDATE,
				new AllocationHotspotRequest(true, AggregationLevel.fromName(aggregation.getName()), LivenessMode.fromName(liveness.getName()),
						null, recording, classFilter, registerInterest));
	}

	public AllocationHotspots getAllocationHotspots(Aggregation aggregation, Liveness liveness,
			String threadName, boolean recording, boolean registerInterest) {
		ObjectFilter threadProjector = ObjectFilter.NONE;
		if (threadName != null) {
			threadProjector = new ObjectFilter(threadName);
		}
		return (AllocationHotspotResponse)sendRequest(CommandType.ALLOCATION_HOTSPOT_UPDATE,
				new AllocationHotspotRequest(true, AggregationLevel.fromName(aggregation.getName()), LivenessMode.fromName(liveness.getName()),
						null, recording, threadProjector, registerInterest));
	}

	public Tree getPayloadHotspotBacktrace(ProfilingValue profilingValue) {
		PayloadValue payloadId = (PayloadValue)profilingValue;
		// Reuses and mutates the request kept by getPayloadHotspots, so that call must come first
		// or payloadRequest is null. The request is narrowed to this payload and marked
		// non-initial, and it stays that way until the next getPayloadHotspots replaces it.
		payloadRequest.setPayloadIds(Collections.singleton(payloadId.getPayloadId()));
		payloadRequest.setInitial(false);
		PayloadHotspotResponse response = (PayloadHotspotResponse)sendRequest(CommandType.ANNOTATION_HOTSPOT_UPDATE, payloadRequest);

		// update payload cache
		for (PayloadInfo payloadData : response.getPayloadInfos()) {
			payloadCache.put(payloadData.getId(), payloadData);
		}

		// Only the first hotspot of the response is used, and it is cast to PayloadHotspot.
		return ((PayloadHotspot)response.getHotspots().get(0)).getBacktrace();
	}

	public List<ProfilingValue> getPayloadHotspots(int maxNodes, Collection<ThreadInfo> threadInfos,
			Aggregation aggregation, ThreadStatus threadStatus) {
		// Kept in a field for later backtrace calls. The options always set recording to true and
		// use maxNodes as the depth.
		payloadRequest = new PayloadHotspotRequest(true,
				AggregationLevel.fromName(aggregation.getName()), threadIdSet(threadInfos),
				ThreadState.fromName(threadStatus.getName()), new QueryOptions(maxNodes, true, ClassKind.NONE),
				null);
		PayloadHotspotResponse response = (PayloadHotspotResponse)sendRequest(CommandType.ANNOTATION_HOTSPOT_UPDATE, payloadRequest);

		// update payload cache
		for (PayloadInfo payloadData : response.getPayloadInfos()) {
			payloadCache.put(payloadData.getId(), payloadData);
		}

		return response.getValues();
	}

	public CpuHotspots getCpuHotspots(Collection<ThreadInfo> threadInfos,
			Aggregation aggregation, ThreadStatus threadStatus, boolean recording) {
		return (CpuHotspotResponse)sendRequest(CommandType.HOTSPOT_TREE_UPDATE,
				new HotspotTreeRequest(true, AggregationLevel.fromName(aggregation.getName()), threadIdSet(threadInfos), null,
						ThreadState.fromName(threadStatus.getName()), new QueryOptions(0, recording, ClassKind.NONE), true));
	}

	public Tree getCpuTree(Collection<ThreadInfo> threadInfos, Aggregation aggregation,
			ThreadStatus threadStatus) {
		InvocationTreeResponse response = (InvocationTreeResponse)sendRequest(CommandType.INVOCATION_TREE_UPDATE,
				new InvocationTreeRequest(true, AggregationLevel.fromName(aggregation.getName()), threadIdSet(threadInfos), null,
						null, ThreadState.fromName(threadStatus.getName()), true));
		// Threads in the response are resolved against the session's thread registry before the
		// tree is returned; getThreadInfos does the same.
		response.resolveThreads(session.getThreadRegistry());
		return response.getTree();
	}

	public Collection<ThreadInfo> getThreadInfos() {
		ThreadDescriptionsResponse response = (ThreadDescriptionsResponse)sendRequest(CommandType.THREAD_DESCRIPTIONS, null);
		response.resolveThreads(session.getThreadRegistry());
		return response.getThreadInfos();
	}

	public Tree getCpuHotspotBacktrace(ProfilingValue profilingValue) {
		ExpandNodeResponse response = (ExpandNodeResponse)sendRequest(CommandType.EXPAND_HOTSPOT_NODE,
				new ExpandNodeRequest(Collections.singletonList(new HotspotKey(((MethodValue)profilingValue).getMethod().getId(), profilingValue.getLineNumber())), 0, 0));
		return response.getNode();
	}

	private static Set<Long> threadIdSet(Collection<ThreadInfo> threadInfos) {
		// A null collection is passed on to the request as null rather than as an empty set.
		if (threadInfos == null) {
			return null;
		}
		Set<Long> threadIdSet = new HashSet<Long>();
		// Duplicate thread ids collapse into one entry. For example, three infos with ids 5, 5 and
		// 7 yield the set {5, 7}.
		for (ThreadInfo threadInfo : threadInfos) {
			threadIdSet.add(threadInfo.getThreadId());
		}
		return threadIdSet;
	}

	// blocks until the event listener has delivered the response
	private ResponseBase sendRequest(CommandType requestType, Request request) {
		// Cleared first so that an earlier exchange's response can never be returned for this one.
		lastResponse = null;
		// The latch is created before send, so a response that arrives immediately still releases
		// the latch the caller waits on below.
		createWaiter();
		session.send(requestType, request);
		awaitResponse();
		return lastResponse;
	}

	private void createWaiter() {
		waitLatch = new Latch(1);
	}

	private void awaitResponse() {
		try {
			waitLatch.await();
		} catch (InterruptedException e) {
			// On interruption the stack trace is printed and the method returns without the
			// release, so sendRequest returns whatever lastResponse holds at that moment, possibly
			// null.
			e.printStackTrace();
		}
	}

	protected final void signalResponse() {
		waitLatch.release();
	}

	public void onEvent(AgentComEvent event) {
		AgentComEvent.EventType type = event.getType();
		switch (type) {
		// Releases the waiter set up in connect; failed stays false, so connect returns normally.
		case CONNECTION_ESTABLISHED:
			signalResponse();
			break;

		case CONNECTION_LOST:
		case TIMED_OUT:
		case UNKNOWN_HOST:
		case NO_VALID_PORT:
		case UNRECOVERABLE_ERROR:
		case WRONG_LIBRARY_VERSION:
		case INVALID_LIBRARY_VERSION_ANSWER:
			// Set before signalResponse so that connect sees the flag as soon as it wakes.
			failed = true;
			signalResponse();
			break;

		case RETRYING:
			// Logs only and does not release the latch, so connect keeps waiting for a later
			// outcome.
			System.err.println("ZendeNo> Could not open a connection to the native agent. Retrying.");
			break;

		case DATA_AVAILABLE:
			// Notifications are not answers to a request, so they are dropped without touching
			// lastResponse or releasing a waiter.
			if (event.getData() instanceof NotificationResponse) {
				return;
			}
			lastResponse = event.getData();
			signalResponse();
			break;

		default:
		}
	}

	public PayloadDescriptor getPayloadDescriptor(Integer payloadId) {
		return payloadCache.get(payloadId);
	}

	public Descriptor getDescriptor(Long objectIdOrClassId) {
		// Resolution order: no class info, or no class entry, gives null. Annotation kind gives an
		// AnnotationDescriptor wrapper. Cumulation kind gives the registered cumulation class if
		// one is found, else a CumulationDescriptor wrapper. Any other kind gives the ClassInfo
		// itself.
		ClassInfo classInfo = findClassInfo(objectIdOrClassId);
		if (classInfo != null) {
			ClassEntry classDescriptor = classInfo.getClassEntry();
			if (classDescriptor != null) {
				if (classDescriptor.getKind() == ClassKind.ANNOTATION_CLASS) {
					return new AnnotationDescriptor(classInfo);
				}
				if (classDescriptor.getKind() == ClassKind.CUMULATION_CLASS) {
					ClassEntry cumulatedClassDescriptor = findCumulationClass(classInfo);
					if (cumulatedClassDescriptor == null) {
						return new CumulationDescriptor(classInfo);
					}
					else {
						return cumulatedClassDescriptor;
					}
				}
				return classInfo;
			}
		}
		return null;
	}

	private ClassEntry findCumulationClass(
			ClassInfo classInfo) {
		// Looks in the primary cumulation map by the cumulated id and falls back to the second map
		// only on a miss. It returns null if neither has the id.
		ClassEntry cumulatedClassDescriptor = (ClassEntry)session.getClassRegistry().getCumulationClasses().get(classInfo.getCumulatedId());
		if (cumulatedClassDescriptor == null) {
			cumulatedClassDescriptor = (ClassEntry)session.getClassRegistry().getFallbackCumulationClasses().get(classInfo.getCumulatedId());
		}
		return cumulatedClassDescriptor;
	}

	private ClassInfo findClassInfo(Long objectIdOrClassId) {
		return (ClassInfo)session.getClassInfoRegistry().getClassInfos().get(objectIdOrClassId);
	}

	public Descriptor getDescriptorFor(final ObjectType type, Long classId) {
		// Class instances are looked up in the session's class table on each call and are never
		// put in descriptorCache.
		if (type == ObjectType.INSTANCE_OF_CLASS) {
			return (Descriptor)session.getClassRegistry().getClassTable().findDescriptor(classId);
		}
		else {
			Descriptor descriptor = descriptorCache.get(type);
			if (descriptor == null) {
				// Any type other than CONCRETE_CLASS is treated as an array type; its ArrayType
				// comes from the type's array type id.
				if (type == ObjectType.CONCRETE_CLASS) {
					descriptor = new ClassDescriptor() {
						public String getDescription() {
							return "java.lang.Class";
						}
					};
				}
				else {
					descriptor = new ArrayDescriptor() {
						public String getDescription() {
							return type.getDescription();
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
	}

	/**
	 * Fixed query settings passed with hotspot requests; isEnabled always reports true.
	 */
	private static class QueryOptions implements QuerySettings {
		private int depth;
		private boolean recording;
		private ClassKind kind;

		public QueryOptions(int depth, boolean recording, ClassKind kind) {
			this.depth = depth;
			this.recording = recording;
			this.kind = kind;
		}

		public int getDepth() {
			return depth;
		}

		public boolean isEnabled() {
			return true;
		}

		public boolean isRecording() {
			return recording;
		}

		public ClassKind getKind() {
			return kind;
		}
	}
}
