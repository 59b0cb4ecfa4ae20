/*
 * Holds process-wide probe state for the agent in static fields: payloads grouped by call tree id,
 * a map that folds equal payloads into one stored copy, and a table from path strings to numbered
 * Descriptor objects. Native methods fill a long array with ids and timings for the current
 * thread, which fillAnnotationInfo copies into a BasePayloadInfo; getOrigin, calculateTime and
 * initTime do this through a per-thread scratch payload. Payloads enter through
 * addCallTreePayload, can be relabelled by moveAnnotations, and are written out by getBytes, save,
 * getTelemetryData and getTupleData as DataOutputStream records, each preceded by true, with each
 * list ended by false. The payload maps and descriptor numbering are guarded by monitor, and the
 * telemetry time list by its own lock. updateProbeConfig applies settings to registered probe
 * contexts and starts a daemon ControlObjectSampler thread that repeatedly calls into those
 * contexts.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.Agent;
import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.probe.interceptor.ConcurrencyProbe;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.payload.PayloadMerger;
import com.zendeno.agent.probe.structures.CallTreePayloads;
import com.zendeno.agent.probe.structures.MetaDataHolder;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.probe.structures.Origin;
import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.agent.probe.define.ToggleState;
import com.zendeno.agent.triggers.MethodTriggerRegistry;
import com.zendeno.agent.triggers.TriggerConfig.ConfigElement;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.ints.IntList;
import com.zendeno.agent.util.AgentConfig;
import com.zendeno.api.agent.probe.ProbeMetaData;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteOrder;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class AnnotationHandler
{
  /**
   * True only when the sun.arch.data.model property is exactly "32"; if the property is absent
   * this is false, so CallSite takes the 64-bit byte swap.
   */
  private static final boolean IS_32_BIT =
    "32".equals(System.getProperty("sun.arch.data.model"));

  /**
   * Keys are Long call tree ids and values are CallTreePayloads; the same map instance is handed
   * to javaCollector, so entries added here are visible through the collector.
   */
  private static final Map callTreePayloadMap = new HashMap();

  /**
   * Guards duplicateMap, structural changes to callTreePayloadMap, and creation of descriptors
   * together with nextDescriptorIndex.
   */
  private static final Object monitor = new Object();

  /**
   * Volatile because getDescriptor reads it without locking, and consolidateDescriptors and
   * resetDifferentialDataTransfer replace the whole map rather than clearing it.
   */
  private static volatile Map stringToDescriptors = new HashMap();

  /**
   * Starts at 1 and is advanced under monitor in getDescriptor, so the first descriptor created
   * gets index 1; resetDifferentialDataTransfer sets it back to 1.
   */
  private static int nextDescriptorIndex = 1;

  /**
   * Maps a stored payload to itself, so a lookup with any payload that is equal by
   * BasePayloadInfo.equals finds the stored copy that later equal payloads are merged into.
   */
  private static HashMap duplicateMap = new HashMap();

  private static final JavaCollector javaCollector =
    new JavaCollector(callTreePayloadMap, ConcurrencyProbe.getInstance(),
                      new HashMap(), false);

  /**
   * Used only by getBytes, which calls clear after each merge.
   */
  private static PayloadMerger payloadMerger = new PayloadMerger();

  /**
   * Scratch payload per thread: each fillAnnotationInfo on it overwrites the previous values, so
   * what is read from it is valid only until the next such call on the same thread.
   */
  private static ThreadLocal tempPayloadTL = new ThreadLocal()
  {
    protected Object initialValue()
    {
      return BasePayloadInfo.createEmptyPayload();
    }
  };

  /**
   * -1 means telemetry collection has not started; doSampling sets it on its first call, the
   * sampler thread reads it, and resetDifferentialDataTransfer puts it back to -1.
   */
  private static long startTime = -1;
  
  private static int eventCap = 20000;

  /**
   * Read only when addCallTreePayload creates a new CallTreePayloads, as that object's capacity.
   */
  public static int payloadCap = 50;

  /**
   * A Thread can be started only once, so updateProbeConfig checks isAlive and ignores a failed
   * start.
   */
  private static ControlObjectSampler controlObjectSampler =
    new ControlObjectSampler();

  /**
   * Identity is the id alone: equals and hashCode ignore methodId, executionCount and type, so two
   * call sites with the same id are equal even for different methods.
   */
  public static class CallSite
  {
    private int id;
    private long methodId;
    private int executionCount;
    private int type;

    public CallSite(int id)
    {
      this.id = id;
      // A new call site counts one execution; -1 is the marker set by setMultipleExecution, after
      // which increments and decrements do nothing.
      this.executionCount = 1;
    }

    public CallSite(int id, long methodId)
    {
      this(id);
      // On little-endian hosts the id is byte-reversed. On 32-bit only the low 32 bits are swapped
      // and the int result widens with sign extension, so 0x000000FF becomes 0xFF000000, a
      // negative long; on 64-bit 0x0102030405060708 becomes 0x0807060504030201.
      if (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN) {
        if (IS_32_BIT)
          this.methodId = swap((int) methodId);
        else
          this.methodId = swap(methodId) ;
      }
      else
        this.methodId = methodId;
    }

    public int getType()
    {
      return type;
    }

    public void setType(int type)
    {
      this.type = type;
    }

    public void incrementExecutionCount()
    {
      if (executionCount != -1)
        ++executionCount;
    }

    /**
     * Returns true when this decrement reaches zero, e.g. a new call site with count 1 returns
     * true on its first call; under the -1 marker the count stays -1 and false is returned.
     */
    public boolean decrementExecutionCount()
    {
      if (executionCount != -1)
        --executionCount;
      return executionCount == 0;
    }

    public void setMultipleExecution()
    {
      executionCount = -1;
    }

    public int getId()
    {
      return id;
    }

    public String toString()
    {
      // Id and method id are printed in radix 36, so id 35, methodId 36 and type 2 give
      // "C1:z:10:2".
      return "C1:" + Integer.toString(id, 36) + ":" +
             Long.toString(methodId, 36) + ":" + type;
    }

    public boolean equals(Object o)
    {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      final CallSite callSite = (CallSite) o;
      if (id != callSite.id) return false;
      return true;
    }

    public int hashCode()
    {
      return id;
    }
  }

  /**
   * Each native method takes the thread manager pointer as its last argument; the public overloads
   * below supply it from the ZendeNoThreadManager instance.
   */
  private static native long enterAnnotationMethod(String methodName,
                                                   long nativeId);

  private static native void exitAnnotationMethod(long thisPtr, long nativeId);

  private static native CallSite getCallSite(long nativeId);

  /**
   * Fills in the payload data from native code
   * @param data the array to be filled in
   * @param type the payload type
   * @param startSnapshot whether to fill in the snapshot for the origin
   */
  private static native void fillAnnotationInfo(long[] data, int type,
                                                boolean startSnapshot,
                                                long nativeId);

  public static native int getSnapshotId(byte[] data, long nativeId);

  public static long enterAnnotationMethod(String methodName)
  {
    return enterAnnotationMethod(methodName,
                                 ZendeNoThreadManager.getZendeNoThreadManager().threadManagerPointer);
  }

  public static void exitAnnotationMethod(long thisPtr)
  {
    exitAnnotationMethod(thisPtr, ZendeNoThreadManager.getZendeNoThreadManager().threadManagerPointer);
  }

  public static CallSite getCallSite()
  {
    return getCallSite(ZendeNoThreadManager.getZendeNoThreadManager().threadManagerPointer);
  }

  public static int getEventCap()
  {
    return eventCap;
  }

  /**
   * Stores both caps and passes the new event cap to removeState on every registered probe
   * context; existing CallTreePayloads keep the capacity they were built with. The entry set is
   * copied to an array before iterating.
   */
  private static void setProbeCaps(int eventCap, int payloadCap)
  {
    AnnotationHandler.payloadCap = payloadCap;
    AnnotationHandler.eventCap = eventCap;
    Object[] listeners = getJavaCollector().nameToProbeContext.entrySet().toArray();
    for (int i = 0; i < listeners.length; i++)
    {
      ProbeInterceptorContext interceptorCtx = (ProbeInterceptorContext)
              ((Map.Entry) listeners[i]).getValue();
      interceptorCtx.removeState(eventCap);
    }
  }

  /**
   * Rebuilds the descriptor table from the descriptors referenced by payloads now in duplicateMap,
   * keyed by their text; descriptors with null text and those no longer referenced are dropped,
   * and nextDescriptorIndex is left as is, so later descriptors keep counting on.
   */
  public static void consolidateDescriptors()
  {
    try
    {
      synchronized (monitor)
      {
        Map newStringToDescriptors =
          new HashMap();
        Collection payloads = duplicateMap.values();
        for (Iterator it = payloads.iterator(); it.hasNext(); )
        {
          BasePayloadInfo info = (BasePayloadInfo) it.next();
          if (info.getDescriptor() != null &&
              ((Descriptor) info.getDescriptor()).getText() != null)
            newStringToDescriptors.put(((Descriptor) info.getDescriptor()).getText(),
                                       info.getDescriptor());
        }
        // Each context receives the new map through setDescriptors before the static field is
        // replaced, and clearDescriptors runs only after the swap.
        Object[] listeners = getJavaCollector().nameToProbeContext.entrySet().toArray();
        for (int i = 0; i < listeners.length; i++)
        {
          ProbeInterceptorContext interceptorCtx = (ProbeInterceptorContext)
                  ((Map.Entry) listeners[i]).getValue();
          interceptorCtx.setDescriptors(newStringToDescriptors);
        }
        stringToDescriptors = newStringToDescriptors;
        for (int i = 0; i < listeners.length; i++)
        {
          ProbeInterceptorContext interceptorCtx = (ProbeInterceptorContext)
                  ((Map.Entry) listeners[i]).getValue();
          interceptorCtx.clearDescriptors();
        }
      }
    } catch (Throwable t)
    {
      // any exception is ignored
    }
  }

  /**
   * Looks up without locking first and checks again under monitor before creating, so two threads
   * asking for the same new path get one Descriptor. A null path is stored as "<null>". Example
   * after a reset: "a" gets index 1, "b" gets 2, and "a" again returns the first object.
   */
  public static Descriptor getDescriptor(String path)
  {
    if (path == null) path = "<null>";
    Descriptor descriptor = (Descriptor) stringToDescriptors.get(path);
    if (descriptor != null) return descriptor;
    synchronized (monitor)
    {
      descriptor = (Descriptor) stringToDescriptors.get(path);
      if (descriptor != null) return descriptor;
      int index = nextDescriptorIndex++;
      descriptor = new Descriptor(index, path);
      stringToDescriptors.put(path, descriptor);
      return descriptor;
    }
  }

  /**
   * Returns the same info object it was given. The call tree id is cast to int, keeping only the
   * low 32 bits of the native value.
   */
  public static BasePayloadInfo fillAnnotationInfo(BasePayloadInfo info,
                                                   boolean startSnapshot)
  {
    // The native side fills the timing in the order of the BasePayloadInfo.DATA_* indices.
    long[] data = new long[BasePayloadInfo.DATA_LENGTH];
    fillAnnotationInfo(data, info.getType(), startSnapshot,
                       ZendeNoThreadManager.getZendeNoThreadManager().threadManagerPointer);
    info.setCallTreeId((int) data[BasePayloadInfo.DATA_CALL_TREE_ID]);
    info.setThreadId(data[BasePayloadInfo.DATA_THREAD_ID]);
    info.setRunnableMicro(data[BasePayloadInfo.DATA_RUNNABLE]);
    info.setWaitingMicro(data[BasePayloadInfo.DATA_WAITING]);
    info.setBlockedMicro(data[BasePayloadInfo.DATA_BLOCKED]);
    info.setNetioMicro(data[BasePayloadInfo.DATA_NETIO]);
    info.setTimeStampMicro(data[BasePayloadInfo.DATA_TIMESTAMP]);
    return info;
  }

  /**
   * Calls clear on every payload of the given type in every call tree; the payloads stay in
   * callTreePayloadMap and duplicateMap, and null trees, arrays and slots are skipped.
   */
  public static void clearPayload(int probeType)
  {
    Collection trees = callTreePayloadMap.values();
    for (Iterator it = trees.iterator(); it.hasNext(); )
    {
      CallTreePayloads callTreePayload = (CallTreePayloads) it.next();
      if (callTreePayload == null) continue;
      BasePayloadInfo[] payloads = callTreePayload.payloads;
      if (payloads == null) continue;
      for (int i = 0; i < payloads.length; i++)
      {
        BasePayloadInfo payload = payloads[i];
        if (payload == null) continue;
        if (payload.getType() == probeType)
        {
          payload.clear();
        }
      }
    }
  }

  /**
   * Ignores payloads with call tree id 0. An equal payload already stored absorbs this one through
   * merge; otherwise a clone, not info itself, is stored in duplicateMap and appended to the
   * CallTreePayloads for its id, which is created with capacity payloadCap if absent. Two equal
   * payloads for tree 7 therefore create one entry under key 7, and the second only merges.
   */
  static void addCallTreePayload(BasePayloadInfo info)
  {
    if (info.getCallTreeId() == 0) return;
    synchronized (monitor)
    {
      BasePayloadInfo bpi = (BasePayloadInfo) duplicateMap.get(info);
      if (bpi != null)
      {
        bpi.merge(info);
        return;
      }
      else
      {
        BasePayloadInfo copy = (BasePayloadInfo) info.clone();
        duplicateMap.put(copy, copy);
        // Keys are Long objects, matching the Long lookups in moveAnnotations.
        Long key = new Long(copy.getCallTreeId());
        CallTreePayloads callTreePayload = (CallTreePayloads)
                callTreePayloadMap.get(key);
        if(callTreePayload == null)
        {
          callTreePayload = new CallTreePayloads(copy, payloadCap);
          callTreePayloadMap.put(key, callTreePayload);
        }
        else
          callTreePayload.add(copy);
      }
    }
  }

  /**
   * Fills the scratch payload with startSnapshot set to true and keeps only its call tree id and
   * thread id.
   */
  public static Origin getOrigin()
  {
    BasePayloadInfo temp = (BasePayloadInfo) tempPayloadTL.get();
    fillAnnotationInfo(temp, true);
    return new Origin(temp.getCallTreeId(), temp.getThreadId());
  }

  public static void calculateTime(BasePayloadInfo pi)
  {
    BasePayloadInfo temp = (BasePayloadInfo) tempPayloadTL.get();
    fillAnnotationInfo(temp, false);
    // The current values go to calcDifference in the order call tree id, thread id, runnable,
    // waiting, blocked, net I/O and time stamp.
    pi.calcDifference(new long[] {temp.getCallTreeId(), temp.getThreadId(), temp.getRunnableMicro(),
                                  temp.getWaitingMicro(), temp.getBlockedMicro(), temp.getNetioMicro(),
                                  temp.getTimeStampMicro()}, false);
  }

  public static BasePayloadInfo initTime(BasePayloadInfo pi)
  {
    // A null argument does no native call and null is returned.
    if (pi != null)
    {
      BasePayloadInfo temp = (BasePayloadInfo) tempPayloadTL.get();
      fillAnnotationInfo(temp, false);
      // copies the times and the time stamp, not the ids
      pi.setRunnableMicro(temp.getRunnableMicro());
      pi.setWaitingMicro(temp.getWaitingMicro());
      pi.setBlockedMicro(temp.getBlockedMicro());
      pi.setNetioMicro(temp.getNetioMicro());
      pi.setTimeStampMicro(temp.getTimeStampMicro());
    }
    return pi;
  }

  private static short swap(short s)
  {
    // The mask drops the bits that sign extension copies in on the right shift, and the cast drops
    // the bits shifted above 16, so 0x1234 becomes 0x3412.
    return (short) ((s << 8) | ((s >> 8) & 0xFF));
  }

  private static int swap(int i)
  {
    // Swaps each 16-bit half and exchanges the halves; the 0xffff mask keeps a negative low result
    // from overwriting the upper half, so 0x11223344 becomes 0x44332211.
    return (swap((short) i) << 16) | (swap((short) (i >> 16)) & 0xffff);
  }

  private static long swap(long l)
  {
    // Same scheme on 32-bit halves, with the 0xffffffffL mask stopping sign extension of the low
    // half.
    return ((long) swap((int) l) << 32) | (swap((int) (l >> 32)) & 0xffffffffl);
  }

  public static boolean isTargetMethod(String methodOwner, String methodName,
                                       String targetOwner, String targetName)
  {
    // Throws NullPointerException when methodOwner or methodName is null; a null target only makes
    // the result false.
    return methodOwner.equals(targetOwner) && methodName.equals(targetName);
  }

  public static void reset()
  {
    // Clears both payload maps together under monitor; descriptors, probe contexts and telemetry
    // times stay untouched.
    synchronized (monitor)
    {
      duplicateMap.clear();
      callTreePayloadMap.clear();

    }
  }

  /**
   * Only the given collector's transmittedProbeCallTrees are cleared; the telemetry times, trigger
   * registry and probe contexts come from the static collector. These resets run under the
   * telemetryTimes lock that doSampling and the save paths also take.
   */
  public static void resetDifferentialDataTransfer(JavaCollector javaCollector)
  {
    reset();
    if (javaCollector != null)
    {
      javaCollector.transmittedProbeCallTrees.clear();
    }
    synchronized (getJavaCollector().telemetryTimes)
    {
      MethodTriggerRegistry revisionMonitor =
        MethodTriggerRegistry.getInstance();
      revisionMonitor.reset();
      getJavaCollector().telemetryTimes.clear();
      Object[] values = getJavaCollector().nameToProbeContext.
              entrySet().toArray();
      for (int i = 0; i < values.length; i++)
      {
        ProbeInterceptorContext ctx = (ProbeInterceptorContext)
                ((Map.Entry) values[i]).getValue();
        ctx.reset();
      }
      // With startTime at -1 the next doSampling restarts the clock, and the sampler switches back
      // to touchStateMap with the 1000 ms sleep.
      startTime = -1;

      if (Agent.isJvmti11())
      {
        getJavaCollector().interceptorMapComplete = false;

        // remove stale probe contexts: the trigger probes, which Agent.registerTriggerProbe
        // registered as "custom.N" and which the next configuration registers again
        try
        {
          // Removing through the iterator avoids a ConcurrentModificationException while walking
          // the entry set.
          Iterator it = getJavaCollector().nameToProbeContext.entrySet().iterator();
          while (it.hasNext())
          {
            Map.Entry entry = (Map.Entry) it.next();
            if (((String) entry.getKey()).startsWith("custom."))
              it.remove();
          }
        } catch (Exception e)
        {
          e.printStackTrace();
        }
        Agent.resetProbeIds();
      }
    }
    // The descriptor table and its numbering are reset outside monitor, after the telemetry lock
    // is released.
    stringToDescriptors = new HashMap();
    nextDescriptorIndex = 1;
  }

  public static JavaCollector getJavaCollector()
  {
    return javaCollector;
  }

  /**
   * Moves the payloads of a call tree to another call tree id
   * @param from the old call tree id
   * @param to the new call tree id
   * @param mergeParent whether the payloads are merged into existing ones
   */
  static void moveAnnotations(long from, long to, boolean mergeParent)
  {
    // The entry for from is always removed; when nothing was stored under from, only the probe
    // contexts are told about the move.
    synchronized (monitor)
    {
      CallTreePayloads toPayloads = (CallTreePayloads)
              callTreePayloadMap.remove(new Long(from));
      if (toPayloads != null)
      {
        // Each payload within capacity is removed from duplicateMap, relabelled, and passed back
        // through addCallTreePayload, which merges it into an equal stored payload or stores a
        // clone under to. The id is cast to int, and a to of 0 makes addCallTreePayload drop them.
        if (mergeParent)
        {
          BasePayloadInfo[] list = toPayloads.payloads;
          if (list != null)
          {
            for (int i = 0; i < list.length && i < toPayloads.capacity; i++)
            {
              BasePayloadInfo info = list[i];
              if (info == null) continue;
              cleanupReferencesTo(info);
              info.setCallTreeId((int) to);
              addCallTreePayload(info);
            }
            // entries beyond the capacity are inserted directly
            for (int i = toPayloads.capacity; i < list.length; i++)
            {
              BasePayloadInfo info = list[i];
              if (info == null) continue;
              info.setCallTreeId((int) to);
              CallTreePayloads callTreePayloads = (CallTreePayloads)
                      callTreePayloadMap.get(new Long(to));
              if (callTreePayloads != null)
              {
                callTreePayloads.add(info);
              }
            }
          }
        }
        else
        {
          BasePayloadInfo[] list = toPayloads.payloads;
          if (list != null)
          {
            for (int i = 0; i < list.length; i++)
            {
              BasePayloadInfo info = list[i];
              if (info == null) continue;
              info.setCallTreeId((int) to);
            }
          }
          // Without merging, the whole CallTreePayloads object moves to to and any entry already
          // stored under to is replaced.
          callTreePayloadMap.put(new Long(to), toPayloads);
        }
      }
      // the probe contexts are updated even if there were no payloads
      Object[] listeners = getJavaCollector().nameToProbeContext.entrySet().toArray();
      for (int i = 0; i < listeners.length; i++)
      {
        ProbeInterceptorContext interceptorCtx = (ProbeInterceptorContext)
                ((Map.Entry) listeners[i]).getValue();
        interceptorCtx.reassignCallTreeId(from, to, mergeParent);
      }
    }
  }

  /**
   * Serializes the meta data of the probes
   * @return the serialized data or null on error
   */
  static byte[] getMetaData(JavaCollector javaCollector, boolean differential)
  {
    try
    {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(bos);
      if (!differential)
        dos.writeBoolean(javaCollector == null ? false : javaCollector.interceptorMapComplete);
      if (javaCollector != null)
      {
        Object[] listeners = javaCollector.nameToProbeContext.entrySet().toArray();
        for (int i = 0; i < listeners.length; i++)
        {
          Map.Entry entry = (Map.Entry) listeners[i];
          ProbeInterceptorContext interceptorCtx = (ProbeInterceptorContext) entry.getValue();
          if (interceptorCtx.isFullRecording()) continue;
          dos.writeBoolean(true); // has next
          String probeId = (String) entry.getKey();
          dos.writeUTF(probeId);
          dos.writeInt(interceptorCtx.getMaxPayloadCount());
          MetaDataImpl metaData = interceptorCtx.getMetaData();
          if (metaData == null)
            dos.writeBoolean(false);
          else
          {
            dos.writeBoolean(true);
            metaData.write(dos);
          }
        }
      }
      dos.writeBoolean(false); // has no next
      return bos.toByteArray();
    } catch (Throwable t)
    {
      t.printStackTrace();
    }
    return null;
  }

  /**
   * Reads the meta data of the probes
   * @param localData the collector to initialize
   */
  static void putMetaData(JavaCollector localData, byte[] data, int agentVersion)
  {
    try
    {

      DataInput dis = new DataInputStream(new ByteArrayInputStream(data));
      if (agentVersion < 30)
      {
        // older versions: the JDBC, JMS and JNDI probes are registered explicitly
        ProbeInterceptorContext entry = new ProbeInterceptorContext(new MetaDataHolder(ProbeMetaData.create("JDBC").payload(true)), -1);
        localData.nameToProbeContext.put("builtin.JdbcProbe", entry);
        entry = new ProbeInterceptorContext(new MetaDataHolder(ProbeMetaData.create("JMS").payload(true)), -2);
        localData.nameToProbeContext.put("builtin.JmsProbe", entry);
        entry = new ProbeInterceptorContext(new MetaDataHolder(ProbeMetaData.create("JNDI").payload(true)), -3);
        localData.nameToProbeContext.put("builtin.JndiProbe", entry);
        int count = dis.readInt();
        for (int i = 0; i < count; i++)
        {
          int interceptorId = dis.readInt();
          String name = dis.readUTF();
          ProbeInterceptorContext cte = new ProbeInterceptorContext(new MetaDataHolder(ProbeMetaData.create(name).payload(true)), interceptorId);
          localData.nameToProbeContext.put("probe" + interceptorId, cte);
        }
      } else
      {
        while (dis.readBoolean())
        {
          String id = dis.readUTF();
          int maxPayloadCount = dis.readInt();
          MetaDataImpl metaData = null;
          if (dis.readBoolean())
          {
            metaData = new MetaDataImpl();
            metaData.read(dis, agentVersion);
          }
          localData.nameToProbeContext.put(id,
                                           new ProbeInterceptorContext(
                                                   new MetaDataHolder(metaData), maxPayloadCount));
        }
      }
    } catch (Throwable t)
    {
      t.printStackTrace();
    }
  }

  /**
   * Marks every descriptor in the current table as not transferred, so getBytes sends each one
   * again the next time a written payload references it.
   */
  public static void resetDescriptorTransfer()
  {
    try
    {
      synchronized (monitor)
      {
        for (Iterator it = stringToDescriptors.values().iterator(); it.hasNext();)
        {
          Descriptor descriptor = (Descriptor) it.next();
          descriptor.setTransferred(false);
        }
      }
    } catch (Throwable t)
    {
    }
  }

  static void setProbeRecording(int id, byte[] name)
  {
    try
    {

      DataInputStream dis = new DataInputStream(new ByteArrayInputStream(name));
      // The int is a command character: 'W' reads a probe id and two booleans, 'Z' reads a probe
      // id, an on flag and a TrackingInfo; any other value is only reported on stderr.
      if (id == 'W')
        Agent.setProbeRecording(dis.readUTF(), dis.readBoolean(), dis.readBoolean(), false);
      else if (id == 'Z')
      {
        String probeId = dis.readUTF();
        boolean on = dis.readBoolean();
        TrackingInfo info = new TrackingInfo();
        info.read(dis, Integer.MAX_VALUE);
        Agent.setProbeTracking(probeId, info, on, false);
      } else
        System.err.println("ZendeNo> unknown probe command " + id);
    } catch (Throwable t)
    {
      t.printStackTrace();
    }
  }

  /**
   * Serializes the recording flags of the recording probes
   * @return the serialized data or null on error
   */
  static byte[] getProbeRecording()
  {
    try
    {
      javaCollector.bos.reset();
      DataOutputStream dos = javaCollector.dos;
      Object[] values = javaCollector.nameToProbeContext.entrySet().toArray();
      for (int i = 0; i < values.length; i++)
      {
        Map.Entry entry = (Map.Entry) values[i];
        ProbeInterceptorContext ctx = (ProbeInterceptorContext)
                entry.getValue();
        if (ctx.isFullRecording()) continue;
        if (ctx.isRecording())
        {
          dos.writeBoolean(true); // has next
          dos.writeUTF((String) entry.getKey());
          ctx.writeFlags(dos);
        }
      }
      dos.writeBoolean(false); // has not next
      return javaCollector.bos.toByteArray();
    } catch (Throwable t)
    {
      t.printStackTrace();
    }
    return null;
  }

  /**
   * Writes the telemetry data to the temporary file
   * @param scheme the name of the temporary file
   * @return true if successfully written
   */
  static boolean getTelemetryData(JavaCollector jc, byte[] scheme)
  {
    try
    {
      if (jc.tempFileName == null)
      {
        jc.tempFileName = new String(scheme);
        AgentConfig.deleteOnExitQuietly(new File(jc.tempFileName));
      }
      DataOutputStream dos = new DataOutputStream(
              new BufferedOutputStream(
                      new FileOutputStream(jc.tempFileName)));
      IntList telemetryTimes = jc.telemetryTimes;
      synchronized (telemetryTimes)
      {
        // Layout: count of time slices, each slice as an int, then for each context with data that
        // is not in full recording, true, its id and its data, then false.
        dos.writeInt(telemetryTimes.size());
        for (int i = 0; i < telemetryTimes.size(); i++)
        {
          dos.writeInt(telemetryTimes.get(i));
        }
        Object[] values = jc.nameToProbeContext.
                entrySet().toArray();
        for (int i = 0; i < values.length; i++)
        {
          Map.Entry entry = (Map.Entry) values[i];
          ProbeInterceptorContext ctx = (ProbeInterceptorContext)
                  entry.getValue();
          if (ctx.isFullRecording()) continue;
          if (ctx.hasData())
          {
            dos.writeBoolean(true);
            String probeId = (String) entry.getKey();
            dos.writeUTF(probeId);
            ctx.writeData(dos, true);
          }
        }
        dos.writeBoolean(false);// has not next
      }
      dos.close();

    } catch (Throwable t)
    {
      t.printStackTrace();
      return false;
    }
    return true;
  }

  /**
   * Writes the snapshot of a probe to the temporary file
   * @param probeId the probe ID
   * @param scheme the name of the temporary file
   * @return array of the collected values and the totals, or null
   */
  static Object[] getTupleData(JavaCollector jc, String probeId, byte[] scheme)
  {
    try
    {
      if (jc.tempFileName == null)
      {
        jc.tempFileName = new String(scheme);
        AgentConfig.deleteOnExitQuietly(new File(jc.tempFileName));
      }
      Object[] result = new Object[2];
      ProbeInterceptorContext interceptorCtx = (ProbeInterceptorContext)
              jc.nameToProbeContext.get(probeId);
      if (interceptorCtx == null) return null;
      DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(
              new FileOutputStream(jc.tempFileName)));
      ProbeInterceptorContext.TelemetryCollector
              collector = new ProbeInterceptorContext.TelemetryCollector(jc.transmittedProbeCallTrees);
      Set descriptors = new HashSet();
      // writeSnapshot is given an 8-byte scratch buffer and fills descriptors with the descriptors
      // it references, which are appended after the snapshot and marked as transferred.
      interceptorCtx.writeSnapshot(dos, new byte[8], collector, true, descriptors);
      Iterator it = descriptors.iterator();
      while (it.hasNext())
      {
        Descriptor descriptor = (Descriptor) it.next();
        dos.writeBoolean(true);
        descriptor.write(dos);
        descriptor.setTransferred(true);
      }
      dos.writeBoolean(false);
      dos.close();
      result[0] = collector.getValues().toArray();
      // The totals are copied into a primitive array sized from the collection, in iteration
      // order.
      long[] totals = new long[collector.getTotals().size()];
      int i = 0;
      LongIterator it2 = collector.getTotals().iterator();
      while (it2.hasNext())
        totals[i++] = it2.next();
      result[1] = totals;
      return result;

    } catch (Throwable t)
    {
      t.printStackTrace();
    }
    return null;
  }

  /**
   * Normal data transfer
   * @return serialized tuples
   */
  static byte[] getBytes(JavaCollector javaCollector, long[] ids2transfer)
  {
    try
    {
      // Reads the passed collector's callTreePayloadMap, not the static one.
      Collection payloads = payloadMerger.merge(javaCollector.callTreePayloadMap, ids2transfer);
      javaCollector.bos.reset();
      ConcurrencyProbe cm = javaCollector.trackingInterceptor;
      for (int i = 0; i < ids2transfer.length; i++)
      {
        long l = ids2transfer[i];
        if (cm.isRecorded(l))
        {
          javaCollector.dos.writeBoolean(true);
          // Each recorded id is written cast to int.
          javaCollector.dos.writeInt((int) l);
        }
      }
      javaCollector.dos.writeBoolean(false); // has no more recorded objects

      // the descriptors referenced by the written payloads
      Set descriptors = new HashSet();
      writeCalltreePayloads(javaCollector, payloads, descriptors);

      payloadMerger.clear();
      javaCollector.dos.writeBoolean(false); // has no more

      // now do the same with the negated ids
      for (int i = 0; i < ids2transfer.length; i++)
      {
        // The second merge uses the negated ids, so the payloads for -5 and -9 follow those for 5
        // and 9.
        ids2transfer[i] = -ids2transfer[i];
      }
      payloads = payloadMerger.merge(javaCollector.callTreePayloadMap, ids2transfer);
      writeCalltreePayloads(javaCollector, payloads, descriptors);
      payloadMerger.clear();
      javaCollector.dos.writeBoolean(false); // has no more
      
      // after that we transmit all descriptors that have not been
      // transferred yet
      Iterator it = descriptors.iterator();
      while (it.hasNext())
      {
        Descriptor descriptor = (Descriptor) it.next();
        if (!descriptor.isTransferred())
        {
          javaCollector.dos.writeBoolean(true);
          descriptor.write(javaCollector.dos);
          // Marked transferred so later calls skip this descriptor until resetDescriptorTransfer
          // clears the mark.
          descriptor.setTransferred(true);
        }
      }
      javaCollector.dos.writeBoolean(false);
      return javaCollector.bos.toByteArray();

    } catch (Throwable t)
    {
      t.printStackTrace();
    }
    return null;
  }

  /**
   * Payloads with a primary count of zero or less are not written; the set collects each
   * referenced descriptor once however many payloads share it.
   */
  private static void writeCalltreePayloads(JavaCollector javaCollector,
                                            Collection payloads,
                                            Set descriptors) throws IOException
  {
    for (Iterator it = payloads.iterator(); it.hasNext();)
    {
      BasePayloadInfo basePayload = (BasePayloadInfo) it.next();
      if (basePayload.getPrimaryCount() > 0)
      {
        javaCollector.dos.writeBoolean(true);
        basePayload.write(javaCollector.dos, false);
        if (basePayload.getDescriptor() != null)
          descriptors.add(basePayload.getDescriptor());
      }
    }

  }

  /**
   * Uses the static collector under the telemetryTimes lock: time slices first, then for each
   * context not in full recording its id, snapshot, data and payloads, ended by false.
   */
  private static void saveProbeData(DataOutputStream dout, Set descriptors)
          throws IOException
  {
    IntList telemetryTimes = javaCollector.telemetryTimes;
    synchronized (telemetryTimes)
    {
      dout.writeInt(telemetryTimes.size());
      for (int i = 0; i < telemetryTimes.size(); i++)
      {
        dout.writeInt(telemetryTimes.get(i));
      }
      // Scratch buffer handed to every writeSnapshot call in this loop.
      byte[] scheme = new byte[8];
      Object[] values = getJavaCollector().nameToProbeContext.
              entrySet().toArray();
      for (int i = 0; i < values.length; i++)
      {
        Map.Entry entry = (Map.Entry) values[i];
        ProbeInterceptorContext ctx = (ProbeInterceptorContext)
                entry.getValue();
        if (ctx.isFullRecording()) continue;

        dout.writeBoolean(true);
        String probeId = (String) entry.getKey();
        dout.writeUTF(probeId);
        ctx.writeSnapshot(dout,
                          scheme, null, false, descriptors);
        ctx.writeData(dout, false);
        ctx.savePayloads(dout);
      }
      dout.writeBoolean(false);
    }
  }

  /**
   *
   * @param scheme the path name of the file
   * @return true if successfully saved
   */
  static boolean save(byte[] scheme)
  {
    boolean success = true;
    try
    {
      final DataOutputStream dout = new DataOutputStream(new BufferedOutputStream(
              new FileOutputStream(
                      new String(scheme))));
      ConcurrencyProbe.getInstance().save(dout);

      final Set descriptors = new HashSet();
      saveProbeData(dout, descriptors);

      // Iterates callTreePayloadMap directly rather than going through payloadMerger, unlike
      // getBytes.
      Collection valueCollection = callTreePayloadMap.values();
      for (Iterator it = valueCollection.iterator(); it.hasNext();)
      {
        CallTreePayloads payloadEntry = (CallTreePayloads) it.next();
        if (payloadEntry == null) continue;
        BasePayloadInfo[] list = payloadEntry.payloads;
        if (list == null) continue;
        for (int i = 0; i < list.length; i++)
        {
          BasePayloadInfo basePayloadInfo = list[i];
          if (basePayloadInfo == null || basePayloadInfo.getPrimaryCount() <= 0) continue;
          dout.writeBoolean(true);
          basePayloadInfo.write(dout, false);
        }
      }
      dout.writeBoolean(false);

      Collection descriptorCollection = stringToDescriptors.values();
      for (Iterator it = descriptorCollection.iterator(); it.hasNext();)
      {
        Descriptor descriptor = (Descriptor) it.next();
        dout.writeBoolean(true);
        descriptor.write(dout);
        // Removing written descriptors from the set leaves only those referenced by snapshots but
        // absent from stringToDescriptors for the next loop.
        descriptors.remove(descriptor);
      }

      // the remainder are the descriptors that are not in stringToDescriptors
      for (Iterator it = descriptors.iterator(); it.hasNext();)
      {
        Descriptor descriptor = (Descriptor) it.next();
        dout.writeBoolean(true);
        descriptor.write(dout);
      }
      dout.writeBoolean(false);
      dout.close();
    } catch (Throwable t)
    {
      t.printStackTrace();
      success = false;
    }
    return success;
  }

  /**
   * Removes the payload only from duplicateMap, so later equal payloads no longer merge into it;
   * it stays in its CallTreePayloads.
   */
  public static void cleanupReferencesTo(BasePayloadInfo info)
  {
    duplicateMap.remove(info);
  }

  public static void doSampling()
  {
    IntList telemetryTimes = javaCollector.telemetryTimes;
    synchronized (telemetryTimes)
    {
      // start the telemetry collection
      if (startTime == -1)
      {
        startTime = System.currentTimeMillis();
        controlObjectSampler.interrupt();// wake up the sleeping ControlObjectSampler
      }
      Object[] values = getJavaCollector().nameToProbeContext.entrySet().toArray();
      // The current slice count is the index passed to each probe for the slice being collected.
      int v = telemetryTimes.size();
      boolean updated = false;
      for (int i = 0; i < values.length; i++)
      {
        Map.Entry entry = (Map.Entry) values[i];
        if (!((ProbeInterceptorContext) entry.getValue()).isFullRecording())
          updated = ((ProbeInterceptorContext) entry.getValue()).
                  collectTelemetry(v) || updated;
      }
      // Slices are stored as tenths of hundredths of seconds since start, i.e. units of 10 ms:
      // 2345 ms after start is stored as 234.
      if (updated) // time slices are only advanced if a probe collected telemetry
        telemetryTimes.add((int) ((System.currentTimeMillis() - startTime) / 10L));
    }
  }

  /**
   * Applies the probe configuration
   * @param config the configuration node
   */
  public static void updateProbeConfig(ConfigElement config, boolean taskPending, boolean startProbeRecording)
  {
    try
    {
      // Each cap falls back to its current value when the configuration does not set it.
      int eventCap = config.getInt("eventCap", getEventCap());
      int payloadCap = config.getInt("payloadCap", AnnotationHandler.payloadCap);
      setProbeCaps(eventCap, payloadCap);
      Vector children = AgentConfig.getChildElement(config, "probes").getChildren();
      for (int i = 0; i < children.size(); i++)
      {
        ConfigElement probe = (ConfigElement) children.get(i);
        String name = probe.getString("name");
        if (name == null) continue;
        ProbeInterceptorContext interceptorCtx = (ProbeInterceptorContext)
                javaCollector.nameToProbeContext.get(name);
        // Probe entries whose name has no registered context are skipped.
        if (interceptorCtx == null) continue;
        String enabled = probe.getString("enabled");
        // A missing or empty enabled attribute keeps DEFAULT; Boolean.valueOf maps "true" in any
        // case to ENABLED and every other text to DISABLED.
        ToggleState action = ToggleState.DEFAULT;
        if (enabled != null && enabled.length() > 0)
          action = Boolean.valueOf(enabled).booleanValue() ?
                  ToggleState.ENABLED : ToggleState.DISABLED;
        Probe2 probeConfig = AgentConfig.createProbe(name);
        // When createProbe returns null, setConfiguration2 receives null.
        if (probeConfig != null)
          probeConfig.readSettings(probe);
        interceptorCtx.setConfiguration2(probeConfig, action, taskPending);
        boolean annotateEvents = probe.getBoolean("events", false);
        boolean recordEvents = interceptorCtx.isRecordingEvents();
        // The context's current event flag is kept only when startProbeRecording is true, the
        // context is already recording and events is false; in all other cases the events
        // attribute wins. recordEvents is used only when recording is started below.
        if (!startProbeRecording || !interceptorCtx.isRecording() || annotateEvents)
          recordEvents = annotateEvents;
        interceptorCtx.setAnnotatePayloads(probe.getBoolean("annotatePayloads", false));

        if (startProbeRecording && probe.getBoolean("startProbeRecording", false))
        {
          interceptorCtx.setRecording(true, recordEvents, true);
        }
      }
    } catch (Throwable t)
    {
      t.printStackTrace();
    } finally
    {
      // Runs even when reading the configuration failed: contexts annotating call trees start
      // recording, and the sampler gets the current list of contexts before it is started.
      Object[] values = getJavaCollector().nameToProbeContext.values().toArray();
      for (int i = 0; i < values.length; i++)
      {
        ProbeInterceptorContext ctx = (ProbeInterceptorContext)
                values[i];
        if (ctx.isAnnotateCallTree())
          ctx.startRecording();
      }
      controlObjectSampler.setProbes(values);
      if (!controlObjectSampler.isAlive())
      {
        try
        {
          controlObjectSampler.start();
        } catch (Throwable t)
        {
          // ignored
        }
      }
      controlObjectSampler.interrupt();// ensure that the sampling is enabled
    }
  }

  /**
   * Prints only when the system property zendeno.probeDebug is "true", as read by
   * Boolean.getBoolean; otherwise the throwable is dropped.
   */
  public static void handleThrowable(Throwable e)
  {
    if (Boolean.getBoolean("zendeno.probeDebug"))
    {
      e.printStackTrace();
    }
  }

  /**
   * Daemon thread, so it does not keep the JVM alive; its loop never ends. It is started only by
   * updateProbeConfig, after setProbes, so probes is set before run first reads it.
   */
  private static class ControlObjectSampler extends Thread
  {
    private Object[] probes;

    private ControlObjectSampler()
    {
      super("_zendeno_control_sampler");
      setDaemon(true);
    }

    public void setProbes(Object[] values)
    {
      this.probes = values;
    }

    public void run()
    {
      while (true)
      {
        // sleeps shorter once the telemetry collection has started
        try
        {
          sleep(startTime != -1 ? 100L : 1000);

        } catch (InterruptedException e)
        {
          // woken up early
        }
        // startTime is read once into a local, so the branch and the elapsed time agree even if a
        // reset changes it meanwhile.
        long l = startTime;
        if (l > -1)
        {
          long time = System.currentTimeMillis() - l;
          for (int i = 0; i < probes.length; i++)
          {
            ProbeInterceptorContext interceptorCtx = (ProbeInterceptorContext)
                    probes[i];
            if (!interceptorCtx.isFullRecording())
              interceptorCtx.updateTime(time);
          }
        } else
        {
          for (int i = 0; i < probes.length; i++)
          {
            ProbeInterceptorContext interceptorCtx = (ProbeInterceptorContext)
                    probes[i];
            if (!interceptorCtx.isFullRecording())
              interceptorCtx.touchStateMap();
          }
        }
      }
    }
  }
}
