/*
 * Bridges the profiling API to an agent channel by turning each query into a command, sending it
 * and blocking until the channel's event callback supplies the reply. One CountDownLatch is shared
 * by connect, restart and sendRequest: the caller creates it, triggers the channel and waits,
 * while comEventRaised releases it on an established connection, a data reply or an error. Replies
 * land in lastResponse, and sendRequest is synchronized so only one request waits at a time.
 * Descriptor lookups and class filters read the channel's heap data and object tables directly
 * without a round trip.
 */
package com.zendeno.core.connection;

import com.zendeno.agent.comm.AgentSerializable;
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
import com.zendeno.core.calltree.ArrayType2;
import com.zendeno.core.calltree.CallTreeNode;
import com.zendeno.core.calltree.ClassData;
import com.zendeno.core.calltree.ClassItem;
import com.zendeno.core.calltree.ClassKind;
import com.zendeno.core.calltree.FilterItem;
import com.zendeno.core.calltree.MethodInfo2;
import com.zendeno.core.calltree.PayloadHotspot;
import com.zendeno.core.comm.AgentChannel;
import com.zendeno.core.comm.AgentCommand;
import com.zendeno.core.comm.event.ConnectionContext;
import com.zendeno.core.comm.event.ConnectionEvent;
import com.zendeno.core.recording.AggregationLevel;
import com.zendeno.core.recording.CallFilterRequest;
import com.zendeno.core.recording.ClassFilter;
import com.zendeno.core.recording.ClassListRequest;
import com.zendeno.core.recording.FlagRequest;
import com.zendeno.core.recording.HotSpotMode;
import com.zendeno.core.recording.HotSpotRequest;
import com.zendeno.core.comm.recording.LoadInfo;
import com.zendeno.core.recording.ObjectScope;
import com.zendeno.core.recording.ProbeConfig;
import com.zendeno.core.comm.recording.RecordingToggle;
import com.zendeno.core.recording.SampledRequest;
import com.zendeno.core.recording.ThreadStatus2;
import com.zendeno.core.recording.TriggerList;
import com.zendeno.core.comm.recording.tree.AllocationHotspotRequest;
import com.zendeno.core.recording.tree.AllocationTreeRequest;
import com.zendeno.core.snapshot.AllocationData;
import com.zendeno.core.comm.snapshot.BacktraceData;
import com.zendeno.core.snapshot.ClassRegistry;
import com.zendeno.core.snapshot.CountedSetResponse;
import com.zendeno.core.snapshot.CpuHotspotData;
import com.zendeno.core.snapshot.DeadThreadData;
import com.zendeno.core.snapshot.EntryListData;
import com.zendeno.core.snapshot.HeapObjectTable;
import com.zendeno.core.snapshot.HeapUsageRecord;
import com.zendeno.core.comm.snapshot.PayloadHotspotData;
import com.zendeno.core.snapshot.ProbeSettings;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.core.snapshot.SessionStateEvent;
import com.zendeno.core.snapshot.SymbolResolver;
import com.zendeno.core.snapshot.ThreadSnapshotData;
import com.zendeno.core.comm.AgentCommunication;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

public class AgentConnection implements Connection, ConnectionContext, Session2 {
  /**
   * Set by each subclass constructor before it calls connect(); every method here dereferences it.
   */
  protected AgentChannel agent;
  /**
   * Set to true by handleConnectionError and checked by connect() after the latch opens.
   */
  protected boolean connectionFailed = false;

  /**
   * Replaced with a fresh one-count latch before each blocking wait; releaseLatch counts down
   * whichever latch is current at that moment.
   */
  private CountDownLatch connectLatch;
  /**
   * Reply to the request in flight, cleared at the start of each sendRequest and filled by a
   * DATA_AVAILABLE event.
   */
  private ProfilingData lastResponse;
  /**
   * Created by getPayloadHotspots and reused, with its ids changed, by getPayloadHotspotBacktrace.
   */
  private ClassListRequest payloadRequest;
  /**
   * One descriptor per non-instance array type, built lazily by getDescriptor(ArrayType2, long).
   */
  private Map<ArrayType2, Descriptor> descriptorCache = new HashMap<>();
  private ProbeInfoImpl probeInfo;
  /**
   * Lets comEventRaised keep DeadThreadData replies out of lastResponse unless thread descriptions
   * were asked for.
   */
  private AgentCommand currentRequestType;
  /**
   * Reset by connect() so that only the first CONNECTION_ESTABLISHED after it releases the latch.
   */
  private volatile boolean connected;
  private ConnectionContext listener;

  @Override
  public void close() {
    try {
      agent.disconnect(false);
    } catch (IOException | InterruptedException e) {
      e.printStackTrace();
    }
  }

  /**
   * Waits on a new latch after closing, so it returns only once some event, such as a connection
   * error, releases that latch.
   */
  public void restart() {
    createLatch();
    close();
    awaitLatch();
  }

  /**
   * The latch is created before agent.connect() so a release fired during that call still opens
   * this wait.
   */
  public void connect() throws IOException {
    connected = false;
    createLatch();
    agent.connect();
    awaitLatch();
    // Errors reach here through handleConnectionError, which sets the flag before releasing the
    // latch.
    if (connectionFailed) {
      throw new IOException("Could not connect to agent");
    }
  }

  @Override
  public AgentChannel getAgent() {
    return agent;
  }

  /**
   * Sends the thread trigger list before the CPU toggle, both with the same enable flag.
   */
  @Override
  public void recordCpuData(boolean enable) {
    agent.send(AgentCommand.SET_RECORD_THREAD, new TriggerList(enable));
    agent.send(AgentCommand.SET_RECORD_CPU, new RecordingToggle(enable, null));
  }

  @Override
  public void recordAllocations(boolean enable) {
    agent.send(AgentCommand.SET_RECORD_ALLOC, new RecordingToggle(enable, null));
  }

  @Override
  public void recordPayload(boolean enable, String probeName) {
    agent.send(AgentCommand.SET_RECORD_PROBE_DATA, new ProbeConfig(probeName, enable, false, null));
  }

  @Override
  public ProbeInfo getProbeInfo() {
    // Built once from the map the channel returns from getThreadNames and cached for later calls.
    if (probeInfo == null) {
      Map map = agent.getThreadNames();
      probeInfo = new ProbeInfoImpl(map);
    }
    return probeInfo;
  }

  @Override
  public Set<HeapValue> getTotalHeapUsage() {
    // The response's heap values are wrapped in a read-only HeapValueSet view.
    CountedSetResponse response = (CountedSetResponse) sendRequest(AgentCommand.TOTAL_HEAP_USAGE, null);
    return new HeapValueSet(response.getHeapValues());
  }

  @Override
  public RecordedHeapUsage getRecordedHeapUsage(boolean flush) {
    return (HeapUsageRecord) sendRequest(AgentCommand.HEAP_USAGE, new FlagRequest(flush));
  }

  @Override
  public Tree getAllocationTree(Aggregation aggregation, Liveness liveness,
                                Descriptor[] classOrArrayDescriptors, boolean addToCallingClass) {
    // Aggregation and liveness are mapped by their names onto the internal enums through fromKey.
    ClassFilter classFilter = toClassFilter(classOrArrayDescriptors);
    return ((EntryListData) sendRequest(AgentCommand.ALLOCATION_UPDATE, new AllocationTreeRequest(true,
            AggregationLevel.fromKey(aggregation.getName()), ObjectScope.fromKey(liveness.getName()), null,
            null, addToCallingClass, classFilter, true, null))).getTree();
  }

  @Override
  public Tree getAllocationTree(Aggregation aggregation, Liveness liveness, String allocatedClass,
                                     boolean addToCallingClass) {
    // A null class name keeps ClassFilter.ALL; otherwise a filter for that one name is built.
    ClassFilter classFilter = ClassFilter.ALL;
    if (allocatedClass != null) {
      classFilter = new ClassFilter(allocatedClass);
    }
    return ((EntryListData) sendRequest(AgentCommand.ALLOCATION_UPDATE, new AllocationTreeRequest(true,
            AggregationLevel.fromKey(aggregation.getName()), ObjectScope.fromKey(liveness.getName()), null,
            null, addToCallingClass, classFilter, true, null))).getTree();
  }

  /**
   * Turns API descriptors into class items: null gives ClassFilter.ALL, a ClassData becomes an
   * instance item with its class id, and an ArrayDescriptor becomes an item for its array type
   * with class id 0. Any other descriptor type throws IllegalArgumentException.
   */
  private ClassFilter toClassFilter(Descriptor[] classOrArrayDescriptors) {
    ClassFilter classFilter = ClassFilter.ALL;
    if (classOrArrayDescriptors != null) {
      ClassItem[] classItems = new ClassItem[classOrArrayDescriptors.length];
      for (int i = 0; i < classOrArrayDescriptors.length; i++) {
        Descriptor descriptor = classOrArrayDescriptors[i];
        if (descriptor instanceof ClassData) {
          ClassData classData = (ClassData) descriptor;
          classItems[i] = new ClassItem(ArrayType2.INSTANCE, classData.getClassId());
        } else if (descriptor instanceof ArrayDescriptor) {
          ArrayDescriptor arrayDescriptor = (ArrayDescriptor) descriptor;
          classItems[i] = new ClassItem(ArrayType2.fromId(arrayDescriptor.getType().getId()), 0L);
        } else {
          throw new IllegalArgumentException("classOrArrayDescriptors can only contain " +
                  "instances of type ClassDescriptor or ArrayDescriptor");
        }
      }
      // The channel's heap class table is passed along with the items when building the filter.
      classFilter = new ClassFilter(classItems, agent.getHeapData().getClasses());
    }
    return classFilter;
  }

  /**
   * The hotspot must be a CallTreeNode; its node id and line number form the single filter item,
   * with both trailing arguments 0.
   */
  @Override
  public Tree getAllocationHotspotBacktrace(ProfilingValue hotspot) {
    return ((BacktraceData) sendRequest(AgentCommand.EXPAND_ALLOCATION_HOTSPOT_NODE,
            new CallFilterRequest(Collections.singletonList(new FilterItem(
                    ((CallTreeNode) hotspot).getNodeId(),
                    hotspot.getLineNumber())), 0, 0))).getTree();
  }

  @Override
  public AllocationHotspots getAllocationHotspots(Aggregation aggregation, Liveness liveness, Descriptor[] classOrArrayDescriptors, boolean addToCallingClass, boolean mergeSites) {
    ClassFilter classFilter = toClassFilter(classOrArrayDescriptors);
    return (AllocationData) sendRequest(AgentCommand.ALLOCATION_HOTSPOT_UPDATE, new AllocationHotspotRequest(
            true, AggregationLevel.fromKey(aggregation.getName()),
            ObjectScope.fromKey(liveness.getName()), null,
            addToCallingClass, classFilter, toAggregationMode(mergeSites), false, null));
  }

  @Override
  public AllocationHotspots getAllocationHotspots(Aggregation aggregation, Liveness liveness, String className, boolean addToCallingClass, boolean mergeSites) {
    ClassFilter classFilter = ClassFilter.ALL;
    if (className != null) {
      classFilter = new ClassFilter(className);
    }
    return (AllocationData) sendRequest(AgentCommand.ALLOCATION_HOTSPOT_UPDATE, new AllocationHotspotRequest(
            true, AggregationLevel.fromKey(aggregation.getName()),
            ObjectScope.fromKey(liveness.getName()), null,
            addToCallingClass, classFilter, toAggregationMode(mergeSites), false, null));
  }

  /**
   * getPayloadHotspots must have run first: it creates payloadRequest, which is narrowed here to
   * this hotspot's id and sent again.
   */
  @Override
  public Tree getPayloadHotspotBacktrace(ProfilingValue hotspot) {
    Integer id = ((PayloadHotspot) hotspot).getId();
    payloadRequest.setIds(Collections.singleton(id));
    PayloadHotspot nodeResponse =
            ((PayloadHotspotData) sendRequest(AgentCommand.PAYLOAD_HOTSPOT_UPDATE,
                    payloadRequest)).getHotspot(id);
    // Returns null when the reply lacks this id or the hotspot has no backtrace node.
    if (nodeResponse != null && nodeResponse.getBacktraceNode() != null) {
      return nodeResponse.getBacktraceNode().toTree();
    }
    return null;
  }

  @Override
  public Collection<? extends ProfilingValue> getPayloadHotspots(String probeDescription,
                                                                 Collection<ThreadInfo> selectedThreads,
                                                                 Aggregation aggregation,
                                                                 ThreadStatus threadStatus) {
    // The request is kept so a later backtrace query repeats it with the same aggregation,
    // threads, status and probe.
    payloadRequest =
            new ClassListRequest(AggregationLevel.fromKey(aggregation.getName()),
                    toThreadIds(selectedThreads), ThreadStatus2.fromKey(threadStatus.getName()), probeDescription, null, null);
    return ((PayloadHotspotData) sendRequest(AgentCommand.PAYLOAD_HOTSPOT_UPDATE, payloadRequest)).getHotspots();
  }

  @Override
  public CpuHotspots getCpuHotspots(Collection<ThreadInfo> threadHandles, Aggregation aggregation,
                                    ThreadStatus threadStatus, boolean addToCallingClass) {
    // addToCallingClass chooses between ADD_TO_CALLING_CLASS and SEPARATE via toAggregationMode.
    return (CpuHotspotData) sendRequest(AgentCommand.HOTSPOT_TREE_UPDATE,
            new HotSpotRequest(AggregationLevel.fromKey(aggregation.getName()),
                    toThreadIds(threadHandles), null,
                    ThreadStatus2.fromKey(threadStatus.getName()), toAggregationMode(addToCallingClass), false, null));
  }

  @Override
  public Tree getCpuTree(Collection<ThreadInfo> selectedThreads,
                         Aggregation aggregation, ThreadStatus threadStatus) {
    ThreadSnapshotData data = (ThreadSnapshotData) sendRequest(AgentCommand.INVOCATION_TREE_UPDATE,
            new SampledRequest(AggregationLevel.fromKey(aggregation.getName()), null,
                    toThreadIds(selectedThreads), null,
                    null, ThreadStatus2.fromKey(threadStatus.getName()), true));
    // The tree's VM start time is shifted by the channel's clock offset before the root node is
    // returned.
    data.shiftVmStartTime(getAgent().getClockOffset());
    return data.getRootNode();
  }

  @Override
  public Collection<ThreadInfo> getThreadInfos() {
    DeadThreadData deadThreadData = (DeadThreadData) sendRequest(AgentCommand.THREAD_DESCRIPTIONS, null);
    // A null result means no reply was stored, as when the agent was not alive.
    if (deadThreadData == null) {
      return null;
    }
    // The clock offset is handed to the thread data before the dead-thread list is returned under
    // the API element type.
    deadThreadData.setTimeout(getAgent().getClockOffset());
    return (Collection<ThreadInfo>) (Collection) deadThreadData.getDeadThreads();
  }

  @Override
  public Tree getCpuHotspotBacktrace(ProfilingValue hotspot) {
    return ((BacktraceData) sendRequest(AgentCommand.EXPAND_HOTSPOT_NODE,
            new CallFilterRequest(Collections.singletonList(new FilterItem(
                    ((CallTreeNode) hotspot).getNodeId(), hotspot.getLineNumber())), 0, 0))).getTree();
  }

  /**
   * A null selection stays null; otherwise ids are collected into a set, so duplicate ids
   * collapse.
   */
  private static Set<Long> toThreadIds(Collection<ThreadInfo> selectedThreads) {
    if (selectedThreads == null) {
      return null;
    }
    Set<Long> threadIds = new HashSet<>();
    for (ThreadInfo threadInfo : selectedThreads) {
      threadIds.add(threadInfo.getThreadId());
    }
    return threadIds;
  }

  /**
   * Sends without creating or waiting on the latch, so no reply is awaited.
   */
  public void forwardRequest(AgentCommand command, AgentSerializable data) {
    agent.send(command, data);
  }

  @Override
  public boolean isReady() {
    return agent.hasLibrary();
  }

  /**
   * Blocks the calling thread until comEventRaised stores a reply or an error releases the latch,
   * and returns the stored reply, which is null after an error or when the agent is not alive.
   */
  @Override
  public synchronized ProfilingData sendRequest(AgentCommand command,
                                                AgentSerializable request) {
    lastResponse = null;
    this.currentRequestType = command;
    // When the agent is not alive nothing is sent and the null set just above is returned.
    if (isAgentAlive()) {
      createLatch();
      agent.send(command, request);
      awaitLatch();
    }
    return lastResponse;
  }

  public boolean isAgentAlive() {
    return ((AgentCommunication) agent).isAlive();
  }

  private void createLatch() {
    connectLatch = new CountDownLatch(1);
  }

  /**
   * An interrupt only prints a stack trace and returns, so the caller goes on as if the latch had
   * opened.
   */
  private void awaitLatch() {
    try {
      connectLatch.await();
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

  protected final void releaseLatch() {
    // The null check covers events that arrive before any latch has been created.
    if (connectLatch != null) {
      connectLatch.countDown();
    }
  }

  /**
   * A null argument falls back to .zendeno10/config.xml under the user's home directory.
   */
  protected static File resolveConfigFile(File configFile) {
    if (configFile == null) {
      configFile = new File(System.getProperty("user.home"), ".zendeno10/config.xml");
    }
    return configFile;
  }

  @Override
  public void comEventRaised(ConnectionEvent event) {
    ConnectionEvent.EventType eventType = event.getType();
    switch (eventType) {
      // Only the first establish after connect() releases the latch; repeats are ignored while
      // connected is true.
      case CONNECTION_ESTABLISHED:
        if (!connected) {
          connected = true;
          releaseLatch();
        }
        break;
      case DATA_AVAILABLE:
        // DeadThreadData is dropped entirely, not even forwarded, unless thread descriptions are
        // the request in flight.
        if (currentRequestType != AgentCommand.THREAD_DESCRIPTIONS &&
                event.getData() instanceof DeadThreadData) {
          break;
        }
        if (listener != null) {
          listener.comEventRaised(event);
        }
        // These state messages are passed to the listener but never taken as the reply, so a
        // pending request keeps waiting.
        if (event.getData() instanceof SessionStateEvent ||
                event.getData() instanceof ProbeSettings ||
                event.getData() instanceof LoadInfo) {
          return;
        }
        lastResponse = event.getData();
        releaseLatch();
        break;
      // Each failure kind is handled alike: the request or connect in progress is released with
      // connectionFailed set.
      case CONNECTION_LOST:
      case TIMED_OUT:
      case UNKNOWN_HOST:
      case NO_VALID_PORT:
      case UNRECOVERABLE_ERROR:
      case WRONG_LIBRARY_VERSION:
      case INVALID_LIBRARY_VERSION_ANSWER:
        handleConnectionError(eventType);
        break;
      // Only a message is printed; the latch stays closed while the channel retries.
      case RETRYING:
        System.err.println("ZendeNo> Could not open a connection to the native agent. " +
                "Retrying.");
    }
  }

  protected final void handleConnectionError(ConnectionEvent.EventType eventType) {
    // A channel that uses temp files is disconnected before the failure is flagged.
    if (agent.isUsingTempFiles()) {
      try {
        agent.disconnect(false);
      } catch (IOException | InterruptedException e) {
        e.printStackTrace();
      }
    }
    connectionFailed = true;
    releaseLatch();
  }

  /**
   * Resolves a heap object id through the channel's monitor-events object table to its class.
   * Special provenance gets a SpecialDescriptor. A cumulation class is looked up by loader, then
   * by name, and falls back to an UnresolvedClassDescriptor. Any other provenance returns the
   * looked-up object itself. Null comes back when the id or its class data is unknown.
   */
  public Descriptor getDescriptor(long objectId) {
    final MethodInfo2 classData = getHeapObject(objectId);
    if (classData != null) {
      ClassData descriptor = classData.getClassData();
      if (descriptor != null) {
        if (ClassKind.isSpecial(descriptor.getProvenance())) {
          return new SpecialDescriptor(classData);
        } else if (descriptor.getProvenance() == ClassKind.CUMULATION_CLASS) {
          ClassData classDescriptor = lookupClassDescriptor(classData);
          if (classDescriptor == null) {
            return new UnresolvedClassDescriptor(classData);
          } else {
            return classDescriptor;
          }
        } else {
          return classData;
        }
      }
    }
    return null;
  }

  /**
   * The lookup by loader is tried first; the by-name table is consulted only when it finds
   * nothing.
   */
  private ClassData lookupClassDescriptor(MethodInfo2 classData) {
    ClassData descriptor = (ClassData) agent.getHeapData().getClassesByLoader().lookup(classData.getKey());
    if (descriptor == null) {
      descriptor = (ClassData) agent.getHeapData().getClassesByName().lookup(classData.getKey());
    }
    return descriptor;
  }

  private MethodInfo2 getHeapObject(long id) {
    return (MethodInfo2) agent.getMonitorEvents().getObjects().lookup(id);
  }

  /**
   * Instance types are looked up by id in the heap class table; every other array type ignores id
   * and shares one cached descriptor per type.
   */
  public Descriptor getDescriptor(ArrayType2 arrayType, long id) {
    if (arrayType == ArrayType2.INSTANCE) {
      Descriptor descriptor = (Descriptor) agent.getHeapData().getClasses().lookup(id);
      return descriptor;
    } else {
      Descriptor descriptor = descriptorCache.get(arrayType);
      if (descriptor == null) {
        // The CLASS type is described as java.lang.Class; other array types take their description
        // and API type from the ArrayType2 and its id.
        if (arrayType == ArrayType2.CLASS) {
          descriptor = (ClassDescriptor) () -> "java.lang.Class";
        } else {
          descriptor = new ArrayDescriptor() {
            @Override
            public String getDescription() {
              return arrayType.getDescription();
            }

            @Override
            public ArrayType getType() {
              return ArrayType.getById(arrayType.getId());
            }
          };
        }
        descriptorCache.put(arrayType, descriptor);
      }
      return descriptor;
    }
  }

  @Override
  public ClassRegistry getClassRepository() {
    return agent.getHeapData();
  }

  @Override
  public HeapObjectTable getObjectStore() {
    return agent.getMonitorEvents();
  }

  @Override
  public SymbolResolver getMetadata() {
    return agent.getLibraryHandle();
  }

  /**
   * true maps to ADD_TO_CALLING_CLASS and false to SEPARATE; allocation hotspots pass mergeSites
   * here, CPU hotspots pass addToCallingClass.
   */
  private HotSpotMode toAggregationMode(boolean addToCallingClass) {
    return addToCallingClass ? HotSpotMode.ADD_TO_CALLING_CLASS : HotSpotMode.SEPARATE;
  }

  /**
   * The listener sees every DATA_AVAILABLE event that is not dropped as stray DeadThreadData.
   */
  public void setListener(ConnectionContext listener) {
    this.listener = listener;
  }
}
