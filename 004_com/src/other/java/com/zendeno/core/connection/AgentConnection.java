/*
 * Implements the platform Connection API on an agent by turning each call into an agent command
 * and blocking until the matching answer arrives as a session event. request(), connect() and
 * shutdown() create a fresh one-shot latch, act on the agent and wait; comEventRaised stores a
 * data payload in result and counts the latch down, or marks connectionFailed and releases it on
 * connection errors. pendingRequest lets the event handler decide whether a DataSnapshot answers
 * the current request. Subclasses set agent before calling connect(), and payload backtraces need
 * getPayloadHotspots to have run first, since they reuse the request it stored.
 */
package com.zendeno.core.connection;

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
import com.zendeno.agent.channel.AgentChannel;
import com.zendeno.core.config.Agent;
import com.zendeno.core.config.CommandType;
import com.zendeno.core.communication.AgentCommunicationThread;
import com.zendeno.core.config.event.SessionEvent;
import com.zendeno.core.config.event.SessionEvent.SessionEventType;
import com.zendeno.core.config.event.SessionListener;
import com.zendeno.core.config.request.AggregationLevel;
import com.zendeno.core.config.request.DescriptorFilter;
import com.zendeno.core.config.request.ExpandRequest;
import com.zendeno.core.config.request.FlagRequest;
import com.zendeno.core.config.request.HotspotRequest;
import com.zendeno.core.config.request.InvocationTreeRequest;
import com.zendeno.core.config.request.LivenessType;
import com.zendeno.core.config.request.PayloadRequest;
import com.zendeno.core.config.request.ProbeDataRequest;
import com.zendeno.core.config.request.SessionConfig;
import com.zendeno.core.config.request.ThreadStatusInfo;
import com.zendeno.core.config.request.UnprofiledClassesHandling;
import com.zendeno.core.config.request.allocation.AllocationHotspotsRequest;
import com.zendeno.core.config.request.allocation.AllocationTreeRequest;
import com.zendeno.core.config.response.AckResponse;
import com.zendeno.core.config.response.AllocationHotspotsResponse;
import com.zendeno.core.config.response.AllocationTreeResponse;
import com.zendeno.core.config.response.BacktraceResponse;
import com.zendeno.core.config.response.CpuHotspotsResponse;
import com.zendeno.core.config.response.DataSnapshot;
import com.zendeno.core.config.response.DescriptorStore;
import com.zendeno.core.config.response.InvocationTreeResponse;
import com.zendeno.core.config.response.ObjectStore;
import com.zendeno.core.config.response.PayloadHotspotsResponse;
import com.zendeno.core.config.response.RecordedHeapUsageResponse;
import com.zendeno.core.config.response.Response;
import com.zendeno.core.config.response.SessionData;
import com.zendeno.core.config.response.StatusResponse;
import com.zendeno.core.config.response.TotalHeapUsageResponse;
import com.zendeno.core.events.CallTree;
import com.zendeno.core.events.CallTreeKey;
import com.zendeno.core.events.ClassDesc;
import com.zendeno.core.events.ClassKind;
import com.zendeno.core.events.HeapNode;
import com.zendeno.core.events.ItemType;
import com.zendeno.core.events.MethodDesc;
import com.zendeno.core.events.PayloadHotspot;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

public class AgentConnection
  implements Connection, SessionListener, AgentAccessor
{
  protected Agent agent;
  /**
   * Set by connection-error events and by subclasses; connect() checks it once its wait ends.
   */
  protected boolean connectionFailed = false;
  /**
   * Replaced before every wait because a CountDownLatch cannot be reset; the next matching event
   * counts it down once.
   */
  private CountDownLatch connectedLatch;
  /**
   * Written by comEventRaised and read by request() after the latch is released.
   */
  private Response result;
  /**
   * Built by getPayloadHotspots and reused, narrowed to one thread, by getPayloadHotspotBacktrace.
   */
  private PayloadRequest payloadRequest;
  /**
   * One synthetic descriptor per non-instance item type, created on first lookup and reused
   * afterwards.
   */
  private Map<ItemType, Descriptor> descriptorCache = new HashMap(); 
  private ProbeInfoMap probeInfo;
  /**
   * Command last sent through request(); the event handler uses it to accept or skip DataSnapshot
   * payloads.
   */
  private CommandType pendingRequest;
  /**
   * Guards against releasing the latch again when CONNECTION_ESTABLISHED arrives more than once.
   */
  private volatile boolean connected;
  private SessionListener listener;

  @Override
  public void close()
  {
    try
    {
      // Failures while stopping are printed, not thrown, so close() always returns normally.
      this.agent.stopAndWait(false);
    }
    catch (IOException e1)
    {
      e1.printStackTrace();
    }
    catch (InterruptedException e1)
    {
      e1.printStackTrace();
    }
  }

  public void shutdown()
  {
    // The latch is replaced before stopping so that the event which follows the stop releases this
    // wait and not an older one.
    resetLatch();
    close();
    awaitResponse();
  }

  public void connect() throws IOException
  {
    // Cleared so the next CONNECTION_ESTABLISHED counts as new and releases the latch.
    this.connected = false;
    // The latch must exist before start(); an event arriving before it was replaced would count
    // down the old latch and leave this wait blocked.
    resetLatch();
    this.agent.start();
    awaitResponse();
    // handleConnectionError sets this before releasing the latch, so a failed start ends here with
    // an IOException.
    if (this.connectionFailed) {
      throw new IOException("Could not connect to agent");
    }
  }

  @Override
  public Agent getAgent()
  {
    return this.agent;
  }

  @Override
  public void recordCpuData(boolean enabled)
  {
    // CPU recording switches thread recording on or off together with it.
    this.agent.executeCommand(CommandType.SET_RECORD_THREAD, new FlagRequest(enabled));
    this.agent.executeCommand(CommandType.SET_RECORD_CPU, new FlagRequest(enabled));
  }

  @Override
  public void recordAllocations(boolean enabled)
  {
    this.agent.executeCommand(CommandType.SET_RECORD_ALLOC, new FlagRequest(enabled));
  }

  @Override
  public void recordPayload(boolean enabled, String filter)
  {
    this.agent.executeCommand(CommandType.SET_RECORD_PROBE_DATA, new ProbeDataRequest(filter, enabled, false, null));
  }

  @Override
  public ProbeInfo getProbeInfo()
  {
    // Built lazily from the agent's probe map on first call and reused on every later call.
    if (this.probeInfo == null)
    {
      Map map = this.agent.getProbeMap();
      this.probeInfo = new ProbeInfoMap(map);
    }
    return this.probeInfo;
  }

  @Override
  public Set<HeapValue> getTotalHeapUsage()
  {
    TotalHeapUsageResponse usage = (TotalHeapUsageResponse)request(CommandType.TOTAL_HEAP_USAGE, null);
    // Wraps the response's values in a read-only view instead of copying them.
    return new HeapValueSet(usage.getValues());
  }

  @Override
  public RecordedHeapUsage getRecordedHeapUsage(boolean resetGc)
  {
    // The reset is sent before the usage request so the answer reflects it.
    resetGcAllocations(resetGc);
    return (RecordedHeapUsageResponse)request(CommandType.HEAP_USAGE, null);
  }

  private void resetGcAllocations(boolean resetGc)
  {
    if (resetGc) {
      // Sent through sendRequest, so it neither waits on the latch nor touches result or
      // pendingRequest.
      sendRequest(CommandType.RESET_GC_ALLOCATIONS, null);
    }
  }

  @Override
  public Tree getAllocationTree(Aggregation aggregation, Liveness liveness, Descriptor[] descriptors, boolean resetGc)
  {
    resetGcAllocations(resetGc);
    DescriptorFilter filter = buildDescriptorFilter(descriptors);
    // API aggregation and liveness values are mapped to core types by name.
    return ((AllocationTreeResponse)request(CommandType.ALLOCATION_UPDATE, new AllocationTreeRequest(true, AggregationLevel.fromName(aggregation.getName()), LivenessType.fromName(liveness.getName()), null, null, filter, true, null))).getTree();
  }

  @Override
  public Tree getAllocationTree(Aggregation aggregation, Liveness liveness, String s, boolean resetGc)
  {
    resetGcAllocations(resetGc);
    DescriptorFilter filter = DescriptorFilter.EMPTY;
    // A null class name means no filtering.
    if (s != null) {
      filter = new DescriptorFilter(s);
    }
    return ((AllocationTreeResponse)request(CommandType.ALLOCATION_UPDATE, new AllocationTreeRequest(true, AggregationLevel.fromName(aggregation.getName()), LivenessType.fromName(liveness.getName()), null, null, filter, true, null))).getTree();
  }

  private DescriptorFilter buildDescriptorFilter(Descriptor[] descriptors)
  {
    // A null array gives the EMPTY filter; an empty array gives a filter over zero nodes.
    DescriptorFilter filter = DescriptorFilter.EMPTY;
    if (descriptors != null)
    {
      HeapNode[] nodes = new HeapNode[descriptors.length];
      for (int index = 0; index < descriptors.length; index++)
      {
        Descriptor descriptor = descriptors[index];
        if ((descriptor instanceof ClassDesc))
        {
          ClassDesc classDesc = (ClassDesc)descriptor;
          // For example a ClassDesc with class id 5 becomes an INSTANCE node for 5, while an array
          // descriptor becomes a node of the item type for its array tag with id 0.
          nodes[index] = new HeapNode(ItemType.INSTANCE, classDesc.getClassId());
        }
        else if ((descriptor instanceof ArrayDescriptor))
        {
          ArrayDescriptor arrayDescriptor = (ArrayDescriptor)descriptor;
          nodes[index] = new HeapNode(ItemType.fromTag(arrayDescriptor.getType().getId()), 0L);
        }
        else
        {
          // Any other descriptor type aborts the whole call; no partial filter is built.
          throw new IllegalArgumentException("classOrArrayDescriptors can only contain instances of type ClassDescriptor or ArrayDescriptor");
        }
      }
      filter = new DescriptorFilter(nodes, this.agent.getDescriptorStore().getInstances());
    }
    return filter;
  }

  @Override
  public Tree getAllocationHotspotBacktrace(ProfilingValue value)
  {
    // The value must be a CallTree; it is expanded by a key of its root node and line number.
    return ((BacktraceResponse)request(CommandType.EXPAND_ALLOCATION_HOTSPOT_NODE, new ExpandRequest(Collections.singletonList(new CallTreeKey(((CallTree)value).getRootNode(), value.getLineNumber())), 0, 0))).getTree();
  }

  @Override
  public AllocationHotspots getAllocationHotspots(Aggregation aggregation, Liveness liveness, Descriptor[] descriptors, boolean resetGc, boolean classGrouping)
  {
    resetGcAllocations(resetGc);
    DescriptorFilter filter = buildDescriptorFilter(descriptors);
    return (AllocationHotspotsResponse)request(CommandType.ALLOCATION_HOTSPOT_UPDATE, new AllocationHotspotsRequest(true, AggregationLevel.fromName(aggregation.getName()), LivenessType.fromName(liveness.getName()), null, filter, getClassGrouping(classGrouping), false, null));
  }

  @Override
  public AllocationHotspots getAllocationHotspots(Aggregation aggregation, Liveness liveness, String s, boolean resetGc, boolean classGrouping)
  {
    resetGcAllocations(resetGc);
    DescriptorFilter filter = DescriptorFilter.EMPTY;
    if (s != null) {
      filter = new DescriptorFilter(s);
    }
    return (AllocationHotspotsResponse)request(CommandType.ALLOCATION_HOTSPOT_UPDATE, new AllocationHotspotsRequest(true, AggregationLevel.fromName(aggregation.getName()), LivenessType.fromName(liveness.getName()), null, filter, getClassGrouping(classGrouping), false, null));
  }

  @Override
  public Tree getPayloadHotspotBacktrace(ProfilingValue value)
  {
    // The value must be a PayloadHotspot, and the request stored by getPayloadHotspots is narrowed
    // to its thread before being sent again.
    int threadId = ((PayloadHotspot)value).getThreadId();
    this.payloadRequest.setThreadIds(Collections.singleton(Integer.valueOf(threadId)));
    PayloadHotspot hotspot = ((PayloadHotspotsResponse)request(CommandType.PAYLOAD_HOTSPOT_UPDATE, this.payloadRequest)).getHotspot(threadId);
    // Null when the agent has no hotspot for that thread or the hotspot has no node.
    if ((hotspot == null) || (hotspot.getNode() == null)) {
      return null;
    }
    return hotspot.getNode().getTree();
  }

  @Override
  public Collection<? extends ProfilingValue> getPayloadHotspots(String s, Collection<ThreadInfo> collection, Aggregation aggregation, ThreadStatus status)
  {
    // Stored so later backtrace calls reuse the same aggregation, status and filter.
    this.payloadRequest = new PayloadRequest(AggregationLevel.fromName(aggregation.getName()), threadIdsOf(collection), ThreadStatusInfo.fromName(status.getName()), s, null, null);
    return ((PayloadHotspotsResponse)request(CommandType.PAYLOAD_HOTSPOT_UPDATE, this.payloadRequest)).getHotspots();
  }

  @Override
  public CpuHotspots getCpuHotspots(Collection<ThreadInfo> collection, Aggregation aggregation, ThreadStatus status, boolean classGrouping)
  {
    return (CpuHotspotsResponse)request(CommandType.HOTSPOT_TREE_UPDATE, new HotspotRequest(AggregationLevel.fromName(aggregation.getName()), threadIdsOf(collection), null, ThreadStatusInfo.fromName(status.getName()), getClassGrouping(classGrouping), false, null));
  }

  @Override
  public Tree getCpuTree(Collection<ThreadInfo> collection, Aggregation aggregation, ThreadStatus status)
  {
    InvocationTreeResponse invocationTree = (InvocationTreeResponse)request(CommandType.INVOCATION_TREE_UPDATE, new InvocationTreeRequest(AggregationLevel.fromName(aggregation.getName()), null, threadIdsOf(collection), null, null, ThreadStatusInfo.fromName(status.getName()), true));
    // The agent's time base is applied before the tree is read from the response.
    invocationTree.setTimeBase(this.agent.getTimeBase());
    return invocationTree.getTree();
  }

  @Override
  public Collection<ThreadInfo> getThreadInfos()
  {
    DataSnapshot snapshot = (DataSnapshot)request(CommandType.THREAD_DESCRIPTIONS, null);
    // request() returns null when the agent thread is not alive or the wait was interrupted before
    // an answer.
    if (snapshot == null) {
      return null;
    }
    snapshot.setTimeBase(this.agent.getTimeBase());
    // The double cast reinterprets the snapshot's thread collection as ThreadInfo without copying.
    return (Collection<ThreadInfo>)(Collection)snapshot.getThreads();
  }

  @Override
  public Tree getCpuHotspotBacktrace(ProfilingValue value)
  {
    return ((BacktraceResponse)request(CommandType.EXPAND_HOTSPOT_NODE, new ExpandRequest(Collections.singletonList(new CallTreeKey(((CallTree)value).getRootNode(), value.getLineNumber())), 0, 0))).getTree();
  }

  private static Set<Long> threadIdsOf(Collection<ThreadInfo> collection)
  {
    // A null collection stays null rather than becoming an empty set.
    if (collection == null) {
      return null;
    }
    Set set = new HashSet();
    for (ThreadInfo info : collection) {
      // Ids collapse, so two infos for the same thread yield one entry.
      set.add(info.getThreadId());
    }
    return set;
  }

  public void sendRequest(CommandType commandType, AgentChannel channel)
  {
    this.agent.executeCommand(commandType, channel);
  }

  @Override
  public boolean isReady()
  {
    return this.agent.hasProbeEngine();
  }

  @Override
  public synchronized Response request(CommandType commandType, AgentChannel channel)
  {
    this.result = null;
    this.pendingRequest = commandType;
    if (isAlive())
    {
      resetLatch();
      this.agent.executeCommand(commandType, channel);
      awaitResponse();
    }
    return this.result;
  }

  public boolean isAlive()
  {
    // The agent must be an AgentCommunicationThread for this cast to hold.
    return ((AgentCommunicationThread)this.agent).isAlive();
  }

  private void resetLatch()
  {
    this.connectedLatch = new CountDownLatch(1);
  }

  private void awaitResponse()
  {
    try
    {
      // An interrupt only prints a trace and returns, so callers go on with whatever result holds,
      // possibly null.
      this.connectedLatch.await();
    }
    catch (InterruptedException e1)
    {
      e1.printStackTrace();
    }
  }

  protected final void releaseLatch()
  {
    // Guards the case where no wait has set up a latch yet.
    if (this.connectedLatch != null) {
      this.connectedLatch.countDown();
    }
  }

  protected static File resolveConfigFile(File file)
  {
    if (file == null) {
      // Default config location under the user's home directory.
      file = new File(System.getProperty("user.home"), ".zendeno12/zendeno_config.xml");
    }
    return file;
  }

  @Override
  public void comEventRaised(SessionEvent event)
  {
    // The listener sees each event before any waiting caller is woken.
    if (this.listener != null) {
      this.listener.comEventRaised(event);
    }
    SessionEventType type = event.getType();
    switch (type)
    {
    case CONNECTION_ESTABLISHED:
      // Only the first establishment after connect() cleared the flag releases the latch.
      if (!this.connected)
      {
        this.connected = true;
        releaseLatch();
      }
      break;
    case CONNECTION_LOST:
    case TIMED_OUT:
    case UNKNOWN_HOST:
    case NO_VALID_PORT:
    case UNRECOVERABLE_ERROR:
    case WRONG_LIBRARY_VERSION:
    case INVALID_LIBRARY_VERSION_ANSWER:
      // Each of these ends the current wait as a failure via connectionFailed.
      handleConnectionError(type);
      break;
    case RETRYING:
      System.err.println("ZendeNo> Could not open a connection to the native agent. Retrying.");
      break;
    case DATA_AVAILABLE:
      // thread descriptions only count as the answer when they were requested; acknowledgements and status messages never do
      if ((this.pendingRequest != CommandType.THREAD_DESCRIPTIONS) && ((event.getPayload() instanceof DataSnapshot))) {
        return;
      }
      if (((event.getPayload() instanceof AckResponse)) || ((event.getPayload() instanceof StatusResponse)) || ((event.getPayload() instanceof SessionConfig))) {
        return;
      }
      // Any other payload is taken as the answer to the pending request, for example the
      // TotalHeapUsageResponse for TOTAL_HEAP_USAGE.
      this.result = event.getPayload();
      releaseLatch();
      break;
    default:
      break;
    }
  }

  protected final void handleConnectionError(SessionEventType type)
  {
    // The agent is stopped only when it reports itself instrumented.
    if (this.agent.isInstrumented()) {
      try
      {
        this.agent.stopAndWait(false);
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
      catch (InterruptedException e)
      {
        e.printStackTrace();
      }
    }
    // Set before the release so the caller woken by the latch sees the failure.
    this.connectionFailed = true;
    releaseLatch();
  }

  public Descriptor getDescriptorById(long id)
  {
    // The id is resolved as a method first, then through its class kind to pick what is returned.
    MethodDesc methodDesc = getRawDescriptor(id);
    if (methodDesc == null) {
      return null;
    }
    ClassDesc classDesc = methodDesc.getClassDesc();
    if (classDesc == null) {
      return null;
    }
    // Instance-kind classes are exposed as a class descriptor proxy over the method entry.
    if (ClassKind.isInstanceKind(classDesc.getKind())) {
      return new ProxyClassDescriptor(methodDesc);
    }
    if (classDesc.getKind() == ClassKind.CUMULATION_CLASS)
    {
      // A cumulation entry is replaced by the real class found by its class id, falling back to a
      // method descriptor proxy when none is stored.
      ClassDesc cumulationClass = findClassDescriptor(methodDesc);
      if (cumulationClass == null) {
        return new ProxyMethodDescriptor(methodDesc);
      }
      return cumulationClass;
    }
    return methodDesc;
  }

  private ClassDesc findClassDescriptor(MethodDesc methodDesc)
  {
    return (ClassDesc)this.agent.getDescriptorStore().getClasses().get(methodDesc.getClassId());
  }

  private MethodDesc getRawDescriptor(long id)
  {
    return (MethodDesc)this.agent.getObjectStore().getMethods().get(id);
  }

  public Descriptor getDescriptorByKind(final ItemType itemType, long id)
  {
    // Instances come straight from the descriptor store and are never cached here.
    if (itemType == ItemType.INSTANCE) {
      return (Descriptor)this.agent.getDescriptorStore().getInstances().get(id);
    }
    Descriptor descriptor = this.descriptorCache.get(itemType);
    if (descriptor == null)
    {
      // CLASS gets a descriptor described as java.lang.Class; every other item type gets an array
      // descriptor whose array type is looked up by the item type's tag.
      if (itemType == ItemType.CLASS)
        descriptor = new ClassDescriptor()
        {
          @Override
          public String getDescription()
          {
            return "java.lang.Class";
          }
        };
      else {
        descriptor = new ArrayDescriptor()
        {
          @Override
          public String getDescription()
          {
            return itemType.getTypeName();
          }

          @Override
          public ArrayType getType()
          {
            return ArrayType.getById(itemType.getTag());
          }
        };
      }
      this.descriptorCache.put(itemType, descriptor);
    }
    return descriptor;
  }

  @Override
  public DescriptorStore getDescriptorStore()
  {
    return this.agent.getDescriptorStore();
  }

  @Override
  public ObjectStore getObjectStore()
  {
    return this.agent.getObjectStore();
  }

  @Override
  public SessionData getSessionData()
  {
    return this.agent.getSessionData();
  }

  private UnprofiledClassesHandling getClassGrouping(boolean addToCallingClass)
  {
    // True folds unprofiled classes into the calling class, false keeps them separate.
    return addToCallingClass ? UnprofiledClassesHandling.ADD_TO_CALLING_CLASS : UnprofiledClassesHandling.SEPARATE;
  }

  public void setListener(SessionListener listener)
  {
    this.listener = listener;
  }

  public SessionListener getListener()
  {
    return this.listener;
  }
}
