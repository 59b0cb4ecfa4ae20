/*
 * Implements the profiling connection API on top of an agent reader. Each query is turned into a
 * command, and the calling thread blocks until the matching reply event arrives. requestData,
 * connect and restart arm a gate of count one, act, then wait. onAgentEvent either stores the
 * reply in result or marks the connection failed, and then opens the gate. Query methods translate
 * API parameters such as aggregation, liveness, thread status and descriptors into command objects
 * and cast the reply to the expected response type. Descriptor lookups build or cache descriptor
 * objects from the agent's class and thread registries.
 */
package com.zendeno.core.comm.descriptors;

import com.zendeno.agent.serial.Message;
import com.zendeno.api.platform.connection.Connection;
import com.zendeno.api.platform.data.AllocationHotspots;
import com.zendeno.api.platform.data.CpuHotspots;
import com.zendeno.api.platform.data.ProbeInfo;
import com.zendeno.api.platform.data.RecordedHeapUsage;
import com.zendeno.api.platform.descriptors.ArrayDescriptor;
import com.zendeno.api.platform.descriptors.Descriptor;
import com.zendeno.api.platform.parameters.Aggregation;
import com.zendeno.api.platform.parameters.Liveness;
import com.zendeno.api.platform.parameters.ThreadStatus;
import com.zendeno.api.platform.structures.ProfilingValue;
import com.zendeno.api.platform.structures.ThreadInfo;
import com.zendeno.api.platform.structures.Tree;
import com.zendeno.core.comm.SnapshotReader;
import com.zendeno.core.comm.EvalRequestType;
import com.zendeno.core.comm.platform.HeapValueSet;
import com.zendeno.core.connection.ProbeInfoMap;
import com.zendeno.core.comm.command.CallingClassCommand;
import com.zendeno.core.comm.command.CallingClassFilterMode;
import com.zendeno.core.comm.command.ClassFilter;
import com.zendeno.core.comm.command.EnumSetRequest;
import com.zendeno.core.comm.command.FilteredCallTreeCommand;
import com.zendeno.core.comm.command.FilteredRequest;
import com.zendeno.core.comm.command.FlagRequest;
import com.zendeno.core.comm.command.GroupingType;
import com.zendeno.core.comm.command.ListCommand;
import com.zendeno.core.comm.command.LivenessMode;
import com.zendeno.core.comm.command.SnapshotFilesMessage;
import com.zendeno.core.comm.command.ThreadState;
import com.zendeno.core.comm.command.ThresholdCommand;
import com.zendeno.core.comm.command.ThresholdTreeCommand;
import com.zendeno.core.comm.command.ToggleRequest;
import com.zendeno.core.comm.command.BooleanFlagRequest;
import com.zendeno.core.comm.event.AgentComEvent;
import com.zendeno.core.comm.event.AgentComListener;
import com.zendeno.core.comm.event.AgentEventType;
import com.zendeno.core.comm.internal.AbstractConnection;
import com.zendeno.core.comm.response.AllocationResponse;
import com.zendeno.core.comm.response.CallTreeReader;
import com.zendeno.core.comm.response.ContextDataResponse;
import com.zendeno.core.comm.response.CpuHotspotsData;
import com.zendeno.core.comm.response.InvocationResponse;
import com.zendeno.core.comm.response.DefaultResponse;
import com.zendeno.core.comm.response.RecordedHeapUsageData;
import com.zendeno.core.comm.response.ObjectListResponse;
import com.zendeno.core.comm.response.ObjectTable;
import com.zendeno.core.comm.response.ProbeInfoResponse;
import com.zendeno.core.comm.response.ProfilingData;
import com.zendeno.core.comm.response.ThreadInfoResponse;
import com.zendeno.core.comm.response.TreeResponse;
import com.zendeno.core.comm.response.UpdateResponse;
import com.zendeno.core.model.CallNode2;
import com.zendeno.core.model.HeapClassData;
import com.zendeno.core.model.ComponentType;
import com.zendeno.core.model.HeapItemClass;
import com.zendeno.core.model.HeapItemType;
import com.zendeno.core.model.Hotspot;
import com.zendeno.core.model.MethodInfo2;
import com.zendeno.core.model.ProbeSample;
import com.zendeno.core.util.CountGate;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class AgentConnection implements Connection, AgentComListener
{

   /**
    * Nothing in this class assigns it, so it must be set before connect, close or any query.
    */
   protected SnapshotReader agent;

   /**
    * Set by handleFailure and checked by connect; nothing here clears it.
    */
   protected boolean failed = false;

   /**
    * Gate the requesting thread waits on. A fresh one is made before each send, so a reply that
    * arrives before the wait starts still releases it.
    */
   private CountGate latch;

   private ConnectionListener listener;

   /**
    * Reply stored by onAgentEvent and returned by requestData; it stays null when the wait ended
    * through a failure.
    */
   private ProfilingData result;

   /**
    * Last payload hotspot query, kept so getPayloadHotspotBacktrace can reuse it.
    */
   private FilteredRequest pendingQuery;

   /**
    * Cache of one descriptor per heap item kind, filled by getDescriptorOf.
    */
   private Map descriptors = new HashMap();

   private ProbeInfoMap probeInfo;

   /**
    * Type of the request in flight, used to decide whether a thread info reply belongs to it.
    */
   private EvalRequestType currentCommand;

   public AgentConnection(ConnectionListener listener)
   {
      this.listener = listener;
   }

   public AgentConnection()
   {
   }

   @Override
   public void close()
   {
      try
      {
         // The CLOSED status goes to the listener only if disconnect returns normally; on
         // IOException the trace is printed and the listener is not told.
         agent.disconnect(false);

         if (listener != null)
         {
            listener.handleConnectionStatus(AgentEventType.CLOSED);
         }
      }
      catch (IOException e)
      {
         e.printStackTrace();
      }

   }

   public void restart()
   {
      // The gate is armed before closing, so whichever event the close triggers can release it;
      // the call then blocks until some event opens the gate.
      beginRequest();

      close();

      awaitResponse();
   }

   public void connect() throws IOException
   {
      // The gate is created before start2, so a CONNECTION_ESTABLISHED event that comes before
      // awaitResponse still counts it down.
      beginRequest();

      agent.start2();

      awaitResponse();

      // Success is marked only by the gate opening through CONNECTION_ESTABLISHED; a failure event
      // during the wait sets failed instead.
      if (failed) throw new IOException("Could not connect to agent");
   }

   public SnapshotReader getAgent()
   {
      return agent;
   }

   @Override
   public void recordCpuData(boolean flag)
   {
      // Toggling CPU recording also toggles thread recording, with the same flag, and the thread
      // command is sent first.
      agent.send(EvalRequestType.SET_RECORD_THREAD, new FlagRequest(flag));
      agent.send(EvalRequestType.SET_RECORD_CPU, new EnumSetRequest(flag, null));

   }

   @Override
   public void recordAllocations(boolean flag)
   {
      agent.send(EvalRequestType.SET_RECORD_ALLOC, new EnumSetRequest(flag, null));
   }

   @Override
   public void recordPayload(boolean enabled, String kind)
   {
      agent.send(EvalRequestType.SET_RECORD_PROBE_DATA, new ToggleRequest(kind, enabled, false));
   }

   @Override
   public ProbeInfo getProbeInfo()
   {
      // Built from the agent's probe descriptions on first use and cached for later calls.
      if (probeInfo == null)
      {
         Map imap = agent.getProbeDescriptions();
         probeInfo = new ProbeInfoMap(imap);
      }
      return probeInfo;
   }

   @Override
   public Set getTotalHeapUsage()
   {
      // The reply must be a DefaultResponse; its records are wrapped in a HeapValueSet.
      DefaultResponse total = (DefaultResponse) requestData(EvalRequestType.TOTAL_HEAP_USAGE, null);

      return new HeapValueSet(total.getRecords());
   }

   @Override
   public RecordedHeapUsage getRecordedHeapUsage(boolean flag)
   {
      return (RecordedHeapUsageData) requestData(EvalRequestType.HEAP_USAGE, new BooleanFlagRequest(flag));
   }

   @Override
   public Tree getAllocationTree(Aggregation aggregation, Liveness liveness, Descriptor[] classOrArrayDescriptors,
            boolean filterMode)
   {
      // Both overloads build the same ThresholdCommand and differ only in how the class filter is
      // made.
      ClassFilter classFilter = toClassFilter(classOrArrayDescriptors);

      return ((ObjectListResponse) requestData(
               EvalRequestType.ALLOCATION_UPDATE,
               new ThresholdCommand(true, GroupingType.fromKey(aggregation.getName()), LivenessMode.fromLabel(liveness
                        .getName()), null, null, filterMode, classFilter, true))).getDataSet();
   }

   @Override
   public Tree getAllocationTree(Aggregation aggregation, Liveness liveness, String filter, boolean filterMode)
   {
      // A null filter string means ClassFilter.ALL; otherwise the string itself becomes the
      // filter.
      ClassFilter classFilter = ClassFilter.ALL;
      if (filter != null)
      {
         classFilter = new ClassFilter(filter);
      }

      return ((ObjectListResponse) requestData(
               EvalRequestType.ALLOCATION_UPDATE,
               new ThresholdCommand(true, GroupingType.fromKey(aggregation.getName()), LivenessMode.fromLabel(liveness
                        .getName()), null, null, filterMode, classFilter, true))).getDataSet();
   }

   /**
    * Null descriptors give ClassFilter.ALL. Otherwise each entry maps to the same array slot. A
    * HeapClassData becomes an instance-of-class item with its class id. An ArrayDescriptor becomes
    * the item kind whose code equals the array type id, with id 0. Any other type throws
    * IllegalArgumentException. For example, [a class, an array type] yields two items in that
    * order, resolved against the agent's class index.
    */
   private ClassFilter toClassFilter(Descriptor[] classOrArrayDescriptors)
   {
      ClassFilter classFilter = ClassFilter.ALL;
      if (classOrArrayDescriptors != null)
      {
         HeapItemClass[] classes = new HeapItemClass[classOrArrayDescriptors.length];
         for (int i = 0; i < classOrArrayDescriptors.length; i++)
         {
            Descriptor desc = classOrArrayDescriptors[i];
            if (desc instanceof HeapClassData)
            {
               HeapClassData classDesc = (HeapClassData) desc;

               classes[i] = new HeapItemClass(HeapItemType.INSTANCE_OF_CLASS, classDesc.getClassId());
            }
            else
            {
               if (desc instanceof ArrayDescriptor)
               {
                  ArrayDescriptor arrayDesc = (ArrayDescriptor) desc;

                  classes[i] = new HeapItemClass(HeapItemType.fromCode(arrayDesc.getType().getId()), 0L);
               }
               else
               {
                  throw new IllegalArgumentException(
                           "classOrArrayDescriptors can only contain instances of type ClassDescriptor or ArrayDescriptor");
               }
            }
         }

         classFilter = new ClassFilter(classes, agent.getCounters().getIndex());
      }
      return classFilter;
   }

   @Override
   public Tree getAllocationHotspotBacktrace(ProfilingValue allocationHotspot)
   {
      // Expands one node, identified by the hotspot's node id and line number; the hotspot must be
      // a CallNode2.
      TreeResponse response = (TreeResponse) requestData(
               EvalRequestType.EXPAND_ALLOCATION_HOTSPOT_NODE,
               new ListCommand(Collections.singletonList(new ProbeSample(((CallNode2) allocationHotspot).getData()
                        .getNodeId(), allocationHotspot.getLineNumber())), 0, 0));

      return response.getTree();
   }

   @Override
   public AllocationHotspots getAllocationHotspots(Aggregation aggregation, Liveness liveness,
            Descriptor[] classOrArrayDescriptors, boolean groupFilterMode, boolean includeNativeAllocations)
   {
      ClassFilter classFilter = toClassFilter(classOrArrayDescriptors);

      // The include-native flag selects the calling-class filter mode through toCollectionMode.
      return (AllocationResponse) requestData(EvalRequestType.ALLOCATION_HOTSPOT_UPDATE, new CallingClassCommand(
               true, GroupingType.fromKey(aggregation.getName()), LivenessMode.fromLabel(liveness.getName()), null,
               groupFilterMode, classFilter, toCollectionMode(includeNativeAllocations), false));
   }

   @Override
   public AllocationHotspots getAllocationHotspots(Aggregation aggregation, Liveness liveness, String name,
            boolean positive, boolean flag)
   {
      ClassFilter classFilter = ClassFilter.ALL;
      if (name != null)
      {
         classFilter = new ClassFilter(name);
      }

      return (AllocationResponse) requestData(EvalRequestType.ALLOCATION_HOTSPOT_UPDATE, new CallingClassCommand(
               true, GroupingType.fromKey(aggregation.getName()), LivenessMode.fromLabel(liveness.getName()), null,
               positive, classFilter, toCollectionMode(flag), false));
   }

   @Override
   public Tree getPayloadHotspotBacktrace(ProfilingValue payloadHotspot)
   {
      // The hotspot must be a Hotspot, and its probe id selects both the query and the reply
      // entry. getPayloadHotspots must have run first, since it is the only place pendingQuery is
      // assigned. The changes made below stay on that stored query for later calls.
      Integer id = ((Hotspot) payloadHotspot).getProbeId();
      // Re-issues the last payload hotspot query, restricted to the given hotspot
      pendingQuery.setIds(Collections.singleton(id));
      pendingQuery.setEnabled(false);
      ContextDataResponse response = (ContextDataResponse) requestData(EvalRequestType.PAYLOAD_HOTSPOT_UPDATE,
               pendingQuery);

      // Returns null when the reply has no entry for the id or that entry has no call tree.
      Hotspot probe = response.getObject(id.intValue());

      if (probe != null && probe.getCallTree() != null) return probe.getCallTree().getEffectiveTree();

      return null;
   }

   @Override
   public Collection getPayloadHotspots(String probe, Collection threads, Aggregation aggrgation, ThreadStatus status)
   {

      // Stored so a later backtrace call can narrow this same query.
      pendingQuery = new FilteredRequest(GroupingType.fromKey(aggrgation.getName()), toThreadIds(threads),
               ThreadState.fromKey(status.getName()), probe, null);

      ContextDataResponse response = (ContextDataResponse) requestData(EvalRequestType.PAYLOAD_HOTSPOT_UPDATE,
               pendingQuery);

      return response.getObjects();
   }

   @Override
   public CpuHotspots getCpuHotspots(Collection threads, Aggregation aggregation, ThreadStatus status, boolean mode)
   {
      // The final boolean maps to a filter mode in the same way as in the allocation hotspot
      // queries.
      return (CpuHotspotsData) requestData(
               EvalRequestType.HOTSPOT_TREE_UPDATE,
               new FilteredCallTreeCommand(true, GroupingType.fromKey(aggregation.getName()), toThreadIds(threads),
                        null, ThreadState.fromKey(status.getName()), toCollectionMode(mode), true, false));
   }

   @Override
   public Tree getCpuTree(Collection threads, Aggregation aggregation, ThreadStatus status)
   {
      InvocationResponse response = (InvocationResponse) requestData(
               EvalRequestType.INVOCATION_TREE_UPDATE,
               new ThresholdTreeCommand(GroupingType.fromKey(aggregation.getName()), toThreadIds(threads), null, null,
                        ThreadState.fromKey(status.getName()), true));

      // Stamps the reply with the agent's command timestamp before its tree is returned.
      response.setTimeStamp(agent.getCommandTimestamp());

      return response.getTree();
   }

   @Override
   public Collection getThreadInfos()
   {
      ThreadInfoResponse infos = (ThreadInfoResponse) requestData(EvalRequestType.THREAD_DESCRIPTIONS, null);

      infos.setTimeStamp(agent.getCommandTimestamp());

      return infos.getThreads();
   }

   @Override
   public Tree getCpuHotspotBacktrace(ProfilingValue cpuHotspot)
   {
      // The hotspot must be a CallNode2; its node id and line number identify the node to expand.
      ProbeSample ref = new ProbeSample(((CallNode2) cpuHotspot).getData().getNodeId(), cpuHotspot.getLineNumber());

      TreeResponse response = (TreeResponse) requestData(
               EvalRequestType.EXPAND_HOTSPOT_NODE,
               new ListCommand(Collections.singletonList(ref), 0, 0));

      return response.getTree();
   }

   /**
    * Null stays null and is passed on unchanged. Otherwise the set holds each thread's id once, so
    * duplicate ThreadInfo entries collapse.
    */
   private static Set toThreadIds(Collection threads)
   {
      if (threads == null) return null;

      Set ids = new HashSet();
      for (Iterator iterator = threads.iterator(); iterator.hasNext();)
      {
         ThreadInfo info = (ThreadInfo) iterator.next();

         ids.add(info.getThreadId());
      }

      return ids;
   }

   /**
    * Nothing waits here; any reply event still goes through onAgentEvent like other data.
    */
   public void sendCommand(EvalRequestType type, Message command)
   {
      agent.send(type, command);
   }

   /**
    * Returns the agent's int result for the send, and replies go to the given listener.
    */
   public int sendForResult(EvalRequestType type, Message command, AgentComListener listener)
   {
      return agent.send(type, command, listener);
   }

   /**
    * Same as sendForResult but through the agent's sendOnce.
    */
   public int sendForStatus(EvalRequestType type, Message command, AgentComListener listener)
   {
      return agent.sendOnce(type, command, listener);
   }

   // Sends the command and blocks until the reply arrives or the connection fails
   public synchronized ProfilingData requestData(EvalRequestType type, Message command)
   {
      // Reset first, so a call that never gets a reply returns null rather than the previous
      // request's data. When not connected, nothing is sent and null comes back at once.
      result = null;

      // Set before sending so onAgentEvent can filter thread info replies against it.
      currentCommand = type;

      if (isConnected())
      {
         beginRequest();

         agent.send(type, command);

         awaitResponse();
      }

      return result;
   }

   public boolean isConnected()
   {
      // agent must be an AbstractConnection, or this cast throws ClassCastException.
      return ((AbstractConnection) agent).isAlive();
   }

   private void beginRequest()
   {
      // Replaces any previous gate, so a late countDown on an old gate does not affect the new
      // wait.
      latch = new CountGate(1);
   }

   private void awaitResponse()
   {
      try
      {
         // An interrupt ends the wait after printing the trace, and the caller goes on with
         // whatever result holds at that moment.
         latch.await();
      }
      catch (InterruptedException e)
      {
         e.printStackTrace();
      }
   }

   protected final void releaseWaiter()
   {
      // The null check covers events that arrive before any gate was made.
      if (latch != null)
      {
          latch.countDown();
      }
   }

   protected static File resolveConfigFile(File config)
   {
      // A null config falls back to a fixed file under the user's home directory; a file that is
      // passed in is returned unchanged.
      if (config == null)
      {
          config = new File(System.getProperty("user.home"), ".zendeno8/config.xml");
      }
      return config;
   }

   @Override
   public void onAgentEvent(AgentComEvent event)
   {
      AgentEventType type = event.getType();

      switch (type)
      {
         case CONNECTION_ESTABLISHED:
            // Opens the gate armed by connect; failed is left as it was.
            releaseWaiter();

            break;

         case CONNECTION_LOST:
         case INVALID_LIBRARY_VERSION_ANSWER:
         case NO_VALID_PORT:
         case TIMED_OUT:
         case UNKNOWN_HOST:
         case UNRECOVERABLE_ERROR:
         case WRONG_LIBRARY_VERSION:

            // Each of these marks the connection failed and wakes the waiter.
            handleFailure(type);

            break;
         case DATA_AVAILABLE:

            // Messages that do not answer the pending request are ignored
            if ((currentCommand != EvalRequestType.THREAD_DESCRIPTIONS)
                     && (event.getData() instanceof ThreadInfoResponse))
               return;

            // Probe info, update and snapshot file messages never count as the reply.
            if ((event.getData() instanceof ProbeInfoResponse)) return;

            if ((event.getData() instanceof UpdateResponse)) return;

            if ((event.getData() instanceof SnapshotFilesMessage)) return;

            // Any other data is taken as the reply. If several arrive before the waiter reads
            // result, the last one stored is what it sees.
            result = event.getData();

            releaseWaiter();

            break;

         case RETRYING:
            // Only logs; the gate stays closed, so the waiter keeps waiting for a later event.
            System.err.println("ZendeNo> Could not open a connection to the native agent. Retrying.");
      }
   }

   protected final void handleFailure(AgentEventType type)
   {
      // Disconnects only when the agent reports ready; an IOException there is printed and failure
      // handling continues.
      if (agent.isReady()) try
      {
         agent.disconnect(false);
      }
      catch (IOException e)
      {
         e.printStackTrace();
      }

      this.failed = true;

      if (listener != null)
      {
          listener.handleConnectionStatus(type);
      }
      // Released last, after failed is set, so the woken caller sees the failure.
      releaseWaiter();
   }

   public Descriptor getDescriptor(int id)
   {
      // A new descriptor is made on each call, and it resolves its name from the agent on demand.
      return new IndexedDescriptor(this, id);
   }

   /**
    * Looks the id up in the thread descriptions' primary map; null info or no declaring type gives
    * null. Payload classes give a MethodURLDescriptor. Cumulation classes give the resolved class,
    * or a CumulationDescriptor when none is found. Any other kind returns the method info itself.
    */
   public Descriptor descriptorForId(Long token)
   {
      MethodInfo2 info = lookupClassInfo(token);
      if (info != null)
      {
         HeapClassData enclosingClass = info.getDeclaringType();
         if (enclosingClass != null)
         {
            if (enclosingClass.getKind() == ComponentType.PAYLOAD_CLASS)
            {
                return new MethodURLDescriptor(info);
            }

            if (enclosingClass.getKind() == ComponentType.CUMULATION_CLASS)
            {
               HeapClassData resolved = resolveClass(info);
               if (resolved == null)
               {
                   return new CumulationDescriptor(info);
               }
               else
               {
                   return resolved;
               }
            }
            return info;
         }
      }
      return null;
   }

   /**
    * Tries the address map first, then the identity map, both keyed by the method info's id;
    * returns null if neither holds it.
    */
   private HeapClassData resolveClass(MethodInfo2 info)
   {
      HeapClassData cls = (HeapClassData) agent.getCounters().getByAddress().get(info.getId());
      if (cls == null)
      {
         cls = (HeapClassData) agent.getCounters().getByIdentity().get(info.getId());
      }
      return cls;
   }

   private MethodInfo2 lookupClassInfo(Long id)
   {
      return (MethodInfo2) agent.getThreadDescriptions().getPrimaryMap().get(id);
   }

   public Descriptor getDescriptorOf(HeapItemType type, Long id)
   {
      // Instance-of-class ids go straight to the class index and are not cached; each other kind
      // shares one cached descriptor.
      if (type == HeapItemType.INSTANCE_OF_CLASS)

      return (Descriptor) agent.getCounters().getIndex()
               .get(id.longValue());

      Descriptor result = (Descriptor) descriptors.get(type);
      if (result == null)
      {
         // CONCRETE_CLASS gets the java.lang.Class descriptor, and every remaining kind is treated
         // as an array kind.
         if (type == HeapItemType.CONCRETE_CLASS)
         {
             result = new ConcreteClassDescriptor(this);
         }
         else
         {
             result = new ArrayTypeDescriptor(this, type);
         }
         descriptors.put(type, result);
      }
      return result;
   }

   public CallTreeReader getClassRegistry()
   {
      return agent.getCounters();
   }

   public ObjectTable getObjectRegistry()
   {
      return agent.getThreadDescriptions();
   }

   private CallingClassFilterMode toCollectionMode(boolean value)
   {
      // true folds filtered classes into their calling class; false keeps them as separate
      // entries.
      return value ? CallingClassFilterMode.ADD_FILTERED_CLASSES_TO_CALLING_CLASS
               : CallingClassFilterMode.FILTERED_CLASSES_SEPARATELY;
   }
}
