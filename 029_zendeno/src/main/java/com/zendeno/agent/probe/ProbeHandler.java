/*
 * Gathers probe payloads per call-tree id in one static map, folds repeated payloads into one
 * entry per thread, gives numeric descriptors to payload strings, and writes probe metadata,
 * recording state, telemetry, events, descriptors, call-tree payloads, complexity and GC data into
 * byte arrays or a temp file. The static state is shared by all of this:
 * addCallTreePayloadFinalThread fills callTreePayloadMap, movePayloads relabels it,
 * consolidateDescriptors prunes the descriptors it references, and reset empties it. Saving takes
 * three calls in order: startSave opens saveOut and writes probe data, savePayloads appends
 * payloads and descriptors, and finishSave writes complexity and pool data and closes the stream.
 * A daemon sampler thread, started from updateProbeConfig, wakes on a timer to update handle times
 * and clean up recorders, using the start time that doSampling sets.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.Agent;
import com.zendeno.agent.AgentTiming;
import com.zendeno.agent.AttachManager;
import com.zendeno.agent.InstrumentationCallee;
import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.NativeAgentMethods;
import com.zendeno.agent.SplitDispatcher;
import com.zendeno.agent.ThreadSupportProvider;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntList;
import it.unimi.dsi.fastutil.longs.LongIterator;
import com.zendeno.agent.complexity.ComplexityMethodData;
import com.zendeno.agent.complexity.ComplexityData;
import com.zendeno.agent.complexity.ComplexityRecorder;
import com.zendeno.agent.gc.DataPool;
import com.zendeno.agent.gc.data.GcSnapshot;
import com.zendeno.agent.io.AgentInput;
import com.zendeno.agent.mbean.MBeanManager;
import com.zendeno.agent.probe.jdbc.JdbcConnectionProbe;
import com.zendeno.agent.probe.builtin.http.HttpClientControl;
import com.zendeno.agent.probe.custom.CustomProbe;
import com.zendeno.agent.probe.event.ProbeEventState;
import com.zendeno.agent.probe.hook.XmlProbeLoader;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.recording.EventRecorder;
import com.zendeno.agent.probe.recording.ProbeContext;
import com.zendeno.agent.probe.recording.ProbeLog;
import com.zendeno.agent.probe.recording.ProbeStore;
import com.zendeno.agent.probe.recording.RecordingSession;
import com.zendeno.agent.probe.remote.ConcurrencyProbe;
import com.zendeno.agent.probe.structures.Origin;
import com.zendeno.agent.probe.structures.PayloadBuffer;
import com.zendeno.agent.probe.structures.ProbeChild;
import com.zendeno.agent.probe.structures.ProbeMetaData;
import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.agent.probe.support.ClassDefiner;
import com.zendeno.agent.probe.define.ToggleState;
import com.zendeno.agent.probe.support.ProbeWrapperException;
import com.zendeno.agent.session.XmlElements;
import com.zendeno.agent.triggers.TriggerManager;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.agent.util.BufferedFileStream;
import com.zendeno.agent.util.JavaVersion;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.locks.LockSupport;

public class ProbeHandler
{
  /**
   * Used as payloadCap until a configuration sets one, and as the fallback when the config root
   * has no payloadCap attribute.
   */
  public static final int DEFAULT_PAYLOAD_CAP = 50;
  public static final boolean DEFAULT_ANNOTATE_PAYLOADS = false;
  /**
   * These codes go to Native.createInterceptionMethodId as location id or splitting type.
   * TYPE_INTERCEPTION is also the usage type that registerCallSite passes for deferred call sites.
   */
  private static final int TYPE_INTERCEPTION = 0;
  private static final int TYPE_FILTERED = 1;
  private static final int TYPE_UNFILTERED = 2;
  private static final int TYPE_JAVA_SCRIPT = 3;
  private static final int TYPE_TRACKING_SUSPENDED = 4;

  /**
   * Sentinel stored in startTimeNanos while sampling has not begun. doSampling takes its
   * first-call branch when it sees it, and the sampler thread then uses the slow park interval and
   * skips handle-time updates.
   */
  private static final int NO_SAMPLING_START_TIME = -1;

  /**
   * Maps a call-tree id to the buffer of payloads recorded under it. The same map is given to
   * javaCollector, so the collector's payload selection sees what this class adds, moves and
   * clears.
   */
  private static final ConcurrentHashMap<Integer, PayloadBuffer> callTreePayloadMap = new ConcurrentHashMap<>();
  /**
   * Volatile because consolidateDescriptors and resetDifferentialDataTransfer swap in a whole new
   * map, and lock-free readers in getZendeNoDescriptor must see either the old or the new map in
   * full.
   */
  private static volatile ConcurrentHashMap<String, ProbeDescriptor> stringToDescriptors = new ConcurrentHashMap<>();

  /**
   * Non-null only while consolidateDescriptors is scanning. addCallTreePayloadFinalThread passes
   * it to each payload it receives, so payloads that arrive during the scan can feed the map under
   * construction.
   */
  public static volatile ConcurrentHashMap<String, ProbeDescriptor> tempNewDescriptors;
  private static final Object descriptorMonitor = new Object();
  /**
   * Next id that getZendeNoDescriptor hands out; it starts at 1 and is raised only while
   * descriptorMonitor is held, so two new strings never share an id.
   */
  private static int nextDescriptorIndex = 1;
  private static final JavaCollector javaCollector = new JavaCollector(callTreePayloadMap, false);

  private static final Object consolidationMonitor = new Object();

  public static long resetTime;
  /**
   * Six name-to-id caches, one per kind of special method. getSpecialMethodId fills them;
   * resetSplittingCap removes entries by id so the name gets a new native id on its next lookup.
   */
  private static final ConcurrentHashMap<String, Long> interceptionMethodNameToId = new ConcurrentHashMap<>();
  private static final ConcurrentHashMap<String, Long> splitFilteredMethodNameToId = new ConcurrentHashMap<>();
  private static final ConcurrentHashMap<String, Long> splitUnfilteredMethodNameToId = new ConcurrentHashMap<>();
  private static final ConcurrentHashMap<String, Long> javaScriptMethodNameToId = new ConcurrentHashMap<>();
  private static final ConcurrentHashMap<String, Long> customSplitMethodNameToId = new ConcurrentHashMap<>();
  private static final ConcurrentHashMap<String, Long> trackingSuspendedMethodNameToId = new ConcurrentHashMap<>();

  /**
   * Weak references to each thread's duplicate map, so reset can clear every thread's map without
   * keeping maps of finished threads alive. reset prunes references whose map is gone.
   */
  private static final LinkedList<WeakReference<ConcurrentHashMap<BasePayloadInfo, BasePayloadInfo>>> duplicateMaps = new LinkedList<>();
  /**
   * Each thread gets its duplicate map on first use. initialValue adds it to duplicateMaps while
   * holding that list's lock, since reset may be iterating the same list on another thread.
   */
  private static ThreadLocal<ConcurrentHashMap<BasePayloadInfo, BasePayloadInfo>> duplicateMapsTL = ThreadSupportProvider.getSupport().createThreadLocal(new AgentTiming.InitialValueSupplier<ConcurrentHashMap<BasePayloadInfo, BasePayloadInfo>>()
  {
    @Override
    public ConcurrentHashMap<BasePayloadInfo, BasePayloadInfo> initialValue()
    {
      ConcurrentHashMap<BasePayloadInfo, BasePayloadInfo> duplicateMap;
      synchronized (duplicateMaps)
      {
        duplicateMap = new ConcurrentHashMap<>();
        duplicateMaps.add(new WeakReference<>(duplicateMap));
      }
      return duplicateMap;
    }
  });

  /**
   * The System.nanoTime value that corresponds to the VM start counter, set by updateVmStartTime.
   * Telemetry times and the sampler's vmTime are measured from it.
   */
  public static long startTimeNanos = -1;
  /**
   * The vmStartTime last handed to updateVmStartTime; doSampling recomputes startTimeNanos when a
   * different value arrives.
   */
  public static long usedVmStartTime = -1;
  /**
   * Capacity given to each new PayloadBuffer. A change affects only buffers created later, not
   * those already in callTreePayloadMap.
   */
  public static int payloadCap = DEFAULT_PAYLOAD_CAP;
  /**
   * A single sampler thread that is created here but only started by updateProbeConfig when
   * ProbeLog is enabled.
   */
  private static ControlObjectSampler controlObjectSampler = new ControlObjectSampler();

  /**
   * Recorder class given to every ProbeContext that putMetaData builds from received metadata.
   */
  public static volatile Class<? extends EventRecorder> snapshotProbeRecorderClass;

  public static long getCustomSplitMethodId(String name)
  {
    // Custom split ids share TYPE_INTERCEPTION with plain interception ids but use a payload size
    // of 1000 and their own cache, so the same name yields a separate id here.
    return getSpecialMethodId(TYPE_INTERCEPTION, name, customSplitMethodNameToId, TYPE_INTERCEPTION, 1000);
  }

  public static long getInterceptionMethodId(String name, int payloadSize)
  {
    return getSpecialMethodId(TYPE_INTERCEPTION, name, interceptionMethodNameToId, TYPE_INTERCEPTION, payloadSize);
  }

  /**
   * The caller picks the location id, but the cache is the one getInterceptionMethodId uses, so
   * once a name is cached the same id comes back whatever type is passed.
   */
  public static long getLocalCallSiteMethodId(int type, String name, int payloadSize)
  {
    return getSpecialMethodId(type, name, interceptionMethodNameToId, TYPE_INTERCEPTION, payloadSize);
  }

  public static long getJavaScriptMethodId(String name)
  {
    return getSpecialMethodId(TYPE_INTERCEPTION, name, javaScriptMethodNameToId, TYPE_JAVA_SCRIPT, 0);
  }

  public static long getTrackingSuspendedMethodId(String name)
  {
    return getSpecialMethodId(TYPE_INTERCEPTION, name, trackingSuspendedMethodNameToId, TYPE_TRACKING_SUSPENDED, 0);
  }

  /**
   * suppress chooses both the splitting type and the cache, so a name asked for filtered and
   * unfiltered gets two distinct ids.
   */
  public static long getSplitMethodId(String name, boolean suppress)
  {
    int splittingType;
    ConcurrentHashMap<String, Long> map;
    if (suppress)
    {
      splittingType = TYPE_FILTERED;
      map = splitFilteredMethodNameToId;
    }
    else
    {
      splittingType = TYPE_UNFILTERED;
      map = splitUnfilteredMethodNameToId;
    }
    return getSpecialMethodId(TYPE_INTERCEPTION, name, map, splittingType, 0);
  }

  /**
   * A null name is cached under "<null>". On a miss with splitting disabled it returns 0 and
   * caches nothing, so a later call after enabling creates a real id. Otherwise the native side
   * creates an id and putIfAbsent settles races: if two threads both miss on "foo" and create 7
   * and 8, and 7 is stored first, the second thread drops 8 and returns 7.
   */
  private static long getSpecialMethodId(int locationId, String name, ConcurrentHashMap<String, Long> map, int splittingType, int payloadSize)
  {
    if (name == null)
      name = "<null>";
    Long id = (Long)map.get(name);
    if (id == null)
    {
      if (!SplitDispatcher.enabled)
        return 0; // Don't register method if splitting is not enabled

      id = Native.createInterceptionMethodId(locationId, name, splittingType, payloadSize);
      Long id2 = (Long)map.putIfAbsent(name, id);
      if (id2 != null)
        id = id2;
    }
    return id;
  }

  /**
   * Each id of 0 means nothing to remove for that map. Removing the entries makes the next lookup
   * of those names create fresh ids through getSpecialMethodId.
   */
  static void resetSplittingCap(long splittedMethodId, long nonSplittedMethodId, long id, long id2, long customMethodId)
  {
    removeCappedMethod(splittedMethodId, splitFilteredMethodNameToId);
    removeCappedMethod(nonSplittedMethodId, splitUnfilteredMethodNameToId);
    removeCappedMethod(customMethodId, customSplitMethodNameToId);
    // Either of the two ids may match entries in the interception cache; both are removed in one
    // pass over it, and the pass is skipped when both are 0.
    if (id != 0 || id2 != 0)
      interceptionMethodNameToId.entrySet().removeIf(e -> e.getValue() == id || e.getValue() == id2);
  }

  private static void removeCappedMethod(long id, ConcurrentHashMap<String, Long> nameToIdMap)
  {
    if (id != 0)
      nameToIdMap.entrySet().removeIf(e -> e.getValue() == id);
  }

  private static void setPayloadCap(int count)
  {
    payloadCap = count;
  }

  /**
   * Rebuilds the descriptor map from only the descriptors that buffered payloads still reference,
   * keyed by their string form. tempNewDescriptors is published first so payloads added during the
   * scan can feed it; recorders get the new map before the swap and clearDescriptors after it. If
   * anything throws before the swap, the old map stays in use and only tempNewDescriptors is
   * cleared. nextDescriptorIndex is not reset, so later descriptors keep getting new ids.
   */
  public static void consolidateDescriptors()
  {
    synchronized (consolidationMonitor)
    {
      try
      {
        ConcurrentHashMap<String, ProbeDescriptor> helper = new ConcurrentHashMap<>();
        tempNewDescriptors = helper;
        PayloadBuffer buffer;
        for (Iterator iter = callTreePayloadMap.values().iterator(); iter.hasNext();)
        {
          buffer = (PayloadBuffer)iter.next();
          if (buffer != null)
          {
            BasePayloadInfo[] payloads = buffer.payloads;
            if (payloads != null)
            {
              for (int i = 0; i < payloads.length; i++)
              {
                BasePayloadInfo info = payloads[i];
                if (info != null)
                {
                  // Keyed by toString so getZendeNoDescriptor, which looks up by string, finds
                  // these same objects after the swap; descriptors whose string is null are left
                  // out.
                  if (info.getDescriptor() != null && info.getDescriptor().toString() != null)
                    helper.put(info.getDescriptor().toString(), (ProbeDescriptor)info.getDescriptor());
                }
              }
            }
          }
        }

        for (ProbeContext context : getJavaCollector().allContexts)
          context.getEventRecorder().setDescriptors(helper);

        stringToDescriptors = helper;
        tempNewDescriptors = null;

        for (ProbeContext context : getJavaCollector().allContexts)
          context.getEventRecorder().clearDescriptors();
      }
      catch (Throwable t)
      {
        tempNewDescriptors = null;
      }
    }
  }

  /**
   * A ProbeDescriptor argument is returned as is; anything else is looked up by its string, with
   * null or a null toString using "<null>". The lock-free lookup handles the common case, and the
   * second lookup under descriptorMonitor keeps two threads from creating two descriptors for one
   * string. Example: the first new string gets id 1, the next new one id 2, and asking for the
   * first string again returns the id 1 object.
   */
  public static ProbeDescriptor getZendeNoDescriptor(Object o)
  {
    if (o instanceof ProbeDescriptor)
      return (ProbeDescriptor)o;

    String string;
    if (o == null)
      string = "<null>";
    else
    {
      string = o.toString();
      if (string == null)
        string = "<null>";
    }
    ProbeDescriptor descriptor = (ProbeDescriptor)stringToDescriptors.get(string);
    if (descriptor != null)
      return descriptor;

    synchronized (descriptorMonitor)
    {
      descriptor = (ProbeDescriptor)stringToDescriptors.get(string);
      if (descriptor != null)
          return descriptor;

      descriptor = new ProbeDescriptor(nextDescriptorIndex++, string);
      stringToDescriptors.put(string, descriptor);
      return descriptor;
    }
  }

  /**
   * These three wrappers hand the payload to the context's recorder to fill in timing, or timing
   * and id with or without linking, and return the same object so calls can be chained.
   */
  public static BasePayloadInfo fillTiming(ProbeContext context, BasePayloadInfo info)
  {
    context.getRecorder().fillTiming2(info);
    return info;
  }

  public static BasePayloadInfo fillTimingAndId(ProbeContext context, BasePayloadInfo info)
  {
    context.getRecorder().fillTimingAndId2(info);
    return info;
  }

  public static BasePayloadInfo fillTimingAndIdWithoutLink(ProbeContext context, BasePayloadInfo info)
  {
    context.getRecorder().fillTimingAndIdRoot(info);
    return info;
  }

  public static Origin getOrigin(ProbeContext context)
  {
    return context.getRecorder().getMetaDataInfo();
  }

  /**
   * Payloads with call-tree id 0 are ignored. A payload equal to one already in this thread's
   * duplicate map is merged into that entry; otherwise a clone is stored and becomes both key and
   * value, so the caller's object is not what the buffer holds. Any Throwable is swallowed so
   * recording can never break the instrumented code path.
   */
  public static void addCallTreePayloadFinalThread(BasePayloadInfo payload)
  {
    if (payload.getCallTreeId() != 0)
    {
      try // Prevent unexpected exceptions
      {
        // Read once into a local because consolidateDescriptors may set the volatile field back to
        // null at any time.
        ConcurrentHashMap<String, ProbeDescriptor> helper = tempNewDescriptors;
        if (helper != null)
          payload.addAllDescriptors(helper);

        ConcurrentHashMap<BasePayloadInfo, BasePayloadInfo> duplicateMap = (ConcurrentHashMap<BasePayloadInfo, BasePayloadInfo>)duplicateMapsTL.get();
        BasePayloadInfo info = (BasePayloadInfo)duplicateMap.get(payload);
        if (info != null)
        {
          info.merge(payload);
        }
        else
        {
          info = (BasePayloadInfo)payload.clone();
          duplicateMap.put(info, info);

          Integer callTreeId = info.getCallTreeId();
          // When virtual threads are supported, the get-then-put in addCallTreePayload runs under
          // the callTreePayloadMap lock, so callers that take it cannot both create a buffer for
          // the same call tree.
          if (ThreadSupportProvider.getSupport().isVirtualSupported())
          {
            synchronized (callTreePayloadMap)
            {
              addCallTreePayload(info, callTreeId, duplicateMap);
            }
          }
          else
          {
            addCallTreePayload(info, callTreeId, duplicateMap);
          }
        }
      }
      catch (Throwable ignore)
      {
      }
    }
  }

  /**
   * The first payload for a call tree creates its buffer, sized by the current payloadCap; later
   * payloads are appended to it using the same duplicate map.
   */
  private static void addCallTreePayload(BasePayloadInfo info, Integer callTreeId, ConcurrentHashMap<BasePayloadInfo, BasePayloadInfo> duplicateMap)
  {
    PayloadBuffer payloadBuffer = (PayloadBuffer)callTreePayloadMap.get(callTreeId);
    if (payloadBuffer == null)
    {
      payloadBuffer = new PayloadBuffer(info, payloadCap, duplicateMap);
      callTreePayloadMap.put(callTreeId, payloadBuffer);
    }
    else
    {
      payloadBuffer.add(info, duplicateMap);
    }
  }

  /**
   * Clears the payloads of one type in every buffer; the buffers and their slots stay in the map.
   */
  public static void clearPayload(int payloadType)
  {
    for (Iterator iter = callTreePayloadMap.values().iterator(); iter.hasNext();)
    {
      PayloadBuffer buffer = (PayloadBuffer)iter.next();
      if (buffer != null)
      {
        BasePayloadInfo[] payloads = buffer.payloads;
        if (payloads != null)
        {
          for (int i = 0; i < payloads.length; i++)
          {
            BasePayloadInfo payload = payloads[i];
            if (payload != null && payload.getType() == payloadType)
              payload.clear();
          }
        }
      }
    }
  }

  /**
   * Null payloads are ignored; otherwise the recorder's current timestamp is stored on the
   * payload.
   */
  public static void initTimestamp(ProbeContext context, BasePayloadInfo info)
  {
    if (info != null)
      info.setTimestamp(context.getRecorder().getTimestamp());
  }

  /**
   * Null-tolerant form of fillTiming that returns its argument.
   */
  public static BasePayloadInfo initTime(ProbeContext context, BasePayloadInfo info)
  {
    if (info != null)
      fillTiming(context, info);
    return info;
  }

  /**
   * Clears every live thread's duplicate map, dropping references whose map was collected, then
   * empties all call-tree buffers. resetTime records the counter at this moment.
   */
  public static void reset()
  {
    synchronized (duplicateMaps)
    {
      for (Iterator iter = duplicateMaps.iterator(); iter.hasNext();)
      {
        WeakReference ref = (WeakReference)iter.next();
        Map map = (Map)ref.get();
        if (map == null)
          iter.remove();
        else
          map.clear();
      }
    }
    callTreePayloadMap.clear();

    resetTime = Agent.getCounter();
    ConcurrencyProbe.resetRecording();
  }

  /**
   * Full reset for a new data transfer: event and MBean state, probe bitmap, payloads, transmitted
   * call trees, telemetry, recorders and filters. The middle part holds the telemetryTimes lock,
   * the same one doSampling and saveProbeData take, so no sample is appended halfway through.
   * startTimeNanos returns to the sentinel, so the next doSampling sets the start time again.
   * Last, descriptors are replaced and numbering restarts at 1.
   */
  static void resetDifferentialDataTransfer(ZendeNoThreadManager.Platform[] platforms)
  {
    ProbeEventState.reset();
    MBeanManager.reset();
    ProbeBitmap.markDirty();
    reset();

    getJavaCollector().transmittedProbeCallTrees.clear();
    synchronized (getJavaCollector().telemetryTimes)
    {
      // With an updatable configuration the interceptor is reset and all registered probes
      // removed; otherwise the interceptor is stopped and the XML probe dispatcher reset.
      if (Agent.isConfigUpdatable())
      {
        TriggerManager.INTERCEPTOR.reset();
        ProbeRegistry2.removeAllProbes();
      }
      else
      {
        TriggerManager.INTERCEPTOR.stop();
        XmlProbeLoader.dispatcher.reset();
      }
      getJavaCollector().telemetryTimes.clear();
      for (ProbeContext context : getJavaCollector().allContexts)
        context.getEventRecorder().resetRecording();
      startTimeNanos = ProbeHandler.NO_SAMPLING_START_TIME;
      FilterSpecParser.INSTANCE.reset();

      if (platforms != null)
      {
        for (ZendeNoThreadManager.Platform platform : platforms)
          platform.resetEvents();
      }
    }

    stringToDescriptors = new ConcurrentHashMap<>();
    nextDescriptorIndex = 1;
    DataPool.reset();
  }

  public static JavaCollector getJavaCollector()
  {
    return javaCollector;
  }

  /**
   * sourceIds[i] is relabeled to targetIds[i]. Every enabled recorder remaps its own data first;
   * the buffers in callTreePayloadMap are moved only if at least one enabled recorder flushes
   * immediately, so without such probes this costs one pass over the contexts.
   */
  static void movePayloads(int[] sourceIds, int[] targetIds, boolean finalized)
  {
    JavaCollector collector = getJavaCollector();
    Map duplicateMap = null;
    boolean flushImmediately = false;
    for (ProbeContext context : collector.allContexts)
    {
      if (context.isEnabled())
      {
        EventRecorder recorder = context.getEventRecorder();
        recorder.remapCallTreeIds(sourceIds, targetIds, finalized);

        flushImmediately |= recorder.isFlushImmediately();
      }
    }

    if (flushImmediately)
    {
      // Only call this code if we have probes that flush immediately
      duplicateMap = (Map)duplicateMapsTL.get();
      for (int i = 0; i < sourceIds.length; i++)
      {
        int sourceId = sourceIds[i];
        int targetId = targetIds[i];
        movePayload(sourceId, targetId, finalized, duplicateMap);
      }
    }
  }

  /**
   * The source buffer is taken out of the map. If not finalized, each payload is relabeled and the
   * whole buffer is stored under the target id, replacing any buffer already there. If finalized,
   * the first capacity slots are re-added one by one and merge into the target buffer; slots at
   * index capacity and above go to the target's earlier calls, and are dropped if the target has
   * no buffer.
   */
  private static void movePayload(int sourceId, int targetId, boolean finalized, Map duplicateMap)
  {
    PayloadBuffer sourceBuffer = (PayloadBuffer)callTreePayloadMap.remove(Integer.valueOf(sourceId));
    if (sourceBuffer != null)
    {
      BasePayloadInfo[] sourcePayloads = sourceBuffer.payloads;
      if (finalized)
      {
        if (sourcePayloads != null)
        {
          for (int i = 0; i < sourcePayloads.length && i < sourceBuffer.capacity; i++)
          {
            BasePayloadInfo payload = sourcePayloads[i];
            if (payload != null)
            {
              // Removed from the thread's duplicate map first, so addCallTreePayloadFinalThread
              // stores it as a new entry rather than finding it and merging it into itself.
              duplicateMap.remove(payload);
              payload.setCallTreeId(targetId);

              addCallTreePayloadFinalThread(payload);
            }
          }

          for (int i = sourceBuffer.capacity; i < sourcePayloads.length; i++)
          {
            BasePayloadInfo payload = sourcePayloads[i];
            if (payload != null)
            {
              duplicateMap.remove(payload);
              payload.setCallTreeId(targetId);

              PayloadBuffer targetBuffer = (PayloadBuffer)callTreePayloadMap.get(Integer.valueOf(targetId));
              if (targetBuffer != null)
                targetBuffer.addToEarlierCalls(payload);
            }
          }
        }
      }
      else
      {
        if (sourcePayloads != null)
        {
          for (int i = 0; i < sourcePayloads.length; i++)
          {
            BasePayloadInfo payload = sourcePayloads[i];
            if (payload != null)
            {
              duplicateMap.remove(payload);
              payload.setCallTreeId(targetId);
            }
          }
        }
        callTreePayloadMap.put(Integer.valueOf(targetId), sourceBuffer);
      }
    }
  }

  /**
   * Output is an optional completeness flag followed by writeMetaData's records. A null collector
   * gives a false flag and just the end marker; any failure prints the stack trace and returns
   * null.
   */
  public static byte[] getMetaData(JavaCollector collector, boolean withoutCompleteFlag)
  {
    try
    {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(bos);
      if (!withoutCompleteFlag)
        dos.writeBoolean(collector == null ? false : collector.interceptorMapComplete);
      writeMetaData(collector == null ? null : collector.allContexts, dos);
      return bos.toByteArray();
    }
    catch (Throwable t)
    {
      t.printStackTrace();
      return null;
    }
  }

  /**
   * Each unsuppressed context is written as true, name, index, a metadata-present flag and the
   * metadata; a final false ends the list. putMetaData reads this layout for protocol 30 and
   * above.
   */
  public static void writeMetaData(ProbeContext[] contexts, DataOutputStream dos) throws IOException
  {
    if (contexts != null)
    {
      for (ProbeContext context : contexts)
      {
        if (!context.isSuppressed())
        {
          dos.writeBoolean(true);
          dos.writeUTF(context.getName());
          dos.writeInt(context.getIndex());

          ProbeMetaData metaData = context.getMetaData();
          if (metaData == null)
            dos.writeBoolean(false);
          else
          {
            dos.writeBoolean(true);
            metaData.write(dos);
          }
        }
      }
    }
    dos.writeBoolean(false);
  }

  /**
   * Before protocol 30, three fixed built-in contexts with indices -1, -2 and -3 come first,
   * followed by a count and (id, name) pairs; id 5 with name "Foo" becomes context "probe5" with
   * metadata "Foo". From 30 on, the records of writeMetaData are read until a false flag, and the
   * JDBC probe also gets a connection probe. A parse error is printed, and the contexts read so
   * far are still installed.
   */
  static void putMetaData(JavaCollector collector, byte[] data, int protocolVersion)
  {
    List<ProbeContext> contexts = new ArrayList<>();

    Class<? extends EventRecorder> recorderClass = ProbeHandler.snapshotProbeRecorderClass;

    try
    {
      DataInput din = new DataInputStream(new ByteArrayInputStream(data));
      if (protocolVersion < 30)
      {
        contexts.add(new ProbeContext("builtin.JdbcProbe", recorderClass, new ProbeChild(ProbeMetaData.create("JDBC").payload(true), null), -1));
        contexts.add(new ProbeContext("builtin.JmsProbe", recorderClass, new ProbeChild(ProbeMetaData.create("JMS").payload(true), null), -2));
        contexts.add(new ProbeContext("builtin.JndiProbe", recorderClass, new ProbeChild(ProbeMetaData.create("JNDI").payload(true), null), -3));

        int newCount = din.readInt();
        for (int i = 0; i < newCount; i++)
        {
          int id = din.readInt();
          String name = din.readUTF();
          contexts.add(new ProbeContext("probe" + id, recorderClass, new ProbeChild(ProbeMetaData.create(name).payload(true), null), id));
        }
      }
      else
      {
        while (din.readBoolean())
        {
          String name = FrontendProbeMetaData.resolveProbeName(din.readUTF());
          int index = din.readInt();
          ProbeMetaData md = null;
          if (din.readBoolean())
          {
            md = new ProbeMetaData();
            md.read(din, name, protocolVersion);
          }

          JdbcConnectionProbe connectionProbe = null;
          if (name.equals("builtin.JdbcProbe"))
            connectionProbe = new JdbcConnectionProbe();

          contexts.add(new ProbeContext(name, recorderClass, new ProbeChild(md, connectionProbe), index));
        }
      }
    }
    catch (Throwable t)
    {
      t.printStackTrace();
    }

    collector.initProbes(contexts);
  }

  /**
   * Clearing the flag makes writeLastUsedDescriptors, in its non-id mode, send every descriptor
   * again; errors are ignored.
   */
  public static void resetDescriptorTransfer()
  {
    try
    {
      for (ProbeDescriptor d : stringToDescriptors.values())
          d.setFlag(false);
    }
    catch (Throwable ignore)
    {
    }
  }

  /**
   * 'W' sets recording with an optional per-index flag array (null when the count is zero or
   * less); 'Z' sets tracking; '~' reads category ids until a false flag; '\177' switches the HTTP
   * client control. Unknown commands are printed to stderr and read errors printed.
   */
  static void setProbeRecording(int command, byte[] data)
  {
    try
    {
      DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
      if (command == 'W')
      {
        String name = dis.readUTF();
        boolean isActive = dis.readBoolean();
        boolean callTreesEnabled = dis.readBoolean();
        short count = dis.readShort();
        boolean[] uncheckedEnabledArray = null;
        if (count > 0)
        {
          uncheckedEnabledArray = new boolean[count];
          for (int i = 0; i < count; i++)
            uncheckedEnabledArray[i] = dis.readBoolean();
        }
        Agent.setProbeRecording(name, isActive, callTreesEnabled, uncheckedEnabledArray, false);
      }
      else if (command == 'Z')
      {
        String name = dis.readUTF();
        boolean isTracking = dis.readBoolean();
        TrackingInfo trackingInfo = new TrackingInfo();
        trackingInfo.read(dis, Integer.MAX_VALUE);
        Agent.setProbeTracking(name, trackingInfo, isTracking, false);
      }
      else if (command == '~')
      {
        List<Integer> categoryIds = new ArrayList<Integer>();
        while (dis.readBoolean())
          categoryIds.add(dis.readInt());
        boolean isActive = dis.readBoolean();
        boolean includeClasses = dis.readBoolean();
        ConcurrencyProbe.applyCategoriesWithFlags(categoryIds, isActive, includeClasses);
      }
      else if (command == '\177')
      {
        boolean isActive = dis.readBoolean();

        // If HttpClientProbe is enabled, its recording is switched off around the control change
        // and then restored with the earlier call-tree flag, so the change never happens while it
        // records.
        ProbeContext context = getJavaCollector().getProbeContext("builtin.HttpClientProbe");
        boolean oldCallTreesEnabled = context.isRecordingEvents();
        boolean oldIsActive = context.isEnabled();
        if (oldIsActive)
          Agent.setProbeRecording("builtin.HttpClientProbe", false, false, null, false);
        HttpClientControl.setEnabled(isActive);
        if (oldIsActive)
          Agent.setProbeRecording("builtin.HttpClientProbe", oldIsActive, oldCallTreesEnabled, null, false);
      }
      else
      {
        System.err.println("ZendeNo> unknown probe command " + command);
      }
    }
    catch (Throwable t)
    {
      t.printStackTrace();
    }
  }

  /**
   * Snapshot requests use the offline stream pair, separate from bos/dos. The layout is
   * concurrency state, each active unsuppressed context as true, name and state, a false, then one
   * complexity flag when recordNow or two otherwise, then pool and bitmap data. A reader must
   * follow the same recordNow branch to parse it. Failures return null.
   */
  static byte[] getProbeRecording(boolean recordNow, boolean snapshot)
  {
    try
    {
      ByteArrayOutputStream bos = snapshot ? javaCollector.offlineBos : javaCollector.bos;
      DataOutputStream dos = snapshot ? javaCollector.offlineDos : javaCollector.dos;
      bos.reset();
      ConcurrencyProbe.writeState(dos);
      for (ProbeContext context : getJavaCollector().allContexts)
      {
        if (!context.isSuppressed() && context.getEventRecorder().isActive(recordNow))
        {
          dos.writeBoolean(true);
          dos.writeUTF(context.getName());
          context.getEventRecorder().writeState(dos, recordNow);
        }
      }

      dos.writeBoolean(false);
      if (recordNow)
        dos.writeBoolean(ComplexityRecorder.isReportReady());
      else
      {
        dos.writeBoolean(ComplexityRecorder.isEnabled());
        dos.writeBoolean(ComplexityRecorder.consumeDataReady());
      }
      DataPool.writeTo(dos, recordNow);
      ProbeBitmap.write(dos, recordNow);
      return bos.toByteArray();
    }
    catch (Throwable t)
    {
      t.printStackTrace();
    }
    return null;
  }

  /**
   * Writes the telemetry time count and times, then each unsuppressed context that has data, ended
   * by false. The telemetryTimes lock keeps doSampling from appending while the count and list are
   * written. Returns false if anything fails.
   */
  static boolean getTelemetryData(JavaCollector collector, byte[] nativeTempFileName)
  {
    try
    {
      initTempFile(collector, nativeTempFileName);

      DataOutputStream dos = new DataOutputStream(new BufferedFileStream(new FileOutputStream(collector.tempFileName)));

      IntList telemetryTimes = collector.telemetryTimes;
      synchronized (telemetryTimes)
      {
        dos.writeInt(telemetryTimes.size());
        for (int i = 0; i < telemetryTimes.size(); i++)
          dos.writeInt(telemetryTimes.get(i));

        for (ProbeContext context : collector.allContexts)
        {
          if (!context.isSuppressed() && context.getEventRecorder().hasData())
          {
            dos.writeBoolean(true);
            dos.writeUTF(context.getName());
            context.getEventRecorder().writeTelemetry(dos, true);
          }
        }

        dos.writeBoolean(false);
      }
      dos.close();
      return true;
    }
    catch (Throwable t)
    {
      t.printStackTrace();
    }
    return false;
  }

  /**
   * Hands the platform to every recorder so each records that platform's events.
   */
  static void mergeDead(ZendeNoThreadManager.Platform platform)
  {
    for (ProbeContext context : javaCollector.allContexts)
      context.getEventRecorder().recordPlatformEvents(platform);
  }

  /**
   * Three modes: requestSpecialData writes special data, data flushes payloads only, otherwise
   * events are flushed for the given platforms. lastUsedDescriptors is emptied first and written
   * after the recorder output, so the file ends with the descriptors used by this flush. Slots 0
   * and 1 get session data when a session was used, 2 the flush name, 3 a one-element offset
   * array, 4 a latch array when a latch exists. Unknown probe names or failures return null.
   */
  static Object[] getEventData(JavaCollector collector, String name, byte[] nativeTempFileName, ZendeNoThreadManager.Platform[] eventPlatforms, long unused, boolean data, boolean requestSpecialData)
  {
    try
    {
      initTempFile(collector, nativeTempFileName);

      collector.lastUsedDescriptors.clear();

      Object[] result = new Object[6];
      ProbeContext context = collector.getProbeContext(name);
      if (context == null)
      {
        return null;
      }
      DataOutputStream dos = new DataOutputStream(new BufferedFileStream(new FileOutputStream(collector.tempFileName)));

      EventRecorder.FlushResult flushResult = null;
      RecordingSession session = null;

      if (requestSpecialData)
      {
        session = new RecordingSession(collector.transmittedProbeCallTrees);
        context.getEventRecorder().writeSpecialData(dos, session, collector.lastUsedDescriptors, unused);
      }
      else if (data)
        flushResult = context.getEventRecorder().flushPayloads(dos, collector.lastUsedDescriptors);
      else
      {
        session = new RecordingSession(collector.transmittedProbeCallTrees);
        flushResult = context.getEventRecorder().flushEvents(dos, session, collector.lastUsedDescriptors, eventPlatforms);
      }

      collector.lastUsedDescriptors.writeAll(dos);

      dos.close();

      if (session != null)
        addCallTreeCollectorData(result, session);

      if (flushResult != null)
      {
        result[2] = flushResult.name;
        result[3] = new long[] {flushResult.token.offset};
        if (flushResult.token.latch != null)
          result[4] = new CountDownLatch[] {flushResult.token.latch};
      }

      return result;
    }
    catch (Throwable t)
    {
      t.printStackTrace();
    }
    return null;
  }

  /**
   * Null entries are skipped, since the latch arrays built in getEventData and startSave may hold
   * nulls.
   */
  static void countDown(CountDownLatch[] latches)
  {
    for (CountDownLatch l : latches)
    {
      if (l != null)
        l.countDown();
    }
  }

  /**
   * Slot 0 gets the session's entries as an array and slot 1 its timings unboxed into a long[] in
   * iteration order.
   */
  private static void addCallTreeCollectorData(Object[] result, RecordingSession session)
  {
    result[0] = session.getEntries().toArray();
    long[] tmpTimings = new long[session.getTimings().size()];
    int index = 0;
    for (LongIterator iter = session.getTimings().longIterator(); iter.hasNext();)
      tmpTimings[index++] = iter.nextLong();
    result[1] = tmpTimings;
  }

  /**
   * The native name is decoded and scheduled for deletion only once; all later temp writes reuse
   * and overwrite that same file.
   */
  private static void initTempFile(JavaCollector collector, byte[] nativeTempFileName)
  {
    if (collector.tempFileName == null)
    {
      collector.tempFileName = JavaVersion.decodeNative(nativeTempFileName);
      XmlElements.scheduleDelete(new File(collector.tempFileName));
    }
  }

  /**
   * By ids: null or empty returns false at once, unknown ids are skipped, and the map is cleared
   * in the finally block whether or not anything was written. Otherwise only descriptors not yet
   * flagged as sent are written. The stream opens at the first descriptor, so when nothing
   * qualifies the file is left alone and false is returned; otherwise a false flag ends the list.
   */
  static boolean writeLastUsedDescriptors(JavaCollector collector, byte[] nativeTempFileName, boolean selectByIds, int[] ids)
  {
    try
    {
      if (selectByIds && (ids == null || ids.length == 0))
          return false;

      initTempFile(collector, nativeTempFileName);

      DataOutputStream dos = null;
      if (selectByIds)
      {
        for (int id : ids)
        {
          ProbeDescriptor descriptor = collector.lastUsedDescriptors.get(id);
          if (descriptor != null)
            dos = writeDescriptor(collector, dos, descriptor);
        }
      }
      else
      {
        for (ProbeDescriptor descriptor : collector.lastUsedDescriptors.values())
        {
          if (!descriptor.isFlag())
            dos = writeDescriptor(collector, dos, descriptor);
        }
      }

      if (dos == null)
          return false;

      dos.writeBoolean(false);
      dos.close();
      return true;
    }
    catch (Throwable t)
    {
      t.printStackTrace();
    }
    finally
    {
      if (selectByIds)
          collector.lastUsedDescriptors.clear();
    }
    return false;
  }

  /**
   * Opens the temp file on first use and flags the descriptor as sent, so the non-id mode skips it
   * until resetDescriptorTransfer.
   */
  private static DataOutputStream writeDescriptor(JavaCollector collector, DataOutputStream dos, ProbeDescriptor descriptor) throws IOException
  {
    if (dos == null)
        dos = new DataOutputStream(new BufferedFileStream(new FileOutputStream(collector.tempFileName)));
    dos.writeBoolean(true);
    descriptor.write(dos);

    descriptor.setFlag(true);
    return dos;
  }

  /**
   * Writes two sections, each ended by a zero byte: payloads selected by the offsets, then
   * payloads selected after every offset is negated in place, so the caller's array changes ({3,
   * 7} becomes {-3, -7}). Each select is paired with release before the next.
   */
  static byte[] getBytes(JavaCollector collector, int[] offsets)
  {
    try
    {
      Collection<BasePayloadInfo> selectedPayloads = collector.payloadMerger.select(collector.callTreePayloadMap, offsets);
      collector.bos.reset();
      for (BasePayloadInfo payload : selectedPayloads)
          writeCallTreePayload(collector, payload, false);
      collector.payloadMerger.release();
      collector.dos.writeByte(0);
      for (int i = 0; i < offsets.length; i++)
          offsets[i] = -offsets[i];

      Collection<BasePayloadInfo> deselectedPayloads = collector.payloadMerger.select(collector.callTreePayloadMap, offsets);
      for (BasePayloadInfo payload : deselectedPayloads)
          writeCallTreePayload(collector, payload, false);
      collector.payloadMerger.release();

      collector.dos.writeByte(0);
      return collector.bos.toByteArray();
    }
    catch (Throwable t)
    {
      t.printStackTrace();
    }
    return null;
  }

  static byte[] setComplexityMethods(byte[] bytes) throws IOException
  {
    ComplexityData configSet = new ComplexityData();
    // The bytes are read as ComplexityData with mode character 'E'.
    configSet.readFrom(new AgentInput(new ByteArrayInputStream(bytes)), 'E');
    return null;
  }

  static void setComplexityRecording(boolean modeSelect)
  {
    ComplexityRecorder.setEnabled(modeSelect);
  }

  static byte[] getComplexityData(JavaCollector collector)
  {
    try
    {
      collector.bos.reset();
      writeComplexityData(collector, collector.dos);
      return collector.bos.toByteArray();
    }
    catch (Throwable t)
    {
      t.printStackTrace();
    }
    return null;
  }

  /**
   * Each method's data follows a true flag; a false flag ends the list.
   */
  private static void writeComplexityData(JavaCollector collector, DataOutput dataOutput) throws IOException
  {
    for (Iterator iter = collector.complexityData.iterator(); iter.hasNext();)
    {
      dataOutput.writeBoolean(true);
      ComplexityMethodData data = (ComplexityMethodData)iter.next();
      data.write(dataOutput);
    }
    dataOutput.writeBoolean(false);
  }

  /**
   * An empty snapshot returns false without creating or overwriting the temp file.
   */
  static boolean getGCData(JavaCollector collector, byte[] nativeTempFileName)
  {
    try
    {
      GcSnapshot snapshot = collector.gcDataProvider.snapshot(true);
      if (snapshot.isEmpty())
          return false;

      initTempFile(collector, nativeTempFileName);
      DataOutputStream dos = new DataOutputStream(new BufferedFileStream(new FileOutputStream(collector.tempFileName)));
      snapshot.write(dos);
      dos.close();
      return true;
    }
    catch (Throwable t)
    {
      t.printStackTrace();
    }
    return false;
  }

  static byte getGCDataAvailability()
  {
    return DataPool.getStatus().getCode();
  }

  /**
   * Each payload of the call tree is written with immediate flush, so aggregated secondaries are
   * included. The two zero bytes give the same two-section framing as getBytes, with both sections
   * ended and the second empty.
   */
  static byte[] getProbeTreeBytes(JavaCollector collector, long virtualCallStackCallTreeId)
  {
    try
    {
      BasePayloadInfo[] payloads = collector.getPayloadHotspots().getCallTreePayloads(virtualCallStackCallTreeId);
      collector.bos.reset();

      if (payloads != null)
      {
        for (BasePayloadInfo payload : payloads)
            writeCallTreePayload(collector, payload, true);
      }

      collector.dos.writeByte(0);
      collector.dos.writeByte(0);
      return collector.bos.toByteArray();
    }
    catch (Throwable t)
    {
      t.printStackTrace();
    }
    return null;
  }

  /**
   * Payloads with no primary count are skipped. The marker is 2 when secondary payloads are
   * aggregated; otherwise getNonSecondaryClassMarker maps 2 to 1, so 2 in the stream only appears
   * on aggregated records. Descriptors of the secondaries and of the payload are passed to
   * lastUsedDescriptors.write.
   */
  private static void writeCallTreePayload(JavaCollector collector, BasePayloadInfo info, boolean immediateFlush) throws IOException
  {
    int primaryCount = info.getPrimaryCount();
    if (primaryCount > 0)
    {
      Collection<? extends BasePayloadInfo> secondaryPayloads = immediateFlush ? info.getSecondaryPayloads() : null;
      boolean aggregated = secondaryPayloads != null && !secondaryPayloads.isEmpty();
      collector.dos.writeByte(aggregated ? 2 : getNonSecondaryClassMarker(info));

      info.write(collector.dos, aggregated);

      if (aggregated)
      {
        for (BasePayloadInfo secondary : secondaryPayloads)
        {
          if (secondary.getDescriptor() != null)
          {
            ProbeDescriptor d = (ProbeDescriptor)secondary.getDescriptor();
            collector.lastUsedDescriptors.write(d);
          }
        }
      }
      if (info.getDescriptor() != null)
      {
        ProbeDescriptor d = (ProbeDescriptor)info.getDescriptor();
        collector.lastUsedDescriptors.write(d);
      }
    }
  }

  /**
   * Writes telemetry times, then every context's full data, ended by false, all under the
   * telemetryTimes lock. Only flush results that report not finished are returned, for startSave
   * to pass on.
   */
  private static List<EventRecorder.FullFlushResult> saveProbeData(DataOutputStream dos, RecordingSession collectorData, ProbeStore descriptorCollector, ZendeNoThreadManager.Platform[] eventPlatforms, long unused, boolean dataOnly)
      throws IOException, ExecutionException, InterruptedException
  {
    List<EventRecorder.FullFlushResult> result = new ArrayList<>();

    IntList telemetryTimes = javaCollector.telemetryTimes;
    synchronized (telemetryTimes)
    {
      dos.writeInt(telemetryTimes.size());
      for (int i = 0; i < telemetryTimes.size(); i++)
        dos.writeInt(telemetryTimes.get(i));

      for (ProbeContext context : getJavaCollector().allContexts)
      {
        EventRecorder.FullFlushResult writeResult = writeProbeData(dos, collectorData, descriptorCollector, context, eventPlatforms, unused, dataOnly);
        if (writeResult != null && !writeResult.isFinished())
          result.add(writeResult);
      }
      dos.writeBoolean(false);
    }
    return result;
  }

  /**
   * Suppressed contexts write nothing and return null. Otherwise the order is flag, name, full
   * flush, heap tags, telemetry, payloads.
   */
  private static EventRecorder.FullFlushResult writeProbeData(DataOutputStream dos, RecordingSession collectorData, ProbeStore descriptorCollector, ProbeContext context, ZendeNoThreadManager.Platform[] eventPlatforms, long unused, boolean dataOnly)
      throws IOException, ExecutionException, InterruptedException
  {
    if (!context.isSuppressed())
    {
      dos.writeBoolean(true);
      dos.writeUTF(context.getName());
      EventRecorder.FullFlushResult result = context.getEventRecorder().flushFull(dos, collectorData, descriptorCollector, eventPlatforms, unused, dataOnly);

      context.getEventRecorder().writeHeapTags(dos);
      context.getEventRecorder().writeTelemetry(dos, false);
      context.getEventRecorder().writePayloads(dos);

      return result;
    }
    return null;
  }

  /**
   * Descriptors gathered while a save is open; startSave replaces it and finishSave or a failure
   * sets it to null.
   */
  private static ProbeStore usedSaveDescriptorCollector = new ProbeStore();

  /**
   * Last save step. It returns true only if a save was open on entry and these writes and the
   * close succeeded, since handleSaveFailure nulls saveOut; either way the save state is cleared
   * afterwards.
   */
  static boolean finishSave()
  {
    if (saveOut != null)
    {
      try
      {
        writeComplexityData(javaCollector, saveOut);
        DataPool.writeTo(saveOut);
        saveOut.close();
      }
      catch (Throwable t)
      {
        handleSaveFailure(t);
      }
    }
    boolean result = saveOut != null;
    saveOut = null;
    usedSaveDescriptorCollector = null;
    return result;
  }

  /**
   * Middle save step: every buffered payload with a primary count is written as marker and data,
   * ended by false. Then every descriptor in stringToDescriptors is written after a true flag and
   * its id is removed from the save collector, so writeAll adds only descriptors not already
   * written from the map.
   */
  static void savePayloads()
  {
    if (saveOut != null)
    {
      try
      {
        PayloadBuffer buffer;
        for (Iterator iter = callTreePayloadMap.values().iterator(); iter.hasNext();)
        {
          buffer = (PayloadBuffer)iter.next();
          if (buffer != null)
          {
            BasePayloadInfo[] payloads = buffer.payloads;
            if (payloads != null)
            {
              for (int i = 0; i < payloads.length; i++)
              {
                BasePayloadInfo payload = payloads[i];
                if (payload != null && payload.getPrimaryCount() > 0)
                {
                  saveOut.writeByte(getNonSecondaryClassMarker(payload));
                  payload.write(saveOut, false);
                }
              }
            }
          }
        }
        saveOut.writeBoolean(false);

        for (Iterator iter = stringToDescriptors.values().iterator(); iter.hasNext();)
        {
          saveOut.writeBoolean(true);
          ProbeDescriptor descriptor = (ProbeDescriptor)iter.next();
          descriptor.write(saveOut);
          usedSaveDescriptorCollector.remove(descriptor.getId());
        }
        usedSaveDescriptorCollector.writeAll(saveOut);
      }
      catch (Throwable t)
      {
        handleSaveFailure(t);
      }
    }
  }

  // Secondary payloads are written with the class marker of primary payloads
  private static int getNonSecondaryClassMarker(BasePayloadInfo payload)
  {
    int classMarker = payload.getClassMarker();
    // A payload with marker 2 is written as 1; other markers pass through unchanged.
    return classMarker == 2 ? 1 : classMarker;
  }

  /**
   * Open only between startSave and finishSave; while null, savePayloads and finishSave write
   * nothing.
   */
  private static DataOutputStream saveOut;

  /**
   * Opens the file given by the caller, not the cached temp file, and writes the probe data. Slots
   * 0 and 1 hold session data; each unfinished flush then takes five slots: tertiary, primary and
   * secondary names, a long[] of primary offset, secondary offset and the two done flags as 1 or
   * 0, and a latch pair when either latch exists. Two unfinished flushes make 12 slots, the second
   * block at 7 to 11. Failures return null.
   */
  static Object[] startSave(byte[] nativeTempFileName, ZendeNoThreadManager.Platform[] eventPlatforms, long unused, boolean dataOnly)
  {
    Object[] result = null;

    try
    {
      saveOut = new DataOutputStream(new BufferedFileStream(new FileOutputStream(JavaVersion.decodeNative(nativeTempFileName))));
      usedSaveDescriptorCollector = new ProbeStore();
      RecordingSession collectorData = new RecordingSession(new IntOpenHashSet());
      List<EventRecorder.FullFlushResult> fullFlushResults = saveProbeData(saveOut, collectorData, usedSaveDescriptorCollector, eventPlatforms, unused, dataOnly);
      result = new Object[2 + 5 * fullFlushResults.size()];
      addCallTreeCollectorData(result, collectorData);

      for (int i = 0; i < fullFlushResults.size(); i++)
      {
        EventRecorder.FullFlushResult fullFlushResult = (EventRecorder.FullFlushResult)fullFlushResults.get(i);
        result[2 + (i * 5)] = fullFlushResult.tertiaryName;
        result[2 + (i * 5) + 1] = fullFlushResult.primaryName;
        result[2 + (i * 5) + 2] = fullFlushResult.secondaryName;
        result[2 + (i * 5) + 3] = new long[] {fullFlushResult.primaryToken.offset, fullFlushResult.secondaryToken.offset, fullFlushResult.primaryDone ? 1L : 0L, fullFlushResult.secondaryDone ? 1L : 0L};
        if (fullFlushResult.primaryToken.latch != null || fullFlushResult.secondaryToken.latch != null)
          result[2 + (i * 5) + 4] = new CountDownLatch[] {fullFlushResult.primaryToken.latch, fullFlushResult.secondaryToken.latch};
      }
      callTreePayloadMap.values().iterator();
    }
    catch (Throwable t)
    {
      handleSaveFailure(t);
    }
    return result;
  }

  /**
   * Closes the stream and ignores close errors, then nulls both fields so the later save steps
   * become no-ops.
   */
  private static void handleSaveFailure(Throwable t)
  {
    t.printStackTrace();
    try
    {
      saveOut.close();
    }
    catch (Throwable ignore)
    {
    }
    saveOut = null;
    usedSaveDescriptorCollector = null;
  }

  /**
   * Returns the tag the named probe's recorder holds for the identity hash code, or 0 when there
   * is no probe of that name.
   */
  static long getControlObjectTag(JavaCollector collector, String name, int identityHashCode)
  {
    ProbeContext context = collector.getProbeContext(name);
    if (context != null)
      return context.getEventRecorder().getTagByHandleId(identityHashCode);
    return 0;
  }

  /**
   * The static initializer registers the native methods; a failure is printed and the class still
   * loads.
   */
  public static class Native
  {
    static
    {
      try
      {
        NativeAgentMethods.register(Native.class, 25);
      }
      catch (Throwable t)
      {
        t.printStackTrace();
      }
    }

    /**
     * Empty on purpose: calling a static method forces class initialization, which runs the
     * registration above.
     */
    public static void ensureInit()
    {
    }

    public static native int getCallSiteId(long methodId, boolean interruptible, boolean stackEnabled, boolean payloadEnabled, boolean fieldEnabled, boolean complexityEnabled);

    public static native void fillPayloadInfo0(long[] dataStore, int offset, boolean interruptible, long activation, boolean forcePayload, boolean interceptionMethods);

    public static native void fillPayloadInfoSpecial(long[] dataStore, long entryTime, boolean includeTime, int timeStackSize);

    public static native int getAsyncSite0(long[] dataStore, boolean interruptible, int offset, long activation);

    public static native long getDeferredAsyncSite0(long[] dataStore, boolean interruptible, int offset, long activation);

    public static native void enterInterceptionMethod0(long entryTime, int mask, long threadcpuTime, boolean switchState, boolean threadName);

    public static native void exitInterceptionMethod0(long entryTime, long threadcpuTime);

    public static native void exitInterceptionMethod1(long mask, long entryTime, boolean complexityEnabled);

    public static native void enterPayloadInterceptionMethod0(long entryTime, int mask, long gcTime, long[] dataStore);

    public static native void exitPayloadInterceptionMethod0(long entryTime, long wallclockTime, long[] dataStore);

    static native long createInterceptionMethodId(int locationId, String name, int type, int offset);

    public static native int addComplexityInterception(String className, String methodName, String methodDesc);

    public static native void recordTrackingSuspendedTime(long entryTime, short mask, long threadcpuTime, long wallclockTime);

    public static native Class findLoadedClass(ClassLoader loader, String name);

    static native void registerDeferredUsage0(int type, int id);

    public static native void setVirtualThreadStartMethod0(long vtMethodId, long ptMethodId);
  }

  /**
   * Daemon, so it never keeps the JVM alive. updateProbeConfig sets its contexts before starting
   * it, and run reads them on every pass.
   */
  private static class ControlObjectSampler extends Thread
  {
    private ProbeContext[] contexts;

    private ControlObjectSampler()
    {
      super("_zendeno_control_sampler");
      setDaemon(true);
    }

    public void setContexts(ProbeContext[] allContexts)
    {
      this.contexts = allContexts;
    }

    /**
     * Runs forever. Each pass waits 100 ms once sampling has a start time and 1000 ms otherwise;
     * unpark ends a wait early. A full cleanup happens when at least 10 seconds have passed since
     * the last one: 9.9 s gives 9 after integer division and no cleanup, 10.0 s gives one.
     */
    @Override
    public void run()
    {
      long lastNanoTime = System.nanoTime();

      while (true)
      {
        // This reads the static field; the local of the same name is declared on the next line.
        LockSupport.parkNanos((startTimeNanos != -1 ? 100 : 1000) * 1000000l);
        long startTimeNanos = ProbeHandler.startTimeNanos;
        long vmStartTime = usedVmStartTime;
        ProbeContext[] currentContexts = contexts;

        long nanoTime = System.nanoTime();
        boolean fullCleanup = false;
        long elapsedNanos = nanoTime - lastNanoTime;
        if (elapsedNanos / 1000000000l >= 10)
        {
          lastNanoTime = nanoTime;
          fullCleanup = true;
        }

        // With sampling started and a known VM start, vmTime is milliseconds since startTimeNanos
        // plus vmStartTime in milliseconds: 2.5 s elapsed and vmStartTime 1,000,000 give 2500 +
        // 1000 = 3500. Recorders then get the new handle time and only a full cleanup, on the
        // 10-second beat. Otherwise every pass calls cleanUp, with fullCleanup saying which kind.
        if (startTimeNanos > ProbeHandler.NO_SAMPLING_START_TIME && vmStartTime != -1)
        {
          long vmTime = (nanoTime - startTimeNanos) / 1000000l + vmStartTime / 1000l;
          for (ProbeContext context : currentContexts)
          {
            if (!context.isSuppressed())
            {
              EventRecorder recorder = context.getEventRecorder();
              recorder.updateHandleTimes(vmTime);
              if (fullCleanup)
                  recorder.cleanUp(true);
            }
          }
        }
        else
        {
          for (ProbeContext context : currentContexts)
          {
            if (!context.isSuppressed())
                context.getEventRecorder().cleanUp(fullCleanup);
          }
        }
      }
    }
  }

  /**
   * On the first call after a reset it only sets the start time and wakes the sampler so it
   * switches to the short interval; no sample is recorded. Later calls sample every unsuppressed
   * recorder at index telemetryTimes.size() and append a time only if any recorder was active, in
   * 10 ms units: 1.234 s after start is stored as 123.
   */
  public static void doSampling(long vmStartTime)
  {
    IntList telemetryTimes = javaCollector.telemetryTimes;
    synchronized (telemetryTimes)
    {
      long nanoTime = System.nanoTime();
      if (startTimeNanos == ProbeHandler.NO_SAMPLING_START_TIME)
      {
        updateVmStartTime(vmStartTime, nanoTime);
        LockSupport.unpark(controlObjectSampler);
      }
      else
      {
        if (vmStartTime != usedVmStartTime)
          updateVmStartTime(vmStartTime, nanoTime);

        int currentTime = telemetryTimes.size();
        boolean active = false;
        for (ProbeContext context : getJavaCollector().allContexts)
        {
          if (!context.isSuppressed())
            active = context.getEventRecorder().sampleTelemetry(currentTime) || active;
        }

        if (active)
          telemetryTimes.add((int)((nanoTime - startTimeNanos) / 10000000l));
      }
    }
  }

  /**
   * Back-dates the start on the nanoTime clock by how long ago vmStartTime was, treating counter
   * values as microseconds: counter 5,000,000 and vmStartTime 3,000,000 give a 2,000,000 µs
   * difference, so startTimeNanos is nanoTime minus 2 seconds. A zero or negative difference uses
   * nanoTime itself.
   */
  public static void updateVmStartTime(long vmStartTime, long nanoTime)
  {
    long counterDiff = Agent.getCounter() - vmStartTime;
    if (counterDiff > 0)
      startTimeNanos = nanoTime - counterDiff * 1000l;
    else
      startTimeNanos = nanoTime;
    usedVmStartTime = vmStartTime;
  }

  private static final Object configMonitor = new Object();

  /**
   * True until the first updateProbeConfig has run, even if it failed.
   */
  private static boolean firstConfigUpdate = true;

  /**
   * Runs under configMonitor, so updates never overlap. Global caps come from attributes with
   * defaults. Each probes child naming a known probe gets its own configuration, enable state and
   * flush flag; every context not named gets its default configuration, ENABLED, and the default
   * flush flag. The finally block always runs: recorders that skip call trees or ignore
   * descriptors reapply their spec, and the sampler is started and woken when ProbeLog is enabled.
   */
  public static void updateProbeConfig(XMLElement configRoot)
  {
    synchronized (configMonitor)
    {
      // True only on the first update, with a startup configuration, and outside attach mode.
      boolean startupFinished = Agent.hasStartupConfig() && firstConfigUpdate && !AttachManager.attachMode;
      try
      {
        int payloadCap = configRoot.getIntAttribute("payloadCap", DEFAULT_PAYLOAD_CAP);
        CustomProbe.annotatePayloads = configRoot.getBooleanAttribute("annotateCustomPayloads", DEFAULT_ANNOTATE_PAYLOADS);
        ProbeDescriptor.setStringLimit(configRoot.getIntAttribute("descriptorCap", 8192));
        EventRecorder.setConsolidationThreshold(configRoot.getIntAttribute("hotspotPayloadCap", 16384));
        EventRecorder.setMaxFileSizeMb(configRoot.getIntAttribute("probeFileMBCap", 1024));
        EventRecorder.setCallTreeMode(configRoot.getBooleanAttribute("retainStackForHotspotConsolidation", false));
        setPayloadCap(payloadCap);

        XMLElement probesElement = XmlElements.findChild(configRoot, "probes");
        Set<String> contextsFromConfig = new HashSet<String>();
        if (probesElement != null)
        {
          Vector<XMLElement> children = probesElement.getChildren();
          for (XMLElement element : children)
          {
            String probeName = element.getStringAttribute("name");
            if (probeName != null)
            {
              String normalizedName = FrontendProbeMetaData.resolveProbeName(probeName);
              ProbeContext context = javaCollector.getProbeContext(normalizedName);
              if (context != null)
              {
                contextsFromConfig.add(normalizedName);
                String isActiveString = element.getStringAttribute("enabled");

                ToggleState settings = ToggleState.UNCHANGED;
                // enabled="false" gives DISABLED, and any text other than "true" (ignoring case)
                // also gives DISABLED; a missing or empty attribute leaves the state UNCHANGED.
                if (isActiveString != null && !isActiveString.isEmpty())
                  settings = Boolean.parseBoolean(isActiveString) ? ToggleState.ENABLED : ToggleState.DISABLED;
                ProbeConfiguration probeConfig = XmlElements.createProbe(normalizedName);
                if (probeConfig != null)
                  probeConfig.configure(element);
                context.applyConfiguration(probeConfig, settings, startupFinished);

                context.getEventRecorder().setFlushImmediately(element.getBooleanAttribute("annotatePayloads", false));
              }
            }
          }
        }
        for (ProbeContext context : javaCollector.allContexts)
        {
          if (!contextsFromConfig.contains(context.getName()))
          {
            context.applyConfiguration(XmlElements.createProbe(context.getName()), ToggleState.ENABLED, startupFinished);
            context.getEventRecorder().setFlushImmediately(DEFAULT_ANNOTATE_PAYLOADS);
          }
        }
      }
      catch (Throwable t)
      {
        t.printStackTrace();
      }
      finally
      {
        firstConfigUpdate = false;
        for (ProbeContext context : getJavaCollector().allContexts)
        {
          EventRecorder recorder = context.getEventRecorder();
          if (recorder.isSkipCallTrees() || recorder.isIgnoreDescriptors())
            recorder.applySpec(context.getName());
        }

        if (ProbeLog.isEnabled())
        {
          updateControlObjectSampler();
          // A Thread can be started only once; the catch absorbs the exception a repeat start
          // would throw.
          if (!controlObjectSampler.isAlive())
          {
            try
            {
              controlObjectSampler.start();
            }
            catch (Throwable ignore)
            {
            }
          }
          LockSupport.unpark(controlObjectSampler);
        }
      }
    }
  }

  public static void updateControlObjectSampler()
  {
    if (ProbeLog.isEnabled())
      controlObjectSampler.setContexts(getJavaCollector().allContexts);
  }

  /**
   * Unwraps one level of InvocationTargetException before logging; anything thrown while handling
   * is printed, never passed on.
   */
  public static void handleThrowable(Throwable t)
  {
    try
    {
      if (t instanceof InvocationTargetException && t.getCause() != null)
        t = t.getCause();
      handleThrowable(t, false);
    }
    catch (Throwable t1)
    {
      t1.printStackTrace();
    }
  }

  /**
   * With wrapperException set, a ProbeWrapperException is not logged; its cause is rethrown to the
   * caller. Everything else is logged, and logging failures are ignored.
   */
  public static void handleThrowable(Throwable t, boolean wrapperException) throws Throwable
  {
    if (wrapperException && t instanceof ProbeWrapperException)
      throw t.getCause();
    try
    {
      ProbeLog.logThrowable(t);
    }
    catch (Throwable ignore)
    {
    }
  }

  /**
   * Only deferred call sites are reported to the native side, always with TYPE_INTERCEPTION as
   * type.
   */
  public static void registerCallSite(AsyncSite.FlaggedAsyncSite flaggedAsyncSite)
  {
    if (flaggedAsyncSite.isDeferredCallSite())
      Native.registerDeferredUsage0(TYPE_INTERCEPTION, flaggedAsyncSite.getId());
  }

  /**
   * Only deferred payloads are reported, with the caller's type and the payload id.
   */
  public static void registerPayload(AsyncSite.FlaggedAsyncSite flaggedAsyncSite, int type)
  {
    if (flaggedAsyncSite.isDeferredPayload())
      Native.registerDeferredUsage0(type, flaggedAsyncSite.getPayloadId());
  }

  /**
   * Resets the event recorder of every context.
   */
  public static void shutdown()
  {
    for (ProbeContext context : javaCollector.allContexts)
      context.resetEventRecorder();
  }

  /**
   * Writes the descriptors as readDescriptors reads them: (id, name) pairs, each after a true flag,
   * then a false flag. With alsoClear, the collection is emptied afterwards.
   */
  public static void writeDescriptors(DataOutput dout, Collection<ProbeDescriptor> descriptors, boolean alsoClear) throws IOException
  {
    for (ProbeDescriptor descriptor : descriptors) {
      dout.writeBoolean(true);
      dout.writeInt(descriptor.getId());
      // A null name is written as an empty string, so readDescriptors gets "" rather than null.
      dout.writeUTF(descriptor.getName() != null ? descriptor.getName() : "");
    }
    dout.writeBoolean(false);
    if (alsoClear)
      descriptors.clear();
  }

  /**
   * Reads (id, name) pairs until a false flag and gives each to the registry.
   */
  public static void readDescriptors(DataInput din, NodeRegistry registry) throws IOException
  {
    while (din.readBoolean())
      registry.setNodeName(din.readInt(), din.readUTF());
  }

  /**
   * Returns 0 unless local trackable recording is on; otherwise the id comes from the shared
   * interception cache with payload size 3.
   */
  static long getThreadStartTrackingMethodDesc(int locationId, String className)
  {
    long result = 0;
    if (InstrumentationCallee.isLocalTrackableRecording())
    {
      ZendeNoThreadManager.getZendeNoThreadManager();
      result = getLocalCallSiteMethodId(locationId, className, 3);
    }

    return result;
  }

  /**
   * Reads the class bytes from the agent path; an IOException is printed and null returned.
   */
  static byte[] getClassFile(String className)
  {
    try
    {
      return ClassDefiner.readClassBytes(className, Agent.getAgentPath());
    }
    catch (IOException e)
    {
      e.printStackTrace();
      return null;
    }
  }
}
