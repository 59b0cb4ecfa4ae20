/*
 * Collects the data one probe produces while recording: per-object control handles in a weak-keyed
 * map, payloads merged into a concurrent table that a background thread shrinks by folding cheap
 * entries into per-type aggregates, probe events grouped into batches, and telemetry series
 * sampled on demand. Event batches and ended handles are written by tasks on one static queue,
 * shared by every recorder, into compressed temporary files that are compacted when they near a
 * size limit. The flush methods write a header, the live handles and the pending batches to the
 * caller's stream under the instance lock, then wait outside the lock for a queue task to close or
 * checkpoint the files. setRecordingState must enable recording before events are stored, since it
 * creates the current batch and the pending-removal list that recordEvent uses.
 */
package com.zendeno.agent.probe.recording;

import com.zendeno.agent.Agent;
import com.zendeno.agent.AgentEnvironment;
import com.zendeno.agent.AgentTiming;
import com.zendeno.agent.InstrumentationCallee;
import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.ProbeThreadManager;
import com.zendeno.agent.ThreadSupportProvider;
import com.zendeno.agent.probe.AbstractProbe;
import com.zendeno.agent.probe.FilterSpecParser;
import com.zendeno.agent.probe.ProbeBase;
import com.zendeno.agent.probe.ProbeBitmap;
import com.zendeno.agent.probe.ProbeDescriptor;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.ProbeRegistry;
import com.zendeno.agent.probe.AbstractProbeRegistry;
import com.zendeno.agent.probe.TelemetryFiller;
import com.zendeno.agent.probe.event.BaseProbeEvent;
import com.zendeno.agent.probe.event.EventType;
import com.zendeno.agent.probe.event.PayloadProbeEvent;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.payload.CompositePayloadInfo;
import com.zendeno.agent.probe.structures.ControlObjectInfo;
import com.zendeno.agent.probe.structures.DefaultStateHolder;
import com.zendeno.agent.probe.structures.EventDescriptor;
import com.zendeno.agent.probe.structures.Origin;
import com.zendeno.agent.probe.structures.ProbeAccumulator;
import com.zendeno.agent.probe.structures.ProbeMetaData;
import com.zendeno.agent.probe.structures.ProbeStructure;
import com.zendeno.agent.probe.structures.StateHolder;
import com.zendeno.agent.probe.structures.TelemetryDescriptor;
import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.agent.probe.structures.TrackingRegistry;
import com.zendeno.agent.probe.define.ToggleState;
import com.zendeno.agent.util.BufferedFileStream;
import com.zendeno.agent.util.CompressedFileOutputStream;
import com.zendeno.agent.util.collections.CacheMap;
import com.zendeno.agent.util.collections.common.maps.CacheMapBuilder;
import com.zendeno.agent.util.logging.LogCategory;
import com.zendeno.api.agent.ProbeObjectType;
import com.zendeno.api.agent.ProbeValueType;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Function;
import it.unimi.dsi.fastutil.ints.Int2IntMap;
import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

public class EventRecorder extends ProbeRecorder {
  /**
   * Single queue shared by all recorders; every file write, truncation and flush checkpoint of the
   * temp-file writers runs as a task on it, the only exception being discard in flushWriters.
   */
  private static final AsyncTaskQueue eventWriter = new AsyncTaskQueue("_zendeno_event_writer");
  /**
   * Static, so the queue-overflow warning in enqueueBatch is printed at most once per JVM,
   * whichever recorder hits it.
   */
  private static final AtomicBoolean droppingWarned = new AtomicBoolean(false);
  public static final int STREAM_VERSION = 1;
  /**
   * Marker bytes in the temp files: the writers emit 100 before each header, 101 before each
   * inline descriptor and 102 when the descriptor cache is reset.
   */
  public static final int MARKER_HEADER = 100;
  public static final int MARKER_DESCRIPTOR = 101;
  public static final int MARKER_FLUSH = 102;
  public static final int MARKER_SEGMENT = 103;
  public static final int MARKER_SPECIAL = 104;
  public static final int DEFAULT_HOTSPOT_CAPACITY = 16384;
  public static final boolean DEFAULT_FLAG = false;
  public static final int BATCH_SIZE_DEFAULT = 10000;
  public static final int BUFFER_SIZE = 1024;
  public static final long MIN_CLEANUP_MICROS = 10L;
  public static final int MAX_BUFFER_BYTES = 5000000;
  /**
   * Number of waiting writer tasks above which enqueueBatch discards a batch; read once from the
   * system property, with 200 when it is absent or not a number.
   */
  private static final int EVENT_QUEUE_SIZE = Integer.getInteger("zendeno.eventWriterQueueSize", 200);
  private static final int EVENT_BATCH_LIMIT = 2000000;
  private static final int MAX_TELEMETRY_BATCH = 8000000;
  private static final Class<Class> CLASS_TYPE = Class.class;
  /**
   * Payload-table size that triggers background consolidation; static, so it is shared by all
   * recorders, and the consolidator raises it when folding does not bring the table below it.
   */
  private static int consolidationThreshold = 16384;
  private static boolean callTreeMode = false;
  /**
   * Size limit for a temp file in bytes; setMaxFileSizeMb replaces it together with
   * fileSizeThreshold.
   */
  private static long maxFileSize = 1024000000L;
  /**
   * Frame size at which checkSize closes a compressed frame. The default limit of 1,024,000,000 is
   * at least 100,000,000, so the value is 1,024,000,000 / 20 - 5,000 = 51,195,000.
   */
  private static long fileSizeThreshold = computeThreshold(maxFileSize);
  /**
   * Batch that recordPlatformEvents fills; null until recording is enabled, and
   * collectPendingBatches keeps it null in that state instead of replacing it.
   */
  protected PayloadList currentBatch;
  /**
   * Ended handles not yet flushed, written to the descriptor file in groups of 10,000 or by the
   * next flush; it is swapped for a fresh list rather than cleared, because queued tasks still
   * hold the old list.
   */
  protected List<ControlObjectInfo> pendingRemovals;
  /**
   * Live handles keyed by id: recordEvent adds on start and removes on end, lookupHandle and
   * findEntry re-add live handles missing after a clear, and the flushes write it and, once
   * recording has stopped, clear it.
   */
  protected final Map<Integer, ControlObjectInfo> descriptors;
  private EventRecorder.EventWriter eventFileWriter = new EventRecorder.EventWriter();
  private EventRecorder.DescriptorWriter descriptorWriter = new EventRecorder.DescriptorWriter();
  /**
   * In-memory records of ended handles that had already been flushed once; flushPayloads takes
   * this buffer and installs a new one under the lock.
   */
  private EventRecorder.EventBuffer eventBuffer;
  /**
   * Guards the recording flags, batches, pending lists, handle creation, the event-buffer swap and
   * consolidation.
   */
  private final Object lock;
  /**
   * Set by compare-and-set in consolidateAsync so that at most one consolidator thread runs per
   * recorder; reset in the thread's finally block, or right away when the thread cannot be
   * started.
   */
  private final AtomicBoolean consolidating;
  private int batchSize;
  private boolean consolidationPaused;
  private boolean heapDumpEnabled;
  private boolean extendedMode;
  private boolean recording;
  private boolean recordingEvents;
  private boolean recordingSpecial;
  /**
   * Remember that recording or event recording happened since the last non-cumulative writeState,
   * which reports and clears them, so a stop between two reports is still seen.
   */
  private boolean wasRecording;
  private boolean wasRecordingEvents;
  private boolean wasRecordingSpecial;
  /**
   * Set when recording restarts after earlier data so the next flush tells its reader to drop what
   * it holds: pendingReset covers handles and events, pendingCleanup only events. The flushes
   * write and then clear them.
   */
  protected boolean pendingReset;
  protected boolean pendingCleanup;
  /**
   * Offset from the last descriptor-file rotation, -1 when there has been none; written by a queue
   * task and read by flushPayloads and flushFull.
   */
  protected volatile long lastSnapshotOffset;
  /**
   * Set by the event writer when its file is compacted and cleared when it is truncated; reported
   * in the event flush headers.
   */
  protected volatile boolean hasPendingEvents;
  /**
   * Counter values bounding the recording: both are Long.MIN_VALUE before the first start, and
   * stopCounter is Long.MAX_VALUE while recording runs.
   */
  protected long startCounter;
  protected long stopCounter;
  /**
   * Cumulative flags: each is set on the first enable of its mode and no code in this class clears
   * it, so writeState(true) and isActive(true) report whether a mode was ever used.
   */
  private volatile boolean recordingVolatile;
  private volatile boolean eventsVolatile;
  private volatile boolean specialVolatile;
  private volatile boolean trackingChanged;
  /**
   * One int series per telemetry index, each getting one value per fillTelemetry call; created on
   * every start of recording and cleared by writeTelemetry when asked.
   */
  protected IntArrayList[] telemetry;
  private long[] customTelemetryValues;
  /**
   * Per-index accumulators that recordEvent updates from many threads without the lock and that
   * fillTelemetry drains with sumThenReset; null unless the metadata declares telemetry.
   */
  private final LongAdder[] eventCounts;
  private final LongAdder[] valueSums;
  private final LongAdder[] valueCounts;
  /**
   * Tag of the sample that began the current series, taken when the first series is empty and
   * written ahead of the series.
   */
  protected int pendingTelemetryTag;
  /**
   * Next id for a new handle, starting at 1; changed only under the lock.
   */
  private int nextHandleId;
  /**
   * Maps each observed object to its handle or to a holder wrapping one; weak keys let an entry
   * vanish once its object is collected. IGNORED_HANDLE and FAILED_HANDLE are stored here as
   * markers.
   */
  private final Map<Object, StateHolder> objectHandles;
  /**
   * Payloads keyed by themselves, so an incoming payload equal to a stored one merges into it
   * instead of being added.
   */
  private final ConcurrentHashMap<BasePayloadInfo, BasePayloadInfo> payloads;
  /**
   * Aggregates produced by consolidation; always replaced as a whole array and never changed in
   * place, so readers iterate a stable snapshot.
   */
  private volatile BasePayloadInfo[] archivedPayloads;
  private boolean flushImmediately;
  /**
   * Descriptors attached to each new payload before it is stored; null until setDescriptors and
   * again after clearDescriptors.
   */
  private volatile ConcurrentHashMap<String, ProbeDescriptor> descriptorMap;
  private boolean ignoreDescriptors;
  private boolean skipCallTrees;
  /**
   * Sentinel handles with ids Integer.MAX_VALUE and one below it, stored in objectHandles for
   * objects to skip and for objects whose creation event could not be built.
   */
  private static final ControlObjectInfo IGNORED_HANDLE =
          new ControlObjectInfo(2147483647, (ProbeMetaData)null);
  private static final ControlObjectInfo FAILED_HANDLE =
          new ControlObjectInfo(2147483646, (ProbeMetaData)null);
  /**
   * Active trackers keyed by their tracking info; the monitor of this map also guards
   * finishedTrackers.
   */
  private final Map<TrackingInfo, ProbeAccumulator> trackedObjects;
  /**
   * Trackers turned off with isHotspot set, kept until a writeTelemetry with clear emits their
   * last data.
   */
  protected final List<ProbeAccumulator> finishedTrackers;
  /**
   * Registries that forward payloads or custom events to the trackers registered for a call site,
   * one registry per object type.
   */
  private final TrackingRegistry.PayloadRegistry hotspotTables;
  private final TrackingRegistry.IntKeyedCallSiteRegistry controlFromIdTables;
  private final TrackingRegistry.CallSiteRegistry controlFromDescriptionTables;
  private EventRecorder.CreationInfoSource openEventCreator;
  private final boolean asyncMode;
  private final int baseAggregatorId;
  private final int sumNamesCount;
  private final int eventSchemaId;
  /**
   * Aggregator id passed to the thread manager when filling timing: 0 while flushImmediately is
   * set, otherwise baseAggregatorId.
   */
  private int currentAggregatorId;
  private volatile boolean snapshotPending;

  /**
   * Uses a fresh concurrent map for the live handles.
   */
  public EventRecorder(ProbeBase probeBase, ProbeMetaData metaData, int aggregatorId, ProbeContext context) {
    this(probeBase, metaData, aggregatorId, context, new ConcurrentHashMap());
  }

  /**
   * Subclasses may pass their own live-handle map; recording starts off, and the counters hold
   * Long.MIN_VALUE until the first start.
   */
  protected EventRecorder(ProbeBase probeBase, ProbeMetaData metaData, int aggregatorId, ProbeContext context, Map<Integer, ControlObjectInfo> descriptors) {
    super(probeBase, metaData, context);
    this.lock=new Object() {};
    this.consolidating=new AtomicBoolean();
    this.batchSize=10000;
    this.recording=false;
    this.recordingEvents=false;
    this.recordingSpecial=false;
    this.wasRecording=this.recording;
    this.wasRecordingEvents=this.recordingEvents;
    this.wasRecordingSpecial=this.recordingSpecial;
    this.pendingReset=false;
    this.pendingCleanup=false;
    this.lastSnapshotOffset=-1;
    this.hasPendingEvents=false;
    this.startCounter=Long.MIN_VALUE;
    this.stopCounter=Long.MIN_VALUE;
    this.recordingVolatile=this.recording;
    this.eventsVolatile=this.recordingEvents;
    this.specialVolatile=this.recordingSpecial;
    this.trackingChanged=false;
    this.nextHandleId=1;
    this.payloads=new ConcurrentHashMap();
    this.archivedPayloads=new BasePayloadInfo[0];
    this.trackedObjects=new HashMap();
    this.finishedTrackers=new ArrayList();
    this.hotspotTables=new TrackingRegistry.PayloadRegistry();
    this.controlFromIdTables=new TrackingRegistry.IntKeyedCallSiteRegistry();
    this.controlFromDescriptionTables=new TrackingRegistry.CallSiteRegistry();
    this.eventBuffer=new EventRecorder.EventBuffer();
    // setFlushImmediately switches between this converted id and 0.
    this.baseAggregatorId=ProbeBitmap.probeIdToBit(aggregatorId);
    this.currentAggregatorId=this.baseAggregatorId;
    // Without metadata the recorder has no sum groups and no async mode, and the schema id is -1.
    if (metaData != null) {
      this.asyncMode=metaData.isAsync();
      this.sumNamesCount=metaData.getEventMetaData().getDescriptors().size();
      this.eventSchemaId=metaData.getEventMetaData().indexOfModelInstructions();
    } else {
      this.asyncMode=false;
      this.sumNamesCount=0;
      this.eventSchemaId=-1;
    }
    // An AbstractProbe supplies the source of creation events for new handles; other probes get
    // one that records a placeholder name.
    if (probeBase instanceof AbstractProbe) {
      this.openEventCreator=((AbstractProbe)probeBase).getOpenEventCreator();
    } else {
      this.openEventCreator=new EventRecorder.DefaultCreationInfoSource();
    }
    this.objectHandles = new CacheMapBuilder().weakKeys().makeMap();
    // The adders exist only when the probe declares telemetry with at least one index; recordEvent
    // and fillTelemetry use the descriptor's index into them.
    if (metaData != null && metaData.isTelemetry() && metaData.getTelemetryCount() > 0) {
      this.eventCounts = createAdders(metaData.getTelemetryCount());
      this.valueCounts = createAdders(metaData.getTelemetryCount());
      this.valueSums = createAdders(metaData.getTelemetryCount());
    } else {
      this.eventCounts = null;
      this.valueCounts = null;
      this.valueSums = null;
    }

    this.descriptors=descriptors;
  }

  private static LongAdder[] createAdders(int length) {
    LongAdder[] array = new LongAdder[length];

    for(int i = 0; i < array.length; ++i) {
      array[i] = new LongAdder();
    }

    return array;
  }

  @Override
  public void markIgnored(Object object) {
    if (object == null) {
      return;
    }
    // Replaces any handle the object had, so later lookups return the sentinel and recordEvent
    // drops events whose structure is it.
    this.objectHandles.put(object, IGNORED_HANDLE);
  }

  public void markFailed(Object object) {
    if (object == null) {
      return;
    }
    // Afterwards lookups return null, or the sentinel itself for callers that accept failures,
    // such as linkObject.
    this.objectHandles.put(object, FAILED_HANDLE);
  }

  @Override
  public boolean isRecording() {
    return this.recording;
  }

  public boolean isSnapshotPending() {
    return this.snapshotPending;
  }

  public void setSnapshotPending(boolean flag) {
    this.snapshotPending=flag;
  }

  public int getEventSchemaId() {
    return this.eventSchemaId;
  }

  /**
   * The thread manager is not used; failures are reported as null rather than as the failed
   * sentinel.
   */
  @Override
  public ControlObjectInfo getHandle(ProbeThreadManager manager, Object object, boolean descriptorOnly, boolean lookupOnly, boolean createIfAbsent) {
    return this.lookupHandle(object, descriptorOnly, lookupOnly, createIfAbsent, false);
  }

  /**
   * Returns the object's handle, creating one under the lock only when createIfAbsent is set and
   * lookupOnly is not. The map is read again inside the lock so that two threads racing on the
   * same object get the same handle.
   */
  private ControlObjectInfo lookupHandle(Object object, boolean descriptorOnly, boolean lookupOnly, boolean createIfAbsent, boolean allowFailed) {
    if (object == null) {
      return null;
    }
    StateHolder stateHolder = this.objectHandles.get(object);
    if (stateHolder == null) {
      if (createIfAbsent && !lookupOnly) {
        synchronized(this.lock) {
          StateHolder created = this.objectHandles.get(object);
          if (created == null) {
            // The handle enters the map before its creation event is built; descriptorOnly handles
            // get no event and are not added to the live handles.
            ControlObjectInfo handle = new ControlObjectInfo(this.nextHandleId++, this.metaData);
            this.objectHandles.put(object, handle);
            if (!descriptorOnly) {
              PayloadProbeEvent createInfo = this.openEventCreator.createCreationInfo(object, handle);
              // When no creation event can be built, the id is given back and the object marked
              // failed, so later lookups fail at once instead of retrying. Example: with
              // nextHandleId at 5 the attempt takes id 5, the counter steps back to 5, and the
              // next object gets id 5.
              if (createInfo == null) {
                --this.nextHandleId;
                this.objectHandles.put(object, FAILED_HANDLE);
                return allowFailed ? FAILED_HANDLE : null;
              }

              handle.onStart(createInfo);
              // The handle becomes live only after onStart, and both steps run under the lock that
              // the flushes also hold.
              this.descriptors.put(handle.getId(), handle);
              this.openEventCreator.onReleased();
            }

            return handle;
          }

          return created.getState();
        }
      } else {
        return null;
      }
    } else {
      ControlObjectInfo handle = stateHolder.getState();
      if (handle == FAILED_HANDLE) {
        return allowFailed ? FAILED_HANDLE : null;
      } else {
        // A live handle missing from the map was dropped by a clear after a flush or a restart, so
        // it is reset against this recorder and registered again; ended handles and the ignored
        // sentinel are left out.
        if (handle != IGNORED_HANDLE && !handle.hasEndTime() && !this.descriptors.containsKey(handle.getId())) {
          synchronized(this.lock) {
            if (!this.descriptors.containsKey(handle.getId())) {
              handle.reset(this);
              this.descriptors.put(handle.getId(), handle);
            }
          }
        }

        return handle;
      }
    }
  }

  /**
   * Follows the lookup path of lookupHandle but returns the holder itself, which may be a wrapper
   * from linkObject, and does not create handles.
   */
  public StateHolder findEntry(Object object) {
    if (object == null) {
      return null;
    } else {
      StateHolder stateHolder = this.objectHandles.get(object);
      if (stateHolder == null) {
        return null;
      } else {
        ControlObjectInfo handle = stateHolder.getState();
        if (handle != IGNORED_HANDLE && !handle.hasEndTime() && !this.descriptors.containsKey(handle.getId())) {
          synchronized(this.lock) {
            if (!this.descriptors.containsKey(handle.getId())) {
              handle.reset(this);
              this.descriptors.put(handle.getId(), handle);
            }
          }
        }

        return stateHolder;
      }
    }
  }

  @Override
  public void linkObject(Object target, Object source, boolean createIfMissing, boolean wrap) {
    if (target == null || source == null) {
      return;
    }
    // Allowing failures lets a failed source pass its failed marker on to the target, and an
    // ignored source passes its sentinel; a null result, when the source has no handle and none is
    // created, leaves the target untouched.
    ControlObjectInfo info = this.lookupHandle(source, false, false, createIfMissing, true);
    if (info != null) {
      // With wrap the target gets its own DefaultStateHolder around the shared handle, otherwise
      // the handle itself is stored; either way both objects share one handle.
      if (wrap) {
        this.objectHandles.put(target, new DefaultStateHolder(info));
      } else {
        this.objectHandles.put(target, info);
      }
    }
  }

  @Override
  public void recordEvent(ProbeThreadManager manager, PayloadProbeEvent event, int descriptorId) {
    // Nothing is done unless recording; any exception goes to ProbeHandler.handleThrowable instead
    // of propagating to the caller.
    try {
      if (this.recording) {
        boolean recorded = true;
        if (event.getStructure() != IGNORED_HANDLE) {
          int type = event.getType();
          ControlObjectInfo info = event.getStructure();
          if (info != null) {
            // Type 1 starts a handle and registers it as live; type 2 ends it, and only a handle
            // still registered counts as recorded, so a repeated end is neither processed again
            // nor added to the event stream below.
            if (type == 1) {
              info.onStart(event);
              this.descriptors.put(info.getId(), info);
            } else if (type == 2) {
              recorded = this.descriptors.remove(info.getId()) != null;
              if (recorded) {
                info.onEnd(event);
                synchronized(this.lock) {
                  // A handle flushed before is written to the in-memory buffer for the next flush;
                  // one never flushed goes to pendingRemovals, and each time 10,000 collect they
                  // are swapped out and written to the descriptor file on the queue.
                  if (info.isFlushed()) {
                    this.eventBuffer.writeHandle(info);
                  } else {
                    this.pendingRemovals.add(info);
                    if (this.pendingRemovals.size() >= 10000) {
                      final List removals = this.pendingRemovals;
                      this.pendingRemovals = new ArrayList();
                      eventWriter.enqueue(new Runnable() {
                        public void run() {
                          descriptorWriter.writeDescriptors(removals);
                        }
                      });
                    }
                  }
                }
              }
            } else {
              // Other types feed the handle's sums. The group index is 0 without sum names and -1
              // with them, and a custom type, the type minus 10, may map to its own group.
              // Example: type 12 gives custom type 2; if the map holds 2 to 1 the event is summed
              // into group 1, and with sum names but no entry for 2 the sums are skipped.
              int sumNamesSize = this.metaData != null && this.metaData.getSumNames().length != 0 ? -1 : 0;
              int customType = event.getType() - 10;
              if (customType >= 0 && this.metaData != null) {
                Integer sumGroupIndex = this.metaData.getCustomTypeToSumGroupIndex().get(customType);
                if (sumGroupIndex != null) {
                  sumNamesSize = sumGroupIndex;
                }
              }

              if (sumNamesSize > -1) {
                info.recordEvent(event, this.sumNamesCount, sumNamesSize, descriptorId, this.extendedMode);
              }

              // Custom events also reach trackers registered for control objects by description or
              // by id.
              if (customType >= 0) {
                this.controlFromDescriptionTables.notifyEvent(info, customType, event);
                this.controlFromIdTables.notifyEvent(info, customType, event);
              }
            }
          }

          // addEvent stores the event in the calling thread's platform buffer; a non-null result
          // is a platform whose events are taken and queued for writing at once, under the lock.
          if (this.recordingEvents && recorded) {
            ZendeNoThreadManager.Platform platform = (manager == null ? ZendeNoThreadManager.getZendeNoThreadManager() : (ZendeNoThreadManager) manager).addEvent(this, event, this.batchSize, 2000000);
            if (platform != null) {
              synchronized(this.lock) {
                this.enqueueBatch(platform.getAndResetEvents(this));
              }
            }
          }

          // Telemetry for custom types: descriptor type 3 counts events, type 4 adds the event's
          // throughput, and type 5 counts events and adds their duration cast to int, which
          // fillTelemetry turns into an average.
          if (type >= 10 && this.telemetryDescriptors != null) {
            TelemetryDescriptor[] telemetries = this.telemetryDescriptors.get(type - 10);
            if (telemetries != null && this.telemetry != null) {
              TelemetryDescriptor[] all = telemetries;
              int count = telemetries.length;

              for(int i = 0; i < count; ++i) {
                TelemetryDescriptor tel = all[i];
                if (tel.getType() == 3) {
                  this.eventCounts[tel.getIndex()].increment();
                } else if (tel.getType() == 4) {
                  this.valueSums[tel.getIndex()].add(event.getThroughput());
                } else if (tel.getType() == 5) {
                  this.eventCounts[tel.getIndex()].increment();
                  this.valueCounts[tel.getIndex()].add((int)event.getDuration());
                }
              }
            }
          }
        }
      }
    } catch (Exception e) {
      ProbeHandler.handleThrowable(e);
    }

  }

  /**
   * With more than EVENT_QUEUE_SIZE tasks waiting the batch is discarded and the warning printed
   * once; otherwise the event writer appends it to its temp file on the queue.
   */
  private void enqueueBatch(final PayloadList batch) {
    if (batch != null) {
      if (eventWriter.size() > EVENT_QUEUE_SIZE) {
        if (droppingWarned.compareAndSet(false, true)) {
          System.err.println("ZendeNo> WARNING: dropping events because of exessive queue size");
        }
      } else {
        eventWriter.enqueue(new Runnable() {
          public void run() {
            eventFileWriter.writeBatch(batch);
          }
        });
      }

    }
  }

  @Override
  public void addPayload(BasePayloadInfo payload) {
    // Payloads stamped at or before the last reset are ignored. The payload first merges into an
    // equal stored one; if there is none it gets the current descriptors and is inserted with
    // putIfAbsent, and if another thread stored an equal payload in between, this one merges into
    // that instead.
    if (payload.getTimeStampMicro() > ProbeHandler.resetTime) {
      this.hotspotTables.notifyPayload(payload);
      if (!mergeInto(payload, this.payloads.get(payload))) {
        ConcurrentHashMap descriptorCache = this.descriptorMap;
        if (descriptorCache != null) {
          payload.addAllDescriptors(descriptorCache);
        }

        mergeInto(payload, this.payloads.putIfAbsent(payload, payload));
        this.consolidateAsync(true);
      }

    }
  }

  /**
   * Returns false when there is no target, so the caller knows to insert; otherwise merges with
   * mergeAsync and, for composite targets, also merges the secondary payloads.
   */
  public static boolean mergeInto(BasePayloadInfo payload, BasePayloadInfo addedNow) {
    if(addedNow != null) {
      addedNow.mergeAsync(payload);
      if(addedNow instanceof CompositePayloadInfo) {
        ((CompositePayloadInfo) addedNow).mergeSecondaries(payload.getSecondaryPayloads());
      }

      return true;
    } else {
      return false;
    }
  }

  @Override
  public void recordPayload(ProbeThreadManager manager, BasePayloadInfo payload) {
    // The thread's timing support is pinned for the thread-id assignment and the store, and
    // unpinned in finally so an exception cannot leave it pinned.
    if(payload.getTimeStampMicro() > ProbeHandler.resetTime) {
      AgentTiming timing = ThreadSupportProvider.getSupport();
      timing.pin();

      try {
        this.assignThread(manager, payload);
        this.storePayload(payload);
      } finally {
        timing.unpin();
      }

    }
  }

  private void storePayload(BasePayloadInfo payload) {
    this.hotspotTables.notifyPayload(payload);
    this.storeOrMerge(payload, true);
  }

  /**
   * Merges into an equal stored payload with merge, or stores the payload after attaching the
   * current descriptors; allowConsolidation is false when remapCallTreeIds reinserts payloads, so
   * a remap does not start a consolidator.
   */
  private void storeOrMerge(BasePayloadInfo payload, boolean allowConsolidation) {
    BasePayloadInfo existing = this.payloads.get(payload);
    if(existing != null) {
      existing.merge(payload);
      if(existing instanceof CompositePayloadInfo) {
        ((CompositePayloadInfo)existing).mergeSecondaries(payload.getSecondaryPayloads());
      }
    } else {
      ConcurrentHashMap descriptorCache = this.descriptorMap;
      if(descriptorCache != null) {
        payload.addAllDescriptors(descriptorCache);
      }

      this.payloads.put(payload, payload);
      this.consolidateAsync(allowConsolidation);
    }

  }

  private void consolidateAsync(boolean allowConsolidation) {
    // A consolidator starts only when allowed, not paused, above the threshold and with none
    // running. The thread checks the size again under the lock, because the table may change
    // before it runs.
    if(allowConsolidation && !this.consolidationPaused && this.payloads.size() > consolidationThreshold && this.consolidating.compareAndSet(false, true)) {
      try {
        (new Thread("_zendeno_hotspot_consolidator") {
          public void run() {
            try {
              synchronized(EventRecorder.this.lock) {
                if(EventRecorder.this.payloads.size() > EventRecorder.consolidationThreshold) {
                  EventRecorder.this.consolidateHotspots();
                  ProbeHandler.consolidateDescriptors();
                }

                // Raise the threshold if consolidation could not shrink the table enough
                if(EventRecorder.this.payloads.size() > EventRecorder.consolidationThreshold) {
                  // Example: if 20,000 payloads remain against a threshold of 16,384, the
                  // threshold becomes 30,000.
                  EventRecorder.consolidationThreshold = (int)((double)EventRecorder.this.payloads.size() * 1.5D);
                }
              }
            } finally {
              EventRecorder.this.consolidating.set(false);
            }

          }
        }).start();
      } catch (Throwable t) {
        // When the thread cannot be started the flag is cleared, so a later insert can try again.
        t.printStackTrace();
        this.consolidating.set(false);
      }

    }
  }

  private static EventRecorder.TimeAccumulator newAccumulator(ProbeDescriptor descriptor) {
    return new EventRecorder.TimeAccumulator();
  }

  // Folds all payloads of descriptors whose total time is at or below the median into per-type aggregates.
  private void consolidateHotspots() {
    // First the time from getTime(4) is summed per descriptor; with fewer than two descriptors
    // there is nothing to split and the table stays as it is.
    try {
      Map accumulators = new HashMap();
      Iterator payloadIterator = this.payloads.values().iterator();

      while(payloadIterator.hasNext()) {
        BasePayloadInfo payload = (BasePayloadInfo)payloadIterator.next();
        EventRecorder.TimeAccumulator accumulator = (EventRecorder.TimeAccumulator) accumulators.computeIfAbsent(payload.getZendeNoDescriptor(), (Function<ProbeDescriptor, EventRecorder.TimeAccumulator>) EventRecorder::newAccumulator);
        accumulator.total += payload.getTime(4);
      }

      if(accumulators.size() < 2) {
        return;
      }

      long[] totals = new long[accumulators.size()];
      int index = 0;

      EventRecorder.TimeAccumulator entry;
      for(Iterator it = accumulators.values().iterator(); it.hasNext(); totals[index++] = entry.total) {
        entry = (EventRecorder.TimeAccumulator)it.next();
      }

      Arrays.sort(totals);
      // Takes the lower middle total. Example: totals 5, 7, 9, 12 give index 4 / 2 - 1 = 1 and
      // median 7, so descriptors totalling 5 and 7 are folded; totals 5, 7, 9 give index 1 as
      // well.
      long median = totals[totals.length / 2 - (totals.length % 2 == 0?1:0)];
      Map archived = new HashMap();
      // Earlier aggregates seed the map so that new folds add to them.
      BasePayloadInfo[] previous = this.archivedPayloads;
      int count = previous.length;

      BasePayloadInfo current;
      for(int i = 0; i < count; ++i) {
        current = previous[i];
        archived.put(current, current);
      }

      Iterator remaining = this.payloads.values().iterator();

      while(true) {
        while(remaining.hasNext()) {
          current = (BasePayloadInfo)remaining.next();
          EventRecorder.TimeAccumulator total = (EventRecorder.TimeAccumulator) accumulators.get(current.getZendeNoDescriptor());
          if(total != null && total.total <= median) {
            mergeArchived(archived, current);
            // A folded payload leaves the live table, so its data is kept once, in its aggregate.
            remaining.remove();
          }
        }

        // The new array is published by a single volatile write once all merges are done.
        this.archivedPayloads = (BasePayloadInfo[]) archived.values().toArray(new BasePayloadInfo[0]);
        return;
      }
    } catch (Throwable t) {
      // Failures are printed and not rethrown, so the consolidator still refreshes descriptors and
      // adjusts the threshold.
      t.printStackTrace();
    }
  }

  public boolean hasArchivedPayloads() {
    // In call-tree mode the aggregates are reported as absent even when the array holds some.
    return !callTreeMode && this.archivedPayloads.length > 0;
  }

  /**
   * Builds a key payload from the folded payload's type and thread id, plus its call-tree id in
   * call-tree mode, and merges into the aggregate stored under that key; a new aggregate starts at
   * count 0 so the merge alone supplies its count.
   */
  private void mergeArchived(Map<BasePayloadInfo, BasePayloadInfo> archived, BasePayloadInfo info) {
    EventRecorder.TypedPayloadInfo probe = new EventRecorder.TypedPayloadInfo(info.getType());
    probe.setThreadId(info.getThreadId());
    if (callTreeMode) {
      probe.setCallTreeId(info.getCallTreeId());
    }

    BasePayloadInfo bpi = archived.get(probe);
    if (bpi == null) {
      bpi = probe;
      probe.setCount(0);
      archived.put(bpi, bpi);
    }

    bpi.merge(info);
  }

  public boolean isFlushImmediately() {
    return this.flushImmediately;
  }

  /**
   * Same as recordPayload, except that when requireTree is set and CPU and call-tree recording are
   * both on, the payload is also added to the call tree before it is stored.
   */
  public void recordPayloadWithTree(ProbeThreadManager manager, BasePayloadInfo payload, boolean requireTree) {
    if(payload.getTimeStampMicro() > ProbeHandler.resetTime) {
      AgentTiming timing = ThreadSupportProvider.getSupport();
      timing.pin();

      try {
        this.assignThread(manager, payload);
        if (requireTree && Agent.isCpuRecording() && InstrumentationCallee.isCallTreeRecording()) {
          ProbeHandler.addCallTreePayloadFinalThread(payload);
        }

        this.storePayload(payload);
      } finally {
        timing.unpin();
      }

    }
  }

  private void assignThread(ProbeThreadManager threadManager, BasePayloadInfo payload) {
    // Falls back to the global thread manager when the caller passes none; the carrier aggregator
    // thread id becomes the payload's thread.
    ProbeThreadManager manager = threadManager != null ? threadManager : ZendeNoThreadManager.getZendeNoThreadManager();
    payload.setThreadId(manager.getCarrierAggregatorThreadId());
  }

  @Override
  public void recordPayloadDefault(ProbeThreadManager manager, BasePayloadInfo payload) {
    // flushImmediately doubles as the request to add the payload to the call tree.
    this.recordPayloadWithTree(manager, payload, this.flushImmediately);
  }

  @Override
  public boolean isRecordingEvents() {
    return this.recordingEvents;
  }

  @Override
  public ProbeThreadManager getThreadManager() {
    return ZendeNoThreadManager.getZendeNoThreadManager();
  }

  @Override
  public AbstractProbeRegistry getProbeRuntime() {
    return ProbeRegistry.getInstance();
  }

  @Override
  public void handleError(Throwable throwable) throws Throwable {
    ProbeHandler.handleThrowable(throwable, true);
  }

  @Override
  public Object getDescriptor(Object object) {
    return ProbeHandler.getZendeNoDescriptor(object);
  }

  @Override
  public void fillTiming2(BasePayloadInfo payload) {
    ZendeNoThreadManager.getZendeNoThreadManager().fillTiming(payload);
  }

  @Override
  public void fillTimingAndId2(BasePayloadInfo payload) {
    // Follows setFlushImmediately through currentAggregatorId; fillTimingAndIdRoot below always
    // passes 0.
    ZendeNoThreadManager.getZendeNoThreadManager().fillTimingAndId(payload, this.currentAggregatorId);
  }

  @Override
  public Origin getMetaDataInfo() {
    return ZendeNoThreadManager.getZendeNoThreadManager().getOrigin(this.currentAggregatorId);
  }

  @Override
  public long getTimestamp() {
    return Agent.getCounter();
  }

  @Override
  public void fillTimingAndIdSpecial2(BasePayloadInfo payload, int aggregatorId) {
    ZendeNoThreadManager.getZendeNoThreadManager().fillTimingAndIdSpecial(payload, aggregatorId);
  }

  @Override
  public void fillTimingAndIdRoot(BasePayloadInfo payload) {
    ZendeNoThreadManager.getZendeNoThreadManager().fillTimingAndId(payload, 0);
  }

  @Override
  public void calculateTiming2(BasePayloadInfo payload) {
    ZendeNoThreadManager.getZendeNoThreadManager().calculateTiming(payload);
  }

  public void calculateTimingAndFillId2(BasePayloadInfo payload, int aggregatorId) {
    ZendeNoThreadManager.getZendeNoThreadManager().calculateTimingAndFillId(payload, aggregatorId);
  }

  @Override
  public boolean isCallTreeRecording() {
    return InstrumentationCallee.isCallTreeRecording();
  }

  @Override
  public boolean isLocalTrackableRecording() {
    return InstrumentationCallee.isLocalTrackableRecording();
  }

  /**
   * The probe is switched first, then the flags change under the lock. keepPrevious makes a stop
   * remember which modes were on, so the next writeState still reports them.
   */
  public final void setRecordingState(boolean enabled, boolean eventsOnly, boolean specialEvents, boolean keepPrevious, ZendeNoThreadManager.Platform[] platforms) {
    this.probe.setRecording(enabled, eventsOnly, specialEvents);
    if (!enabled) {
      synchronized(this.lock) {
        boolean wasActive = this.recording;
        if (wasActive) {
          this.stopCounter = Agent.getCounter();
        }

        this.recording = false;
        // Only a stop that ends active recording saves the modes; a second stop leaves the saved
        // values alone.
        if (wasActive && keepPrevious) {
          this.wasRecordingEvents = this.recordingEvents;
          this.wasRecordingSpecial = this.recordingSpecial;
          this.wasRecording = true;
        }

        this.recordingEvents = false;
        this.recordingSpecial = false;
      }
    } else {
      synchronized(this.lock) {
        // Turning events on after they had been used before asks the next event flush to have its
        // reader drop the old events.
        if (!this.recording || !this.recordingEvents) {
          this.pendingCleanup = this.eventsVolatile;
        }

        this.recordingEvents = eventsOnly;
        this.recordingSpecial = specialEvents;
        // A fresh start records the start counter, marks the stop as open with Long.MAX_VALUE,
        // asks for a full reset if anything was recorded before, and discards payloads, batches,
        // live handles, the event buffer and the events waiting in the given platform buffers.
        if (!this.recording) {
          this.startCounter = Agent.getCounter();
          this.stopCounter = Long.MAX_VALUE;
          this.pendingReset = this.recordingVolatile;
          this.clearPayloads();
          this.currentBatch = null;
          this.pendingRemovals = null;
          this.descriptors.clear();
          this.eventBuffer = new EventRecorder.EventBuffer();
          if (platforms != null) {
            ZendeNoThreadManager.Platform[] all = platforms;
            int count = platforms.length;

            for(int i = 0; i < count; ++i) {
              ZendeNoThreadManager.Platform platform = all[i];
              platform.getAndResetEvents(this);
            }
          }

          // The files are emptied by a task on the writer queue, where all their writes run; a
          // reset empties both files and clears the snapshot offset, a cleanup empties only the
          // event file.
          if (this.pendingReset) {
            final EventRecorder.EventWriter events = this.eventFileWriter;
            final EventRecorder.DescriptorWriter descWriter = this.descriptorWriter;
            eventWriter.enqueue(new Runnable() {
              public void run() {
                events.truncate();
                descWriter.truncate();
                lastSnapshotOffset = -1L;
                hasPendingEvents = false;
              }
            });
          } else if (this.pendingCleanup) {
            final EventRecorder.EventWriter events = this.eventFileWriter;
            eventWriter.enqueue(new Runnable() {
              public void run() {
                events.truncate();
                hasPendingEvents = false;
              }
            });
          }
        }

        // Enabling again while recording keeps the current batch and pending list, since they are
        // created only when missing.
        if (this.currentBatch == null) {
          this.currentBatch = this.newBatch();
        }

        if (this.pendingRemovals == null) {
          this.pendingRemovals = new ArrayList();
        }

        boolean wasActive = this.recording;
        this.recording = true;
        this.wasRecording = true;
        this.recordingVolatile = true;
        if (eventsOnly) {
          this.eventsVolatile = true;
        }

        if (specialEvents) {
          this.specialVolatile = true;
        }

        // The saved modes follow the latest enable, so enabling again without events also clears
        // wasRecordingEvents.
        this.wasRecordingEvents = eventsOnly;
        this.wasRecordingSpecial = specialEvents;
        // Telemetry storage is recreated only on the step from stopped to recording, so enabling
        // again while running keeps the collected series.
        if (!wasActive && this.metaData != null && this.metaData.isTelemetry() && this.metaData.getTelemetryCount() > 0) {
          if (this.metaData.getCustomTelemetryCount() > 0 && this.probe instanceof TelemetryFiller) {
            this.customTelemetryValues = new long[this.metaData.getCustomTelemetryCount()];
          }

          resetAdders(this.eventCounts);
          resetAdders(this.valueSums);
          resetAdders(this.valueCounts);
          this.telemetry = new IntArrayList[this.metaData.getTelemetryCount()];

          for(int i = 0; i < this.telemetry.length; ++i) {
            this.telemetry[i] = new IntArrayList();
          }
        }
      }
    }

  }

  private static void resetAdders(LongAdder[] adders) {
    if (adders != null) {
      LongAdder[] all = adders;
      int count = adders.length;

      for(int i = 0; i < count; ++i) {
        LongAdder adder = all[i];
        adder.reset();
      }
    }

  }

  /**
   * Scans every entry and returns the heap tag of the first object whose holder has the id, or 0
   * when no holder matches.
   */
  public long getTagByHandleId(int id) {
    Iterator iterator = this.objectHandles.entrySet().iterator();

    while(iterator.hasNext()) {
      Map.Entry entry = (Map.Entry)iterator.next();
      if (((StateHolder)entry.getValue()).getId() == id) {
        return getObjectTag(entry.getKey());
      }
    }

    return 0L;
  }

  /**
   * Writes a flag, then for each object with a non-zero tag a true, the holder id and the tag,
   * ending with false; nothing follows the flag when heap dumps are off or none exists.
   */
  public void writeHeapTags(DataOutputStream stream) throws IOException {
    boolean hasHeapDump = this.heapDumpEnabled && Agent.hasHeapDump();
    stream.writeBoolean(hasHeapDump);
    if (hasHeapDump) {
      Iterator iterator = this.objectHandles.entrySet().iterator();

      while(iterator.hasNext()) {
        Map.Entry entry = (Map.Entry)iterator.next();
        long tag = getObjectTag(entry.getKey());
        if (tag != 0L) {
          stream.writeBoolean(true);
          stream.writeInt(((StateHolder)entry.getValue()).getId());
          stream.writeLong(tag);
        }
      }

      stream.writeBoolean(false);
    }

  }

  private static long getObjectTag(Object object) {
    return object != null?Agent.getTag(object):0L;
  }

  protected long getMaxFileSize() {
    return maxFileSize;
  }

  /**
   * Under the lock it reports and clears pendingCleanup, writes the counters, drains the current
   * batch and the platform buffers, and queues a task that merges the caller's session into the
   * event writer and closes its file for reading. The wait for that task happens outside the lock,
   * so recording threads can go on while the queue works.
   */
  public EventRecorder.FlushResult flushEvents(DataOutputStream writer, final RecordingSession payloadWriter, ProbeStore store, ZendeNoThreadManager.Platform[] buffers) throws IOException, ExecutionException, InterruptedException {
    EventDescriptor.writeMetaData(this.metaData, writer);
    List batches;
    Future future;
    synchronized(this.lock) {
      writer.writeBoolean(this.pendingCleanup);
      this.pendingCleanup = false;
      writer.writeBoolean(this.hasPendingEvents);
      writer.writeLong(this.getMaxFileSize());
      writer.writeLong(this.startCounter);
      writer.writeLong(this.stopCounter);
      batches = this.collectPendingBatches(buffers);
      future = eventWriter.submit(new Callable() {
        public EventRecorder.FlushResult call() throws Exception {
          if (payloadWriter != null) {
            eventFileWriter.appendPayloads(payloadWriter, true);
          }

          EventRecorder.FlushToken token = eventFileWriter.beginFlush(false);
          return new EventRecorder.FlushResult(eventFileWriter.getFilePath(), token);
        }
      });
    }

    // The batches collected here are not sent to the file; they are written inline below, after
    // each event's dispatch has registered what it needs with the store.
    EventRecorder.FlushResult result = (EventRecorder.FlushResult)future.get();
    writer.writeLong(this.getEndCounter());
    ProbeStructure structure = this.metaData == null?null:this.metaData.getEventMetaData();
    Iterator batchIterator = batches.iterator();

    while(batchIterator.hasNext()) {
      PayloadList batch = (PayloadList)batchIterator.next();
      Iterator eventIterator = batch.payloads.iterator();

      while(eventIterator.hasNext()) {
        BaseProbeEvent event = (BaseProbeEvent)eventIterator.next();
        event.dispatch(store);
      }

      batch.writeTo(structure, payloadWriter, writer);
    }

    // A false ends the batch list.
    writer.writeBoolean(false);
    return result;
  }

  protected long getEndCounter() {
    return Agent.getCounter();
  }

  /**
   * Handle flush: under the lock it reports and clears pendingReset, writes the snapshot offset
   * and counters, writes the changed live handles, swaps out the pending list and event buffer,
   * and queues closing the descriptor file. After the wait it writes the old buffer and every
   * pending removal.
   */
  public EventRecorder.FlushResult flushPayloads(DataOutputStream writer, ProbeStore store) throws IOException, ExecutionException, InterruptedException {
    EventDescriptor.writeMetaData(this.metaData, writer);
    List pendingRemovals;
    EventRecorder.EventBuffer buffer;
    Future future;
    synchronized(this.lock) {
      writer.writeBoolean(this.pendingReset);
      this.pendingReset = false;
      writer.writeLong(this.lastSnapshotOffset);
      writer.writeLong(this.getMaxFileSize());
      writer.writeLong(this.startCounter);
      writer.writeLong(this.stopCounter);
      pendingRemovals = this.pendingRemovals;
      buffer = this.eventBuffer;
      // The list stays null while recording is off, matching the state setRecordingState leaves.
      this.pendingRemovals = this.pendingRemovals == null?null:new ArrayList();
      this.writeHandles(writer, store, this.metaData, this.descriptors.values(), true);
      writer.writeBoolean(false);
      this.eventBuffer = new EventRecorder.EventBuffer();
      // Once recording has stopped the written handles are dropped; lookups register any handle
      // still in use again.
      if (!this.recording && !this.descriptors.isEmpty()) {
        this.descriptors.clear();
      }

      future = eventWriter.submit(new Callable() {
        public EventRecorder.FlushResult call() throws Exception {
          EventRecorder.FlushToken token = descriptorWriter.beginFlush(false);
          return new EventRecorder.FlushResult(descriptorWriter.getFilePath(), token);
        }
      });
    }

    EventRecorder.FlushResult result = (EventRecorder.FlushResult)future.get();
    writer.writeLong(this.getEndCounter());
    buffer.flushTo(writer);
    this.writeHandles(writer, store, this.metaData, pendingRemovals, false);
    writer.writeBoolean(false);
    return result;
  }

  /**
   * Combined flush of both files. The pending flags are cleared only when invalidateThreadLocals
   * is set; the queue task writes the collected batches and the caller's session to the event
   * file, the pending removals to the descriptor file, and checkpoints both synchronously, so both
   * streams stay open and go on after a new header.
   */
  public EventRecorder.FullFlushResult flushFull(DataOutputStream writer, final RecordingSession payloadWriter, ProbeStore store, ZendeNoThreadManager.Platform[] buffers, long threadLocals, boolean invalidateThreadLocals) throws IOException, ExecutionException, InterruptedException {
    EventDescriptor.writeMetaData(this.metaData, writer);
    Future future;
    synchronized(this.lock) {
      boolean resetPending = this.pendingReset;
      boolean cleanupPending = this.pendingCleanup;
      writer.writeBoolean(this.pendingReset);
      writer.writeBoolean(this.pendingCleanup);
      if (invalidateThreadLocals) {
        this.pendingReset = false;
        this.pendingCleanup = false;
      }

      writer.writeLong(this.lastSnapshotOffset);
      writer.writeBoolean(this.hasPendingEvents);
      writer.writeLong(this.getMaxFileSize());
      writer.writeLong(this.startCounter);
      writer.writeLong(this.stopCounter);
      List removals = this.pendingRemovals;
      List batches = this.collectPendingBatches(buffers);
      this.pendingRemovals = this.pendingRemovals == null?null:new ArrayList();
      this.writeHandles(writer, store, this.metaData, this.descriptors.values(), invalidateThreadLocals);
      writer.writeBoolean(false);
      this.eventBuffer.flushTo(writer);
      if (!this.recording && !this.descriptors.isEmpty()) {
        this.descriptors.clear();
      }

      final EventRecorder.EventWriter events = this.eventFileWriter;
      final EventRecorder.DescriptorWriter descWriter = this.descriptorWriter;
      future = eventWriter.submit(new Callable() {
        public EventRecorder.FullFlushResult call() throws Exception {
          Iterator batchIterator = batches.iterator();

          while(batchIterator.hasNext()) {
            PayloadList batch = (PayloadList)batchIterator.next();
            events.writeBatch(batch);
          }

          if (payloadWriter != null) {
            events.appendPayloads(payloadWriter, false);
          }

          EventRecorder.FlushToken eventToken = events.beginFlush(true);
          descWriter.writeDescriptors(removals);
          EventRecorder.FlushToken descriptorToken = descWriter.beginFlush(true);
          // The context name comes first; the reset and cleanup flags captured before clearing end
          // up in primaryDone and secondaryDone.
          return new EventRecorder.FullFlushResult(context.getName(), events.getFilePath(), eventToken, descWriter.getFilePath(), descriptorToken, resetPending, cleanupPending);
        }
      });
    }

    EventRecorder.FullFlushResult result = (EventRecorder.FullFlushResult)future.get();
    // Probe-specific data is written after both files are checkpointed.
    this.writeSpecialData(writer, payloadWriter, store, threadLocals);
    return result;
  }

  /**
   * Returns the current batch, if it has events, followed by each non-empty buffer taken from the
   * platforms; both flushes call it under the lock. The current batch is replaced only if it
   * existed, so a stopped recorder keeps a null batch.
   */
  private List<PayloadList> collectPendingBatches(ZendeNoThreadManager.Platform[] buffers) {
    ArrayList batches = new ArrayList(buffers == null?1:buffers.length + 1);
    if (this.currentBatch != null && !this.currentBatch.payloads.isEmpty()) {
      batches.add(this.currentBatch);
    }

    if (buffers != null) {
      for(int i = 0; i < buffers.length; ++i) {
        PayloadList buffer = buffers[i].getAndResetEvents(this);
        if (buffer != null && !buffer.payloads.isEmpty()) {
          batches.add(buffer);
        }
      }
    }

    this.currentBatch = this.currentBatch == null?null:this.newBatch();
    return batches;
  }

  public void writeSpecialData(DataOutputStream writer, EventRecorder.EventConsumer payloadWriter, ProbeStore store, long threadLocals) throws IOException {
    this.probe.writeSpecialData(payloadWriter, this.metaData, writer, store, threadLocals);
  }

  /**
   * Each written handle is prefixed by true and first visits the store so its descriptors are
   * registered; the caller writes the closing false. With writeAll set only changed handles are
   * written, otherwise all of them; a null collection writes nothing.
   */
  private void writeHandles(DataOutputStream writer, ProbeStore store, ProbeMetaData metaData, Collection<ControlObjectInfo> handles, boolean writeAll) throws IOException {
    if (handles != null) {
      Iterator iterator = handles.iterator();

      while(iterator.hasNext()) {
        ControlObjectInfo info = (ControlObjectInfo)iterator.next();
        if (!writeAll || info.isChanged()) {
          info.accept(store);
          writer.writeBoolean(true);
          info.write(writer, metaData, writeAll);
        }
      }

    }
  }

  /**
   * Turns recording on or off as the spec says, with special events on and the modes kept on a
   * stop, then switches each tracking in the spec; keepFinished is passed as isHotspot, so it
   * decides whether a removed tracker's data is kept for a later telemetry write.
   */
  public void applySpec(String spec) {
    FilterSpecParser.RecordingSpec desc = FilterSpecParser.RecordingSpec.parse(spec);
    this.setRecordingState(desc.enabled, desc.events, true, true, null);
    FilterSpecParser.TrackingSpec[] trackings = FilterSpecParser.RecordingSpec.parseTrackings(spec);
    int count = trackings.length;

    for(int i = 0; i < count; ++i) {
      FilterSpecParser.TrackingSpec tracking = trackings[i];
      this.trackObject(tracking.info, tracking.enabled, tracking.keepFinished);
    }

  }

  /**
   * Stops and resets the probe and drops all recorded state under the lock, queueing truncation of
   * both files; the trackers are cleared afterwards under their own monitor, so the two locks are
   * not held together here.
   */
  public void resetRecording() {
    synchronized(this.lock) {
      this.probe.setRecording(false, false, false);
      this.probe.reset();
      if (this.recording) {
        this.stopCounter = Agent.getCounter();
      }

      this.recording = false;
      this.currentBatch = null;
      this.descriptors.clear();
      this.pendingRemovals = null;
      this.telemetry = null;
      this.eventBuffer = new EventRecorder.EventBuffer();
      this.clearPayloads();
      eventWriter.enqueue(new Runnable() {
        public void run() {
          eventFileWriter.truncate();
          descriptorWriter.truncate();
        }
      });
    }

    synchronized(this.trackedObjects) {
      this.finishedTrackers.clear();
      this.trackedObjects.clear();
      this.hotspotTables.reset();
      this.controlFromIdTables.reset();
      this.controlFromDescriptionTables.reset();
    }
  }

  /**
   * Samples every live handle with the given counter while recording and the context is not
   * disabled; failures are swallowed and end the pass.
   */
  public void updateHandleTimes(long counterValue) {
    try {
      if (!this.recording || this.context.getState() == ToggleState.DISABLED) {
        return;
      }

      Iterator iterator = this.descriptors.values().iterator();

      while(iterator.hasNext()) {
        ControlObjectInfo info = (ControlObjectInfo)iterator.next();
        if (info != null) {
          info.sample(counterValue, this.extendedMode);
        }
      }
    } catch (Throwable ignored) {
    }

  }

  /**
   * Lets the probe expunge stale entries, then touches the handle map: size() on a CacheMap when
   * performExpunge is set, otherwise a lookup with a new object that cannot match any key.
   */
  public void cleanUp(boolean performExpunge) {
    this.probe.expungeStaleEntries();
    if (performExpunge && this.objectHandles instanceof CacheMap) {
      ((CacheMap)this.objectHandles).size();
    } else {
      this.objectHandles.containsKey(new Object());
    }

  }

  /**
   * Validation throws before any state changes. Enabling an info already tracked returns without
   * changes; otherwise a new accumulator is stored and registered with the registry for its object
   * type under the same call sites.
   */
  public void trackObject(TrackingInfo trackingInfo, boolean enable, boolean isHotspot) {
    ProbeObjectType type = trackingInfo.getObjectType();
    ProbeValueType probeType = trackingInfo.getValueType();
    String[] callSite = trackingInfo.getDescriptions();
    this.validateTracking(type, probeType);
    if (enable) {
      this.trackingChanged = true;
      ProbeAccumulator acc;
      synchronized(this.trackedObjects) {
        if (this.trackedObjects.containsKey(trackingInfo)) {
          return;
        }

        acc = new ProbeAccumulator(trackingInfo, this.metaData);
        this.trackedObjects.put(trackingInfo, acc);
      }

      if (type == ProbeObjectType.HOTSPOT) {
        this.hotspotTables.register(callSite, acc);
      } else if (type == ProbeObjectType.CONTROL_OBJECT_FROM_DESCRIPTION) {
        this.controlFromDescriptionTables.register(callSite, acc);
      } else if (type == ProbeObjectType.CONTROL_OBJECT_FROM_ID) {
        this.controlFromIdTables.register(callSite, acc);
      }
    } else {
      ProbeAccumulator removed;
      synchronized(this.trackedObjects) {
        removed = this.trackedObjects.remove(trackingInfo);
      }

      if (removed != null) {
        if (type == ProbeObjectType.HOTSPOT) {
          this.hotspotTables.unregister(callSite, removed);
        } else if (type == ProbeObjectType.CONTROL_OBJECT_FROM_DESCRIPTION) {
          this.controlFromDescriptionTables.unregister(callSite, removed);
        } else if (type == ProbeObjectType.CONTROL_OBJECT_FROM_ID) {
          this.controlFromIdTables.unregister(callSite, removed);
        }

        // Keeping the removed accumulator lets writeTelemetry emit its final values until a write
        // with clear drops it.
        if (isHotspot) {
          synchronized(this.trackedObjects) {
            this.finishedTrackers.add(removed);
          }
        }
      }
    }

  }

  /**
   * Hotspots never support throughput. With metadata, throughput also needs the event mode
   * THROUGHPUT and the object type must be trackable; without metadata only the hotspot rule
   * applies.
   */
  private void validateTracking(ProbeObjectType type, ProbeValueType probeType) {
    if (type == ProbeObjectType.HOTSPOT && probeType == ProbeValueType.THROUGHPUT) {
      throw new IllegalArgumentException("throughput not available for hotspots");
    } else if (this.metaData != null) {
      if (probeType == ProbeValueType.THROUGHPUT && this.metaData.getEventMetaData().getMode() != EventType.THROUGHPUT) {
        throw new IllegalArgumentException("throughput not available");
      } else if (!this.metaData.getTrackableObjects().contains(type)) {
        throw new IllegalArgumentException(type + " not available");
      }
    }
  }

  /**
   * Returns true when any tracker was flushed or a telemetry sample taken. Each tracker is flushed
   * with the tag, and when the first series is empty the tag marks the start of the series.
   * cleanUp runs on every call, recording or not.
   */
  public boolean sampleTelemetry(int tag) {
    boolean sample = false;
    if (this.recording && this.context.getState() != ToggleState.DISABLED) {
      synchronized(this.trackedObjects) {
        Iterator iterator = this.trackedObjects.values().iterator();

        while(iterator.hasNext()) {
          ProbeAccumulator acc = (ProbeAccumulator)iterator.next();
          acc.flush(tag);
          sample = true;
        }
      }

      if (this.telemetry != null && this.telemetry.length > 0) {
        if (this.telemetry[0].isEmpty()) {
          this.pendingTelemetryTag = tag;
        }

        try {
          this.fillTelemetry();
          sample = true;
        } catch (Throwable t) {
          t.printStackTrace();
        }
      }
    }

    this.cleanUp(false);
    return sample;
  }

  /**
   * Appends one value to every series whose descriptor has a non-negative index. The probe fills
   * the custom values first, and type 1 entries consume them in descriptor order.
   */
  public void fillTelemetry() {
    if (this.telemetry != null && this.telemetry.length > 0) {
      synchronized(this.lock) {
        if (this.customTelemetryValues != null) {
          ((TelemetryFiller)this.probe).fillTelemetryData(this.context, this.customTelemetryValues);
        }

        int customTelemetryIndex = 0;

        for (TelemetryDescriptor tel : this.metaData.getTelemetries()) {
          if (tel.getIndex() > -1) {
            long count;
            switch(tel.getType()) {
            case 1:
              count = 0L;
              if (this.customTelemetryValues != null) {
                // A filler value of Long.MIN_VALUE is stored as 0; every value is cast to int,
                // keeping only its low 32 bits.
                count = this.customTelemetryValues[customTelemetryIndex++];
                if (count == Long.MIN_VALUE) {
                  count = 0L;
                }
              }

              this.telemetry[tel.getIndex()].add((int)count);
              break;
            case 2:
              // Type 2 records how many handles are live when the sample is taken.
              this.telemetry[tel.getIndex()].add(this.descriptors == null?0:this.descriptors.size());
              break;
            case 3:
              this.telemetry[tel.getIndex()].add((int)this.eventCounts[tel.getIndex()].sumThenReset());
              break;
            case 4:
              this.telemetry[tel.getIndex()].add((int)this.valueSums[tel.getIndex()].sumThenReset());
              break;
            case 5:
              // Type 5 stores the integer mean of the durations since the last sample. Example:
              // three events lasting 10, 20 and 31 give 61 / 3 = 20; with no events 0 is stored
              // instead of dividing by zero.
              long eventCount = this.eventCounts[tel.getIndex()].sumThenReset();
              long valueCount = this.valueCounts[tel.getIndex()].sumThenReset();
              if (eventCount > 0L) {
                this.telemetry[tel.getIndex()].add((int)(valueCount / eventCount));
              } else {
                this.telemetry[tel.getIndex()].add(0);
              }
              break;
            default:
              this.telemetry[tel.getIndex()].add(0);
            }
          }
        }
      }

    }
  }

  /**
   * Writes the start tag and every series, then each active and finished tracker prefixed by true,
   * and a closing false. With clear the series, the tag and the finished trackers are reset, so
   * the next write starts empty.
   */
  public void writeTelemetry(DataOutputStream writer, boolean clear) throws IOException {
    writer.writeInt(this.pendingTelemetryTag);
    writeTelemetryArray(writer, this.telemetry, clear);
    if (clear) {
      this.pendingTelemetryTag = 0;
    }

    synchronized(this.trackedObjects) {
      Iterator iterator = this.trackedObjects.values().iterator();

      while(iterator.hasNext()) {
        ProbeAccumulator acc = (ProbeAccumulator)iterator.next();
        writer.writeBoolean(true);
        acc.write(writer, clear);
      }

      iterator = this.finishedTrackers.iterator();

      while(iterator.hasNext()) {
        ProbeAccumulator acc = (ProbeAccumulator)iterator.next();
        writer.writeBoolean(true);
        acc.write(writer, clear);
      }

      if (clear) {
        this.finishedTrackers.clear();
      }

      writer.writeBoolean(false);
    }
  }

  /**
   * Reads the layout writeTelemetryArray produces: a list count, then each list's size and values;
   * a null array was written as count 0 and reads back as an empty array.
   */
  public static IntArrayList[] readTelemetry(DataInput reader) throws IOException {
    int count = reader.readInt();
    IntArrayList[] lists = new IntArrayList[count];

    for(int i = 0; i < count; ++i) {
      int listsize = reader.readInt();
      lists[i] = new IntArrayList(listsize);

      for(int j = 0; j < listsize; ++j) {
        lists[i].add(reader.readInt());
      }
    }

    return lists;
  }

  public static void writeTelemetryArray(DataOutput writer, IntList[] array, boolean clear) throws IOException {
    if (array == null) {
      writer.writeInt(0);
    } else {
      writer.writeInt(array.length);
      IntList[] all = array;
      int count = array.length;

      for(int i = 0; i < count; ++i) {
        IntList list = all[i];
        writer.writeInt(list.size());

        for(int j = 0; j < list.size(); ++j) {
          writer.writeInt(list.getInt(j));
        }

        if (clear) {
          list.clear();
        }
      }
    }

  }

  /**
   * True when the first series has samples or any tracker, active or finished, exists.
   */
  public boolean hasData() {
    return this.telemetry != null && this.telemetry.length > 0 && this.telemetry[0] != null && !this.telemetry[0].isEmpty() || !this.trackedObjects.isEmpty() || !this.finishedTrackers.isEmpty();
  }

  /**
   * The conditional binds looser than ||, so cumulative returns recordingVolatile and otherwise
   * recording || wasRecording.
   */
  public boolean isActive(boolean cumulative) {
    return cumulative?this.recordingVolatile:this.recording || this.wasRecording;
  }

  /**
   * Cumulative mode writes the four sticky flags. Otherwise it writes the current and saved modes,
   * then a short 1 with the special flags when the metadata has special events or a short 0
   * without them, and clears the saved main and event flags so the next report covers only the
   * time after this one.
   */
  public void writeState(DataOutputStream writer, boolean cumulative) throws IOException {
    if (cumulative) {
      writer.writeBoolean(this.recordingVolatile);
      writer.writeBoolean(this.eventsVolatile);
      writer.writeBoolean(this.specialVolatile);
      writer.writeBoolean(this.trackingChanged);
    } else {
      writer.writeBoolean(this.recording);
      writer.writeBoolean(this.wasRecording);
      writer.writeBoolean(this.recordingEvents);
      writer.writeBoolean(this.wasRecordingEvents);
      if (this.metaData != null && !this.metaData.getSpecialEventMetaData().isEmpty()) {
        writer.writeShort(1);
        writer.writeBoolean(this.recordingSpecial);
        writer.writeBoolean(this.wasRecordingSpecial);
      } else {
        writer.writeShort(0);
      }

      this.wasRecording = false;
      this.wasRecordingEvents = false;
    }

  }

  /**
   * The payloads recorded so far, one entry per merged payload.
   */
  public Collection<BasePayloadInfo> getPayloads() {
    return this.payloads.values();
  }

  /**
   * Drops live and archived payloads and the snapshot request together under the lock.
   */
  public void clearPayloads() {
    synchronized(this.lock) {
      this.payloads.clear();
      this.archivedPayloads = new BasePayloadInfo[0];
      this.snapshotPending = false;
    }
  }

  /**
   * Visits the live payloads first, then the archived array as it stood when the loop reached it.
   */
  public void visitPayloads(EventRecorder.PayloadVisitor visitor) {
    Iterator iterator = this.payloads.values().iterator();

    while(iterator.hasNext()) {
      BasePayloadInfo payload = (BasePayloadInfo)iterator.next();
      visitor.visit(payload);
    }

    BasePayloadInfo[] archived = this.archivedPayloads;
    int count = archived.length;

    for(int i = 0; i < count; ++i) {
      BasePayloadInfo archivedPayload = archived[i];
      visitor.visit(archivedPayload);
    }

  }

  /**
   * Writes each live and then each archived payload with a non-zero primary count as a class
   * marker byte plus its data; a false ends the list, followed by the archived flag, which is
   * false in call-tree mode, and the snapshot flag.
   */
  public void writePayloads(DataOutputStream stream) throws IOException {
    Iterator iterator = this.payloads.values().iterator();

    BasePayloadInfo payload;
    while(iterator.hasNext()) {
      payload = (BasePayloadInfo)iterator.next();
      this.writePayload(stream, payload);
    }

    BasePayloadInfo[] archived = this.archivedPayloads;
    int count = archived.length;

    for(int i = 0; i < count; ++i) {
      payload = archived[i];
      this.writePayload(stream, payload);
    }

    stream.writeBoolean(false);
    stream.writeBoolean(this.hasArchivedPayloads());
    stream.writeBoolean(this.snapshotPending);
  }

  private void writePayload(DataOutputStream stream, BasePayloadInfo payload) throws IOException {
    if (payload.getPrimaryCount() > 0) {
      stream.writeByte(payload.getClassMarker());
      payload.write(stream, true);
    }

  }

  /**
   * Moves payloads whose call-tree id is in sourceIds to the id at the same position in targetIds.
   * Null payloads, and deferred ones in async mode, are skipped.
   */
  public void remapCallTreeIds(int[] sourceIds, int[] targetIds, boolean isUnmapped) {
    Int2IntMap map = new Int2IntOpenHashMap(sourceIds.length);

    for(int i = 0; i < sourceIds.length; ++i) {
      map.put(sourceIds[i], targetIds[i]);
    }

    ArrayList remapped = new ArrayList();
    Iterator iterator = this.payloads.values().iterator();

    while(true) {
      int value;
      BasePayloadInfo payload;
      do {
        do {
          do {
            if (!iterator.hasNext()) {
              // With isUnmapped the moved payloads merge into any equal payload already stored,
              // without starting a consolidator; otherwise they replace it.
              for(value = 0; value < remapped.size(); ++value) {
                BasePayloadInfo moved = (BasePayloadInfo)remapped.get(value);
                if (isUnmapped) {
                  this.storeOrMerge(moved, false);
                } else {
                  this.payloads.put(moved, moved);
                }
              }

              return;
            }

            payload = (BasePayloadInfo)iterator.next();
          } while(payload == null);
        } while(this.asyncMode && payload.isDeferred());

        // a result of 0 means the call tree id has no mapping
        value = map.get(payload.getCallTreeId());
      } while(value == 0);

      // A payload leaves the table before its id changes and goes back after the scan, so keys
      // that depend on the id use the new value. Example: sources {7} and targets {9}: a payload
      // with id 7 is removed, set to 9 and reinserted, while one with id 8 maps to 0 and stays.
      iterator.remove();
      payload.setCallTreeId(value);
      remapped.add(payload);
    }
  }

  /**
   * Aggregator 0 is used while flushing immediately, and the flag also makes recordPayloadDefault
   * ask for call-tree entries.
   */
  public void setFlushImmediately(boolean flushImmediately) {
    this.currentAggregatorId = flushImmediately?0:this.baseAggregatorId;
    this.flushImmediately = flushImmediately;
  }

  /**
   * New payloads get the map from now on, and payloads already stored get it here.
   */
  public void setDescriptors(ConcurrentHashMap<String, ProbeDescriptor> descriptors) {
    this.descriptorMap = descriptors;
    Iterator iterator = this.payloads.values().iterator();

    while(iterator.hasNext()) {
      BasePayloadInfo bpi = (BasePayloadInfo)iterator.next();
      bpi.addAllDescriptors(descriptors);
    }

  }

  public void clearDescriptors() {
    this.descriptorMap = null;
  }

  public boolean isSkipCallTrees() {
    return this.skipCallTrees;
  }

  public void setSkipCallTrees(boolean skipCallTrees) {
    this.skipCallTrees = skipCallTrees;
  }

  public boolean isIgnoreDescriptors() {
    return this.ignoreDescriptors;
  }

  public void setIgnoreDescriptors(boolean ignoreDescriptors) {
    this.ignoreDescriptors = ignoreDescriptors;
  }

  /**
   * Moves a platform's buffered events into the current batch while recording; once sizeReached
   * reports the limits reached, the batch is queued for writing and a new one started.
   */
  public void recordPlatformEvents(ZendeNoThreadManager.Platform platform) {
    synchronized(this.lock) {
      if (this.currentBatch != null) {
        PayloadList andResetEvents = platform.getAndResetEvents(this);
        if (andResetEvents != null) {
          this.currentBatch.addAll(andResetEvents);
          if (this.currentBatch.sizeReached(this.batchSize, 8000000)) {
            this.enqueueBatch(this.currentBatch);
            this.currentBatch = this.newBatch();
          }
        }

      }
    }
  }

  /**
   * Room for twice the batch size plus 100; with the default of 10,000 that is 20,100.
   */
  protected PayloadList newBatch() {
    return PayloadList.create(this, this.batchSize * 2 + 100);
  }

  public void setExtendedMode(boolean extendedMode) {
    this.extendedMode = extendedMode;
  }

  public void setHeapDumpEnabled(boolean heapDumpEnabled) {
    this.heapDumpEnabled = heapDumpEnabled;
  }

  public boolean putIfAbsentEntry(Object object, StateHolder stateHolder) {
    if (this.objectHandles.get(object) == null) {
      this.objectHandles.put(object, stateHolder);
      return true;
    } else {
      return false;
    }
  }

  public static void setConsolidationThreshold(int consolidation) {
    consolidationThreshold = consolidation;
  }

  /**
   * Megabytes are decimal with a floor of 10, and both values are static, so they apply to every
   * writer. Example: 5 becomes 10, giving 10,000,000 bytes and a frame threshold of 10,000,000 /
   * 10 - 5,000 = 995,000.
   */
  public static void setMaxFileSizeMb(long fileSizeMb) {
    maxFileSize = Math.max(fileSizeMb, 10L) * 1000L * 1000L;
    fileSizeThreshold = computeThreshold(maxFileSize);
  }

  public static void setCallTreeMode(boolean callTree) {
    callTreeMode = callTree;
  }

  public void setConsolidationPaused(boolean consolidationPaused) {
    this.consolidationPaused = consolidationPaused;
  }

  /**
   * Closes and deletes both temp files under the lock, without going through the writer queue.
   */
  public void flushWriters() {
    synchronized(this.lock) {
      this.descriptorWriter.discard();
      this.eventFileWriter.discard();
    }
  }

  public void setBatchSize(int batchSize) {
    this.batchSize = batchSize;
  }

  public static void shutdownWriter() {
    eventWriter.start();
  }

  /**
   * Files of 100,000,000 bytes or more close a frame at a twentieth of their size, smaller ones at
   * a tenth, less 5,000 bytes.
   */
  private static long computeThreshold(long fileSize) {
    return (fileSize >= 100000000L?fileSize / 20L:fileSize / 10L) - 5000L;
  }

  /**
   * Running sum of payload times for one descriptor during consolidation.
   */
  private static class TimeAccumulator {
    long total;

    private TimeAccumulator() {
    }

    @Override
    public String toString() {
      return String.valueOf(this.total);
    }
  }

  /**
   * Used for probes that are not an AbstractProbe; it records a named placeholder event through
   * the context for each new handle.
   */
  private class DefaultCreationInfoSource extends EventRecorder.CreationInfoSource {
    private DefaultCreationInfoSource() {
    }

    @Override
    public PayloadProbeEvent createCreationInfo(Object target, ControlObjectInfo info) {
      return EventRecorder.this.context.recordNamed("<no creation info available>", info);
    }
  }

  /**
   * lookupHandle calls createCreationInfo under the recorder lock and onReleased after the handle
   * is registered; a null result marks the object failed.
   */
  public abstract static class CreationInfoSource {
    public abstract PayloadProbeEvent createCreationInfo(Object target, ControlObjectInfo info);

    public void onReleased() {
    }
  }

  /**
   * Aggregate payload under the consolidated-node descriptor that carries its own type;
   * consolidation uses it as both lookup key and merge target.
   */
  public static class TypedPayloadInfo extends BasePayloadInfo {
    private final int type;

    public TypedPayloadInfo(int type) {
      super(ProbeDescriptor.CONSOLIDATED_NODE);
      this.type = type;
    }

    @Override
    public int getType() {
      return this.type;
    }
  }

  /**
   * Offset returned by finishing a frame, plus a latch for the reader of the flushed file; EMPTY,
   * with offset 0 and no latch, means the writer had no open stream.
   */
  public static class FlushToken {
    public static final EventRecorder.FlushToken EMPTY = new EventRecorder.FlushToken(0L, null);
    public final long offset;
    public final CountDownLatch latch;

    public FlushToken(long offset, CountDownLatch latch) {
      this.offset = offset;
      this.latch = latch;
    }

    public boolean isEmpty2() {
      return this.offset == 0L && this.latch == null;
    }
  }

  /**
   * Writes one compressed temporary file from tasks on the writer queue. The file is created on
   * first use and reused; each segment starts with marker 100 and an int, descriptors are written
   * inline after marker 101, and the file is compacted when it nears the size limit. Latches from
   * flushes make the writer wait for readers before reopening or compacting.
   */
  public abstract static class AbstractTempWriter {
    private File file;
    private DataOutputStream stream;
    private CompressedFileOutputStream fileOutput;
    protected boolean failed;
    protected CountDownLatch readLatch;
    protected CountDownLatch snapshotLatch;
    /**
     * Each descriptor the store adds is also written to the file after marker 101, so a reader
     * meets it before the events that use it.
     */
    protected final ProbeStore eventHelper = new ProbeStore() {
      @Override
      protected void addSize(ProbeDescriptor data) throws IOException {
        super.addSize(data);
        EventRecorder.AbstractTempWriter.this.stream.writeByte(101);
        data.write(EventRecorder.AbstractTempWriter.this.stream);
      }
    };

    public String getFilePath() {
      return this.file == null?null:this.file.getAbsolutePath();
    }

    protected DataOutputStream openStream() throws IOException {
      if (this.stream == null) {
        // The file is created once in the agent temp directory and reused by every later open.
        if (this.file == null) {
          this.file = File.createTempFile("jpds", ".dat", AgentEnvironment.getTempDir());
        }

        // wait until the previous file contents have been transferred
        if (this.readLatch != null) {
          try {
            // Waits at most ten minutes, then logs and goes on writing, so a reader that never
            // counts down cannot hold the queue.
            if (!this.readLatch.await(10L, TimeUnit.MINUTES)) {
              ProbeLog.log(LogCategory.PROBES, 1, "ERROR: dataTransferLatch timed out");
            }

            this.readLatch = null;
          } catch (InterruptedException e) {
            ProbeHandler.handleThrowable(e);
          }
        }

        try {
          this.fileOutput = new CompressedFileOutputStream(this.file, false);
          this.stream = new DataOutputStream(new BufferedFileStream(this.fileOutput));
          this.stream.writeByte(100);
          this.stream.writeInt(69);
        } catch (IOException e) {
          throw new RuntimeException(e);
        }
      }

      return this.stream;
    }

    /**
     * Called after each write. Once the descriptors written since the last reset exceed 5,000,000
     * bytes, marker 102 is written and the store starts afresh.
     */
    protected void checkSize() throws IOException {
      if (this.eventHelper.getTotalSize() > 5000000L) {
        this.stream.writeByte(102);
        this.eventHelper.clear();
      }

      // When the frame passes the threshold it is finished; if the value finishFrame returns
      // exceeds maxFileSize minus 5,000, the writer waits for a pending snapshot reader, compacts
      // the file and reports the new offset through onRotate. Each new frame starts with a fresh
      // header.
      if (this.fileOutput.getFrameBytes() > EventRecorder.fileSizeThreshold) {
        long stamp = this.flushAndMeasure();
        if (stamp > EventRecorder.maxFileSize - 5000L) {
          if (this.snapshotLatch != null) {
            try {
              if (!this.snapshotLatch.await(10L, TimeUnit.MINUTES)) {
                ProbeLog.log(LogCategory.PROBES, 1, "ERROR: snapshotLatch timed out");
              }

              this.snapshotLatch = null;
            } catch (InterruptedException e) {
              ProbeHandler.handleThrowable(e);
            }
          }

          long rotatedOffset = this.fileOutput.compact();
          if (rotatedOffset > -1L) {
            this.onRotate(rotatedOffset);
          }
        }

        this.stream.writeByte(100);
        this.stream.writeInt(69);
      }

    }

    /**
     * Ends the descriptor segment if descriptors were written, flushes buffered bytes and finishes
     * the frame stamped with the agent counter; the returned value is what checkSize compares with
     * the limit and what tokens carry as offset.
     */
    private long flushAndMeasure() throws IOException {
      if (this.eventHelper.hasEntries()) {
        this.stream.writeByte(102);
        this.eventHelper.clear();
      }

      this.stream.flush();
      return this.fileOutput.finishFrame(Agent.getCounter());
    }

    protected abstract void onRotate(long offset);

    public void discard() {
      OutputStream output = this.fileOutput;
      if (output != null) {
        try {
          output.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }

      if (this.file != null && this.file.isFile()) {
        this.file.delete();
      }

    }

    /**
     * After a write error every flush fails with an IOException. A synchronous flush keeps the
     * stream open, starts a new header and makes the next compaction wait for the reader;
     * otherwise the stream is closed and the next openStream waits for the reader before writing
     * again.
     */
    public EventRecorder.FlushToken beginFlush(boolean synchronous) throws IOException {
      if (this.failed) {
        throw new IOException("Error during write");
      } else if (this.stream != null) {
        long stamp = this.flushAndMeasure();
        CountDownLatch latch = new CountDownLatch(1);
        if (synchronous) {
          this.stream.writeByte(100);
          this.stream.writeInt(69);
          this.snapshotLatch = latch;
        } else {
          this.stream.close();
          this.stream = null;
          this.fileOutput = null;
          this.readLatch = latch;
        }

        return new EventRecorder.FlushToken(stamp, latch);
      } else {
        return EventRecorder.FlushToken.EMPTY;
      }
    }

    /**
     * Closes the stream and empties the file but keeps it for reuse; the store is cleared so it no
     * longer counts descriptors from the discarded content.
     */
    public void truncate() {
      if (this.stream != null) {
        try {
          this.stream.close();
        } catch (IOException e) {
          ProbeHandler.handleThrowable(e);
        }

        this.stream = null;
        this.fileOutput = null;
      }

      if (this.file != null) {
        try {
          Files.write(this.file.toPath(), new byte[0], StandardOpenOption.TRUNCATE_EXISTING);
        } catch (IOException e) {
          ProbeHandler.handleThrowable(e);
        }
      }

      this.eventHelper.clear();
    }
  }

  public class DescriptorWriter extends AbstractTempWriter {
    public DescriptorWriter() {
    }

    /**
     * Writes every given handle, not only changed ones; a failure sets failed, which makes the
     * next beginFlush throw.
     */
    public void writeDescriptors(List<ControlObjectInfo> controlObjectInfo) {
      if (controlObjectInfo != null && !controlObjectInfo.isEmpty()) {
        try {
          DataOutputStream stream = this.openStream();
          EventRecorder.this.writeHandles(stream, this.eventHelper, EventRecorder.this.metaData, controlObjectInfo, false);
          this.checkSize();
        } catch (Exception e) {
          ProbeHandler.handleThrowable(e);
          this.failed = true;
        }

      }
    }

    @Override
    protected void onRotate(long stamp) {
      // The next flushPayloads or flushFull reports this offset as lastSnapshotOffset.
      EventRecorder.this.lastSnapshotOffset = stamp;
    }
  }

  public class EventWriter extends AbstractTempWriter {
    /**
     * Session passed to writeTo for every batch; flushes merge the caller's session into it, and
     * truncation resets it.
     */
    private final RecordingSession payloadWriter = new RecordingSession(new IntOpenHashSet());

    public EventWriter() {
    }

    @Override
    public void truncate() {
      super.truncate();
      this.payloadWriter.reset();
    }

    /**
     * Each event dispatches to the store first, so descriptors are in the file before the batch
     * that uses them.
     */
    public void writeBatch(PayloadList batch) {
      try {
        DataOutputStream stream = this.openStream();
        ProbeStructure structure = EventRecorder.this.metaData == null?null:EventRecorder.this.metaData.getEventMetaData();
        Iterator iterator = batch.payloads.iterator();

        while(iterator.hasNext()) {
          BaseProbeEvent event = (BaseProbeEvent)iterator.next();
          event.dispatch(this.eventHelper);
        }

        batch.writeTo(structure, this.payloadWriter, stream);
        this.checkSize();
      } catch (IOException e) {
        ProbeHandler.handleThrowable(e);
        this.failed = true;
      }

    }

    @Override
    protected void onRotate(long offset) {
      // Tells the next event flush that the event file was compacted.
      EventRecorder.this.hasPendingEvents = true;
    }

    public void appendPayloads(RecordingSession payloadWriter, boolean writeRecursive) {
      this.payloadWriter.merge(payloadWriter, writeRecursive);
    }
  }

  /**
   * In-memory stream of ended handles, each record prefixed by true; flushTo appends the closing
   * false and then the descriptors gathered while the handles visited the store.
   */
  public class EventBuffer {
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private final DataOutputStream bufferStream;
    private final ProbeStore eventWriter;

    public EventBuffer() {
      this.bufferStream = new DataOutputStream(this.buffer);
      this.eventWriter = new ProbeStore();
    }

    public void writeHandle(ControlObjectInfo handle) {
      try {
        handle.accept(this.eventWriter);
        this.bufferStream.writeBoolean(true);
        handle.write(this.bufferStream, EventRecorder.this.metaData, false);
      } catch (IOException e) {
        ProbeHandler.handleThrowable(e);
      }

    }

    public void flushTo(DataOutputStream stream) throws IOException {
      stream.write(this.buffer.toByteArray(), 0, this.buffer.size());
      stream.writeBoolean(false);
      this.eventWriter.writeAll(stream);
    }
  }

  /**
   * Path of the flushed file and its token; isDone is true when the writer had no open stream.
   */
  public static class FlushResult {
    public final String name;
    public final EventRecorder.FlushToken token;

    public FlushResult(String name, EventRecorder.FlushToken token) {
      this.name = name;
      this.token = token;
    }

    public boolean isDone() {
      return this.token.isEmpty2();
    }
  }

  /**
   * isFinished holds when neither file was open and no reset or cleanup was pending at the flush.
   */
  public static class FullFlushResult {
    public final String primaryName;
    public final EventRecorder.FlushToken primaryToken;
    public final String secondaryName;
    public final EventRecorder.FlushToken secondaryToken;
    public final String tertiaryName;
    public final boolean primaryDone;
    public final boolean secondaryDone;

    public FullFlushResult(String tertiaryName, String primaryName, EventRecorder.FlushToken primaryToken, String secondaryName, EventRecorder.FlushToken secondaryToken, boolean primaryDone, boolean secondaryDone) {
      this.primaryName = primaryName;
      this.primaryToken = primaryToken;
      this.secondaryName = secondaryName;
      this.secondaryToken = secondaryToken;
      this.tertiaryName = tertiaryName;
      this.primaryDone = primaryDone;
      this.secondaryDone = secondaryDone;
    }

    public boolean isFinished() {
      return this.primaryToken.isEmpty2() && this.secondaryToken.isEmpty2() && !this.primaryDone && !this.secondaryDone;
    }
  }

  public interface PayloadVisitor {
    void visit(BasePayloadInfo payload);
  }

  public interface EventConsumer {
    void accept(BaseProbeEvent event);
  }
}
