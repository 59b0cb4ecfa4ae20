/*
 * Collects a probe's recording data and writes it to DataOutputStream streams. The data covers
 * payloads that merge by their own equality, open and finished event records tied to application
 * objects through a weak-keyed map, event snapshots, sampled telemetry series and live trackers.
 * setRecording2 must switch recording on before onEvent stores anything, because it allocates the
 * snapshots, the finished list and the telemetry counters that onEvent and fillTelemetry use.
 * Payloads arrive through addPayload, mergePayload or recordPayload. Once a shared static capacity
 * is exceeded, they are folded into per-type overflow payloads. Recording state is guarded by the
 * private lock object, and trackers and their indexes by the trackedInfos map.
 */
package com.zendeno.agent.probe.tracking;

import com.zendeno.agent.Agent;
import com.zendeno.agent.InstrumentationCallee;
import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.ProbeThreadManager;
import com.zendeno.agent.probe.AbstractProbe;
import com.zendeno.agent.probe.ProbeDefaults;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.ProbeTypeFlags;
import com.zendeno.agent.probe.ProfileNode;
import com.zendeno.agent.probe.TelemetryProvider;
import com.zendeno.agent.probe.events.ChildEvent;
import com.zendeno.agent.probe.define.ToggleState;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.probe.structures.TelemetryGroup;
import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.agent.probe.structures.EventSnapshot;
import com.zendeno.agent.probe.structures.TrackerIndex;
import com.zendeno.agent.probe.structures.Tracker;
import com.zendeno.agent.util.collections.primitive.IndexedStore;
import com.zendeno.agent.util.collections.primitive.IntCollector;
import com.zendeno.agent.util.collections.primitive.IntFilter;
import com.zendeno.agent.util.collections.primitive.GrowableLongArray;
import com.zendeno.agent.util.collections.primitive.LongCollector;
import com.zendeno.agent.util.collections.primitive.GrowableIntArray;
import com.zendeno.agent.util.collections.primitive.IntToIntMap;
import com.zendeno.agent.util.collections.primitive.IntToIntHashMap;
import com.zendeno.api.agent.ProbeObjectType;
import com.zendeno.api.agent.ProbeValueType;
import com.zendeno.api.agent.probe.Probe;
import com.zendeno.api.agent.probe.ProbeEvent;
import com.zendeno.api.agent.probe.TelemetryProbe;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicIntegerArray;

/**
 * probe, metaData, probeContext and telemetriesByType are not declared here, so they come from
 * ProbeRecorder; metaData may be null, and every method that reads it outside fillTelemetry and
 * writePayload checks for that first.
 */
public class PayloadRecorder extends ProbeRecorder {

  /**
   * Starting payload capacity of 16 × 1024 = 16384 distinct payloads before maybeConsolidate
   * starts folding them into overflow payloads.
   */
  public static final int DEFAULT_CAP = 16*1024;

  public static final boolean TELEMETRY_ON = false;

  /**
   * defaultCapacity keeps the configured value. currentCapacity is static and shared by every
   * recorder: maybeConsolidate raises it, and setDefaultCapacity resets both.
   */
  private static int defaultCapacity = DEFAULT_CAP;
  private static int currentCapacity = DEFAULT_CAP;
  /**
   * Static for all recorders. When on, overflow keys also carry the call tree id and hasOverflow
   * reports false.
   */
  private static boolean callTreeMode = false;

  /**
   * startSnapshot receives the thread managers' per-probe events via collectEvents, endSnapshot
   * receives open and close events from onEvent, and finishedEvents receives closed records. All
   * three are null until recording starts and are swapped or read under lock.
   */
  protected EventSnapshot startSnapshot;
  protected EventSnapshot endSnapshot;
  protected com.zendeno.agent.util.collections.BoundedList<com.zendeno.agent.probe.structures.EventRecord> finishedEvents;

  /**
   * Holds open records by id. onEvent removes a record when its close event arrives, and a second
   * close for the same id finds nothing and is not recorded again.
   */
  protected final Map<Integer, com.zendeno.agent.probe.structures.EventRecord> eventsById;

  /**
   * Maps application objects to their record entry; weak keys let an entry go once its object is
   * collected. The NO_CONTEXT and UNRESOLVED sentinels are also stored here, to remember objects
   * that must not get a record.
   */
  private Map<Object, com.zendeno.agent.probe.structures.RecordEntry> entriesByObject = new com.zendeno.agent.util.collections.common.maps.CacheMapBuilder()
    .weakKeys()
      .makeMap();
  /**
   * Each payload is its own key, so a payload equal to a stored one is merged into the stored
   * instance rather than added.
   */
  private ConcurrentHashMap<BasePayloadInfo, BasePayloadInfo> payloads = new ConcurrentHashMap<BasePayloadInfo, BasePayloadInfo>();

  /**
   * Replaced as a whole array, never changed in place, so readers that copy the reference once see
   * a consistent set.
   */
  private volatile BasePayloadInfo[] overflowPayloads = new BasePayloadInfo[0];

  private final Object lock = new Object(){};
  private boolean stopped;

  private boolean consolidationDisabled;

  private boolean heapDumpEnabled;

  /**
   * Capacity used to size the snapshots. It is 0 after setStopped, and setEventCap then ignores
   * new values.
   */
  private int eventCap = ProbeHandler.getEventCap();

  /**
   * Descriptor map that is added to every payload when it first enters the payloads map; null
   * after clearDescriptors.
   */
  private volatile ConcurrentHashMap<String, ProfileNode> descriptorMap;

  private final boolean async;
  /**
   * Bit derived from the probe id, passed to the thread manager when timing and id are filled into
   * a payload.
   */
  private final int timing;

  /**
   * Next record id, starting at 1. It is only advanced under lock in lookupOrCreate, and taken
   * back when event creation fails.
   */
  private int nextId = 1;

  private boolean recording = false;
  private boolean eventsEnabled = false; // true if events filling up start/endSnapshot should be recorded
  private boolean deferredMode = false;

  // these are used to determine the required protocol for sending the recording state
  private boolean dirty = recording;
  private boolean lastEventsEnabled = eventsEnabled;
  private boolean lastDeferredMode = deferredMode;

  // these are used while connecting to send everything which was turned on/off
  private volatile boolean startedRecording = recording;
  private volatile boolean eventsStarted = eventsEnabled;
  private volatile boolean deferredStarted = deferredMode;
  private volatile boolean trackingUsed = false;

  /**
   * Telemetry counters for each of the telemetries in the meta data, in the
   * same order
   */
  protected GrowableIntArray[] telemetryCounters;

  /**
   * setRecording2 allocates at most one of these: longs for a TelemetryProvider probe, otherwise
   * ints for a TelemetryProbe. fillTelemetry has the probe fill it and takes one value per type-1
   * telemetry.
   */
  private int[] customTelemetryInts;
  private long[] customTelemetryLongs;

  /**
   * Used to collect multiple events arriving in the same telemetry sample
   * interval
   */
  private AtomicIntegerArray eventCounts;

  /**
   * Used to collect values to sum up until the next telemetry sample
   */
  private AtomicIntegerArray valueSums;

  /**
   * Used to collect values for averages until the next telemetry sample
   */
  private AtomicIntegerArray valueTotals;

  /**
   * Timestamp of the first sample in the current telemetry series. It is written first by
   * writeTrackers and reset to 0 after a saved capture.
   */
  protected int lastSample;

  private boolean ignoreEvents;
  private boolean sampleOnly;
  private boolean flushAsync;

  private EventCreator eventCreator;

  /**
   * Sentinel records compared by identity. Their ids, Integer.MAX_VALUE and one below it, stay
   * clear of the ids counted up from 1.
   */
  private static final com.zendeno.agent.probe.structures.EventRecord NO_CONTEXT = new com.zendeno.agent.probe.structures.EventRecord(Integer.MAX_VALUE, null);
  private static final com.zendeno.agent.probe.structures.EventRecord UNRESOLVED = new com.zendeno.agent.probe.structures.EventRecord(Integer.MAX_VALUE - 1, null);

  //Used for live probe tracking
  private final Map<TrackingInfo, Tracker> trackedInfos = new HashMap<TrackingInfo, Tracker>();
  /**
   * Trackers untracked with keepRemoved set. writeTrackers writes them once more, and drops them
   * after a saved capture.
   */
  protected List<Tracker> removedTrackers = new ArrayList<Tracker>();

  /**
   * Secondary lookups from descriptions or ids to trackers. addPayload and onEvent update them,
   * and trackObject maintains them.
   */
  private TrackerIndex.HotspotIndex hotspotIndex = new TrackerIndex.HotspotIndex();
  private TrackerIndex.IdIndex idIndex = new TrackerIndex.IdIndex();
  private TrackerIndex.DescriptionIndex descriptionIndex = new TrackerIndex.DescriptionIndex();

  private boolean sumOnly;

  /**
   * Uses a ConcurrentHashMap for open records, because onEvent, updateTimers and writeEvents reach
   * it from different threads, some without the lock.
   */
  public PayloadRecorder(Probe probe, MetaDataImpl md, int probeId, com.zendeno.agent.probe.tracking.RecorderSupport tl) {
    this(probe, md, probeId, tl, new ConcurrentHashMap<Integer, com.zendeno.agent.probe.structures.EventRecord>());
  }

  /**
   * Subclasses can supply their own open-record map. The telemetry accumulators are only created
   * when the metadata declares telemetries; otherwise they stay null, and setRecording2 then
   * creates no telemetryCounters either, so onEvent never touches them.
   */
  protected PayloadRecorder(Probe probe, MetaDataImpl md, int probeId, com.zendeno.agent.probe.tracking.RecorderSupport tl,
                            Map<Integer, com.zendeno.agent.probe.structures.EventRecord> eventsById) {
    super(probe, md, tl);
    this.timing = ProbeTypeFlags.bitForId(probeId);
    if (md != null) {
      this.async = md.isAsync();
    } else {
      this.async = false;
    }
    // AbstractProbe probes supply their own creator for open events. Other probes get a default
    // one that opens events without creation info.
    if (probe instanceof AbstractProbe) {
      eventCreator = ((AbstractProbe) probe).getOpenEventCreator();
    } else {
      eventCreator = new DefaultEventCreator();
    }

    this.entriesByObject = new com.zendeno.agent.util.collections.common.maps.CacheMapBuilder()
      .weakKeys()
        .makeMap();
    if (md != null && md.isTelemetry() && md.getTelemetryCount() > 0) {
      eventCounts = new AtomicIntegerArray(md.getTelemetryCount());
      valueTotals = new AtomicIntegerArray(md.getTelemetryCount());
      valueSums = new AtomicIntegerArray(md.getTelemetryCount());
    }

    this.eventsById = eventsById;
  }

  @Override
  public void markNoContext(Object specialOne) {
    if (specialOne == null) {
      return;
    }
    entriesByObject.put(specialOne, NO_CONTEXT);
  }

  /**
   * An object marked this way makes lookup return null, or the UNRESOLVED sentinel when
   * lookupOrCreate is asked to confirm it.
   */
  public void markUnresolved(Object obj) {
    if (obj == null) {
      return;
    }
    entriesByObject.put(obj, UNRESOLVED);
  }

  @Override
  public boolean isRecording() {
    return recording;
  }

  @Override
  public com.zendeno.agent.probe.structures.EventRecord lookup(ProbeThreadManager threadManager, Object base, boolean disableRecording,
                                                  boolean dontCreate, boolean dontAdd) {
    return lookupOrCreate(base, disableRecording, dontCreate, dontAdd, false);
  }

  /**
   * An unknown object gets a new record only when dontCreate is false and dontAdd is true;
   * otherwise the result is null. Creation repeats the map lookup under lock, so two threads
   * racing on one object share one record. If disableRecording is false, an open event is created
   * for the new record. When the creator returns null, the id is handed back and the object is
   * marked UNRESOLVED, so later lookups skip creation.
   */
  private com.zendeno.agent.probe.structures.EventRecord lookupOrCreate(Object base, boolean disableRecording, boolean dontCreate, boolean dontAdd, boolean confirmUnresolved) {
    if (base == null) {
      return null;
    }
    com.zendeno.agent.probe.structures.RecordEntry entry = entriesByObject.get(base);
    if (entry == null) {
      if (dontCreate || !dontAdd) {
        return null;
      }
      synchronized (lock) {
        entry = entriesByObject.get(base);
        if (entry == null) {
          com.zendeno.agent.probe.structures.EventRecord newEntry = new com.zendeno.agent.probe.structures.EventRecord(nextId++, metaData);
          entriesByObject.put(base, newEntry);
          if (!disableRecording) {
            com.zendeno.agent.probe.events.ProbeEventImpl event = (com.zendeno.agent.probe.events.ProbeEventImpl) eventCreator.createEvent(base, newEntry);

            // Example: nextId is 7, record 7 is built, createEvent returns null; nextId goes back
            // to 7, and the next new object gets id 7 again.
            if (event == null) {
              nextId--;
              entriesByObject.put(base, UNRESOLVED);
              return confirmUnresolved ? UNRESOLVED : null;
            }

            newEntry.open(event);
            eventsById.put(newEntry.getId(), newEntry);

            // Lets the creator drop per-creation state once the event is attached to the record.
            eventCreator.clear();
          }
          return newEntry;
        } else {
          return entry.getRecord();
        }
      }
    } else {
      com.zendeno.agent.probe.structures.EventRecord eventRecord = entry.getRecord();
      if (eventRecord == UNRESOLVED) {
        return confirmUnresolved ? UNRESOLVED : null;
      }

      // An unfinished record that is missing from eventsById, for example after a restart cleared
      // the map, is attached to this recorder again and registered, so it is timed and written as
      // open.
      if (eventRecord != NO_CONTEXT) {
        if (!eventRecord.isFinished() && !eventsById.containsKey(eventRecord.getId())) {
          eventRecord.setRecorder(this);
          eventsById.put(eventRecord.getId(), eventRecord);
        }
      }
      return eventRecord;
    }
  }

  /**
   * Works like the lookup path, but returns the stored entry itself, which may be a
   * BoundRecordEntry wrapper or a sentinel. It never creates anything.
   */
  public com.zendeno.agent.probe.structures.RecordEntry findEntry(Object base) {
    if (base == null) {
      return null;
    }
    com.zendeno.agent.probe.structures.RecordEntry entry = entriesByObject.get(base);
    if (entry == null) {
      return null;
    }

    com.zendeno.agent.probe.structures.EventRecord eventRecord = entry.getRecord();

    if (eventRecord != NO_CONTEXT) {
      if (!eventRecord.isFinished() && !eventsById.containsKey(eventRecord.getId())) {
        eventRecord.setRecorder(this);
        eventsById.put(eventRecord.getId(), eventRecord);
      }
    }
    return entry;
  }

  @Override
  public com.zendeno.agent.probe.structures.EventRecord bindObject(Object source, Object target, boolean disableRecording, boolean dontBind) {
    if (source != null && target != null) {
      com.zendeno.agent.probe.structures.EventRecord record = lookupOrCreate(target, false, false, disableRecording, true);
      if (record != null) {
        if (dontBind) {
          entriesByObject.put(source, new com.zendeno.agent.probe.structures.BoundRecordEntry(record));
        } else { // bind normally
          entriesByObject.put(source, record);
        }
      }

      return record;
    }
    return null;
  }

  @Override
  public void onEvent(com.zendeno.agent.probe.events.ProbeEventImpl p, int eventCap) {
    if (recording) {
      boolean add = true;
      if (p.getRecord() == NO_CONTEXT) {
          return;
      }

      int eventType = p.getEventType();

      com.zendeno.agent.probe.structures.EventRecord record = p.getRecord();

      // update context
      if (record != null) {
        // The eventsById entry is what the close branch and updateTimers rely on to find the
        // record as open.
        if (eventType == 1) {
          record.open(p);
          eventsById.put(record.getId(), record);
        } else if (eventType == 2) { // close event
          // Removing first makes a close happen once: a second close finds no entry, so the record
          // is not closed again and the event is not added to the snapshot.
          if (eventsById.remove(record.getId()) != null) {
            record.close(p);
            synchronized (lock) {
              finishedEvents.add(record);
            }
          } else {
            add = false; // event has already finished
          }

        } else {
          // Without any sum names every value goes to sum group 0; with sum names the default is
          // −1, meaning no group, unless the custom type has its own mapping.
          int sumLookup = metaData == null || metaData.getSumNames().length == 0 ? 0 : -1;
          int sumGroup = sumLookup;

          // Example: event type 13 gives custom type 3, looked up in the custom-type-to-sum-group
          // map. Types 3 to 9 give negative values, keep the default group and skip the indexes.
          int eventValueType = p.getEventType() - 10;
          if (eventValueType >= 0 && metaData != null) {
            Integer sumGroupLookup = metaData.getCustomTypeToSumGroupIndex().get(eventValueType);
            if (sumGroupLookup != null) {
              sumGroup = sumGroupLookup;
            }
          }

          if (sumGroup > -1) {
            record.addValue(p, sumGroup, eventCap, sumOnly);
          }

          if (eventValueType >= 0) {
            descriptionIndex.update(record, eventValueType, p);
            idIndex.update(record, eventValueType, p);
          }
        }
      }

      if (eventsEnabled && add) {
        if (eventType == 1 || eventType == 2) {
          synchronized (lock) {
            endSnapshot.add(p);
          }
        } else {
          // Value events go to the thread manager's per-probe buffer. collectEvents or writeEvents
          // later pull them from there.
          ZendeNoThreadManager.getZendeNoThreadManager().addEvent(this, p, this.eventCap);
        }
      }

      // Telemetry type 3 counts events, type 4 sums int values, and type 5 counts events and sums
      // long values truncated to int, for an average. fillTelemetry drains these counters per
      // sample.
      if (eventType >= 10) {

        if (telemetriesByType != null) {

          List<TelemetryGroup> telemetries = telemetriesByType.get(eventType - 10);

          if (telemetries != null && telemetryCounters != null) {
            for (TelemetryGroup telemetry : telemetries) {
              if (telemetry.getType() == 3) {
                  eventCounts.incrementAndGet(telemetry.getIndex());
              } else if (telemetry.getType() == 4) {
                  valueSums.addAndGet(telemetry.getIndex(),  p.getIntValue());
              } else if (telemetry.getType() == 5) {
                eventCounts.incrementAndGet(telemetry.getIndex());
                valueTotals.addAndGet(telemetry.getIndex(),  (int) p.getLongValue());
              }
            }
          }
        }
      }
    }
  }

  @Override
  public void addPayload(BasePayloadInfo payload) {
    if (payload.getTimeStampMicro() > ProbeHandler.resetTime) {
      hotspotIndex.update(payload);

      if(!mergeInto(payload, payloads.get(payload))) {

        ConcurrentHashMap<String, ProfileNode> strings = this.descriptorMap;

        if (strings != null) {
          payload.addAllDescriptors(strings);
        }

        mergeInto(payload, payloads.putIfAbsent(payload, payload));
        maybeConsolidate(true);
      }

    }
  }

  /**
   * Merges second into target with mergeAsync and also carries over secondary payloads. Returns
   * false only when target is null, so callers know the payload was not absorbed.
   */
  private boolean mergeInto(BasePayloadInfo second, BasePayloadInfo target) {
    if (target != null) {
      target.mergeAsync(second);
      if (target instanceof com.zendeno.agent.probe.payload.SecondaryPayloadInfo) {
        ((com.zendeno.agent.probe.payload.SecondaryPayloadInfo) target)
          .addSecondaryPayloads(second.getSecondaryPayloads());
      }
      return true;
    }
    return false;
  }

  @Override
  public void mergePayload(BasePayloadInfo payload) {
    if (payload.getTimeStampMicro() > ProbeHandler.resetTime) {

      hotspotIndex.update(payload);

      storePayload(payload, true);

    }
  }

  /**
   * Merges into an equal stored payload, or inserts this payload with the current descriptors.
   * checkExisting false skips the capacity check, which remapCallTrees uses for reinserted
   * payloads.
   */
  private void storePayload(BasePayloadInfo payload, boolean checkExisting) {
    BasePayloadInfo current = payloads.get(payload);
    if (current != null) {
      current.merge(payload);
      if (current instanceof com.zendeno.agent.probe.payload.SecondaryPayloadInfo) {
        ((com.zendeno.agent.probe.payload.SecondaryPayloadInfo) current).addSecondaryPayloads(payload.getSecondaryPayloads());
      }
    } else {
      ConcurrentHashMap<String, ProfileNode> strings = this.descriptorMap;

      if (strings != null) {
        payload.addAllDescriptors(strings);
      }

      payloads.put(payload, payload);

      maybeConsolidate(checkExisting);

    }
  }

  /**
   * Checked once without the lock and again under it, so only one thread consolidates. If the map
   * is still over capacity afterwards, the shared capacity grows to 1.5 × size: for example, 20000
   * remaining payloads set it to 30000.
   */
  private void maybeConsolidate(boolean checkExisting) {
    if (checkExisting && !consolidationDisabled) {
      if (payloads.size() > currentCapacity) {
        synchronized (lock) {
          if (payloads.size() > currentCapacity) {
            consolidate();
            ProbeHandler.consolidateDescriptors();
          }
          if (payloads.size() > currentCapacity) {
            currentCapacity = (int) (payloads.size() * 1.5);
          }
        }
      }

    }
  }

  /**
   * Sums time value 4 of the payloads per descriptor and takes the median of those sums. Every
   * payload whose descriptor sum is at or below the median is folded into an overflow payload and
   * removed from the map. With fewer than two descriptors nothing is removed. Any throwable is
   * printed and swallowed, so payload recording carries on.
   */
  private void consolidate() {

    try{

      Map<ProfileNode, SumHolder> sums = new HashMap<ProfileNode, SumHolder>();

      for (BasePayloadInfo payloadInfo : payloads.values()) {
        ProfileNode nodeOrErrorMessage =
          payloadInfo.getZendeNoDescriptor();

        SumHolder holder = sums.get(nodeOrErrorMessage);
        if (holder == null) {
          holder = new SumHolder();
          sums.put(nodeOrErrorMessage, holder);
        }

        holder.total += payloadInfo.getTime(4);
      }


      if(sums.size()>=2){

        long[] totals = new long[sums.size()];

        int i = 0;

        for (SumHolder holder : sums.values()) {
          totals[i++] = holder.total;
        }

        Arrays.sort(totals);

        // Picks the lower median. With 4 sorted totals the index is 4/2 − 1 = 1; with 5 totals it
        // is 5/2 − 0 = 2.
        long median = totals[totals.length / 2 - (totals.length % 2 == 0 ? 1 : 0)];

        // payloads removed from the payloads map are merged in here
        Map<BasePayloadInfo, BasePayloadInfo> deleted = new HashMap<BasePayloadInfo, BasePayloadInfo>();

        // old ones
        for (BasePayloadInfo payloadInfo : overflowPayloads) {
          deleted.put(payloadInfo, payloadInfo);
        }

        Iterator<BasePayloadInfo> iterator = payloads.values().iterator();

        // payloads whose descriptor total is at or below the median are consolidated
        while (iterator.hasNext()) {
          BasePayloadInfo payloadInfo = iterator.next();
          ProfileNode zendeNoDescriptor = payloadInfo.getZendeNoDescriptor();

          SumHolder holder = sums.get(zendeNoDescriptor);
          // At least half of the descriptors are at or below the median, so each pass removes the
          // payloads of at least half the descriptors.
          if (holder != null && holder.total <= median) {
            accumulateOverflow(deleted, payloadInfo);
            iterator.remove();
          }
        }

        overflowPayloads = deleted.values().toArray(new BasePayloadInfo[deleted.size()]);
      }

    }catch(Throwable e){
      e.printStackTrace();
    }

  }

  /**
   * In call tree mode, overflow payloads are not reported as such, even though they are still
   * written by writePayloads.
   */
  public boolean hasOverflow() {
    return !callTreeMode && overflowPayloads.length > 0;
  }

  /**
   * Builds a TypedPayload key from the payload's type and thread manager id, plus its call tree id
   * in call tree mode. An equal key already in deleted receives the merge; otherwise the new key
   * is added with count 0 and receives it.
   */
  private void accumulateOverflow(Map<BasePayloadInfo, BasePayloadInfo> deleted, BasePayloadInfo payloadInfo) {
    BasePayloadInfo key = new TypedPayload(payloadInfo.getType());
    key.setThreadManagerId(payloadInfo.getThreadManagerId());

    if (callTreeMode) {
      key.setCallTreeId(payloadInfo.getCallTreeId());
    }

    BasePayloadInfo overflowPayload = deleted.get(key);
    if (overflowPayload == null) {
      overflowPayload = key;
      // the key starts with a count of zero, it only accumulates the merged payloads
      key.setCount(0);
      deleted.put(overflowPayload, overflowPayload);
    }
    overflowPayload.merge(payloadInfo);

  }

  public boolean isFlushAsync() {
    return flushAsync;
  }

  /**
   * When the flush is asynchronous and both CPU and call tree recording are on, the payload is
   * also handed to ProbeHandler's call tree payloads before being merged here.
   */
  public void recordPayload(BasePayloadInfo payload, boolean flushAsync) {
    if (payload.getTimeStampMicro() > ProbeHandler.resetTime) {
      if (flushAsync && Agent.isCpuRecording() && InstrumentationCallee.isCallTreeRecording()) {
        ProbeHandler.addCallTreePayload(payload);
      }
      mergePayload(payload);
    }
  }

  @Override
  public void recordPayloadFor(ProbeThreadManager threadManager, BasePayloadInfo payload) {
    // threadManager is not used; the recorder's own flushAsync setting decides the call tree
    // hand-off.
    recordPayload(payload, flushAsync);
  }

  /**
   * Resizes the live buffers under lock, so a concurrent writeEvents swap sees a consistent set.
   * It does nothing once the recorder is stopped.
   */
  public void setEventCap(int eventCap) {
    synchronized (lock) {
      if (!stopped) {
        this.eventCap = eventCap;
        if (startSnapshot != null) {
          startSnapshot.setCapacity(eventCap);
        }

        if (endSnapshot != null) {
          endSnapshot.setCapacity(eventCap);
        }

        if (finishedEvents != null) {
          finishedEvents.setCapacity(eventCap);
        }
      }
    }
  }

  @Override
  public boolean isEventsEnabled() {
    return eventsEnabled;
  }

  @Override
  public boolean isDeferred() {
    return deferredMode;
  }

  public ProbeThreadManager getThreadManager() {
    return ZendeNoThreadManager.getZendeNoThreadManager();
  }

  @Override
  public com.zendeno.agent.probe.EventFactory getEventCreator() {
    return com.zendeno.agent.probe.EventFactory.getInstance();
  }

  public void handleThrowable(Throwable t) throws Throwable {
    ProbeHandler.handleThrowable(t, true);
  }

  @Override
  public Object getDescriptor(Object payloadObject) {
    return ProbeHandler.getZendeNoDescriptor(payloadObject);
  }

  @Override
  public void fillTiming2(BasePayloadInfo payload) {
    ZendeNoThreadManager.getZendeNoThreadManager().fillTiming(payload);
  }

  @Override
  public void fillTimingAndId2(BasePayloadInfo payload) {
    ZendeNoThreadManager.getZendeNoThreadManager().fillTimingAndId(payload, timing);
  }

  @Override
  public void fillTimingNoId(BasePayloadInfo payload) {
    ZendeNoThreadManager.getZendeNoThreadManager().fillTimingAndId(payload, 0);
  }

  /**
   * Fills the thread-local temp payload with the current thread timing and lets the payload
   * compute its difference against it. The temp instance is reused per thread, so it must not be
   * kept by the caller.
   */
  @Override
  public void calcDelta(BasePayloadInfo payload) {
    BasePayloadInfo temp = ProbeHandler.tempPayloadTL.get();
    ZendeNoThreadManager.getZendeNoThreadManager().fillTiming(temp);
    payload.calcDifference(temp, false);
  }

  /**
   * Like calcDelta, but fills the temp payload with the given id and passes true to
   * calcDifference.
   */
  public void calcDeltaWithId(BasePayloadInfo payload, int id) {
    BasePayloadInfo temp = ProbeHandler.tempPayloadTL.get();
    ZendeNoThreadManager.getZendeNoThreadManager().fillTimingAndId(temp, id, false);
    payload.calcDifference(temp, true);
  }

  public boolean callTreeActive() {
    return InstrumentationCallee.isCallTreeRecording();
  }

  /**
   * Stopping only clears the flag. It marks the state dirty only for a self-profiling stop that
   * followed an actual recording. Starting from a stopped state discards old payloads, snapshots
   * and open records, and drains each given thread manager's buffered events. Missing buffers and
   * telemetry counters are then allocated. A start while already recording only updates the event
   * and deferred modes.
   */
  public final void setRecording2(boolean recording, boolean events, boolean deferred, boolean isSelfProfiling,
                                  ZendeNoThreadManager[] threadManagers) {

    if (probe instanceof com.zendeno.agent.probe.SpecialDataProbe) {
      ((com.zendeno.agent.probe.SpecialDataProbe) probe).setRecording(recording, events, deferred);
    }

    // Example: stopping twice leaves reallyStopped false the second time, so dirty is not set
    // again.
    if (!recording) {
      synchronized (lock) {
        boolean reallyStopped = this.recording == true;
        this.recording = false;
        if (reallyStopped && isSelfProfiling) {
          lastEventsEnabled = eventsEnabled;
          lastDeferredMode = deferredMode;
          dirty = true;
        }
      }
    } else {

      synchronized (lock) {
        this.eventsEnabled = events;
        this.deferredMode = deferred;

        if (!this.recording) { // only on start

          clearPayloads();
          startSnapshot = null;
          endSnapshot = null;
          finishedEvents = null;
          eventsById.clear();

          // The returned events are thrown away, so stale events from an earlier recording do not
          // leak into the new one.
          if (threadManagers != null) {
            for (ZendeNoThreadManager threadManager : threadManagers) {
              threadManager.getAndResetEvents(this);
            }
          }

        }

        if (startSnapshot == null) {
          startSnapshot = new com.zendeno.agent.probe.structures.EventBuffer(eventCap);
        }

        // End snapshot and finished list hold four times the event cap: with an eventCap of 1000
        // they take 4000 entries, against 1000 for the start snapshot.
        if (endSnapshot == null) {
          endSnapshot = new com.zendeno.agent.probe.structures.EventBuffer(eventCap*4);
        }

        if (finishedEvents == null) {
          finishedEvents = new com.zendeno.agent.util.collections.BoundedList<com.zendeno.agent.probe.structures.EventRecord>(eventCap*4);
        }

        boolean oldRecording = this.recording;
        this.recording = true;
        dirty = true;

        // send this for new connections
        this.startedRecording = true;
        if (events) {
          eventsStarted = true;
        }
        if (deferred) {
          deferredStarted = true;
        }

        lastEventsEnabled = events;
        lastDeferredMode = deferred;

        // Telemetry arrays are only rebuilt on a real start. The accumulators are zeroed and one
        // empty series is created per declared telemetry.
        if (!oldRecording) {

          if (metaData != null && metaData.isTelemetry() && metaData.getTelemetryCount() > 0) {

            if (metaData.getCustomTelemetryCount() > 0) {
              if (probe instanceof TelemetryProvider) {
                customTelemetryLongs = new long[metaData.getCustomTelemetryCount()];
              } else if (probe instanceof TelemetryProbe) {
                customTelemetryInts = new int[metaData.getCustomTelemetryCount()];
              }
            }

            clearCounters(eventCounts);
            clearCounters(valueSums);
            clearCounters(valueTotals);

            telemetryCounters = new GrowableIntArray[metaData.getTelemetryCount()];

            for (int i = 0; i < telemetryCounters.length; i++) {
              telemetryCounters[i] = new GrowableIntArray();
            }
          }

        }
      }
    }

  }

  private static void clearCounters(AtomicIntegerArray counter) {
    if (counter != null) {
      for(int i = 0; i < counter.length(); i++) {
        counter.set(i, 0);
      }
    }

  }

  /**
   * Linear scan over all live entries. Returns the agent tag of the first object whose entry has
   * the id, or 0 when none does.
   */
  public long getTagFor(int id) {
    for (Map.Entry<Object, com.zendeno.agent.probe.structures.RecordEntry> entry : entriesByObject.entrySet()) {
      if (entry.getValue().getId() == id) {
        return Agent.getTag(entry.getKey());
      }
    }
    return 0l;
  }

  /**
   * Writes a flag, then, when heap tagging is on, a true/id/tag triple for each object with a
   * non-zero tag, ended by false.
   */
  public void writeHeapTags(DataOutputStream out) throws IOException {
    boolean writeHeap = heapDumpEnabled && Agent.hasHeapDump();
    out.writeBoolean(writeHeap);

    if (writeHeap) {
      for (Map.Entry<Object, com.zendeno.agent.probe.structures.RecordEntry> entry : entriesByObject.entrySet()) {
        long tag = Agent.getTag(entry.getKey());
        if (tag != 0) {
          out.writeBoolean(true);
          out.writeInt(entry.getValue().getId());
          out.writeLong(tag);
        }
      }

      out.writeBoolean(false);
    }

  }

  /**
   * Writes the metadata, then two record lists each ended by false, then event lists whose entries
   * are prefixed by true, ended by one shared false, then probe-specific extra data. For a save,
   * the buffers are swapped for empty ones under the lock and written outside it. A live write
   * keeps the buffers and writes them under the lock.
   */
  public void writeEvents(DataOutputStream out, byte[] eventBuffer, SumCollector sumCollector, boolean isSave,
                          IndexedStore<ProfileNode> profileNodes, ZendeNoThreadManager[] threadManagers, long timestamp)
    throws IOException {
    com.zendeno.agent.probe.structures.EventMetaData eventMd = metaData == null ? null : metaData.getEventMetaData();

    com.zendeno.agent.probe.structures.MetaDataSerializer.write(metaData, out);

    if (isSave) {

      // Write out currently running probe events as live events

      com.zendeno.agent.util.collections.BoundedList<com.zendeno.agent.probe.structures.EventRecord> finishedCopy = null;
      EventSnapshot startCopy = null;
      EventSnapshot endCopy = null;

      com.zendeno.agent.probe.structures.EventBuffer[] tmInternalSnapshots = null;
      synchronized (lock) {
        finishedCopy = finishedEvents;
        startCopy = startSnapshot;
        endCopy = endSnapshot;
        if (threadManagers != null) {
          tmInternalSnapshots = new com.zendeno.agent.probe.structures.EventBuffer[threadManagers.length];
          for (int i = 0; i < threadManagers.length; ++i) {
            tmInternalSnapshots[i] = threadManagers[i].getAndResetEvents(this);
          }
        }
        // Fresh empty buffers keep the same capacities, so recording goes on while the old copies
        // are written.
        startSnapshot = startSnapshot == null ? null : startSnapshot.createEmpty();
        endSnapshot = endSnapshot == null ? null : endSnapshot.createEmpty();
        finishedEvents = finishedEvents == null ? null : new com.zendeno.agent.util.collections.BoundedList<com.zendeno.agent.probe.structures.EventRecord>(finishedEvents.getCapacity());

        // Open records are written while still under the lock, and only those that have started.
        // When recording has stopped they are cleared in the same step, so they are written once.
        writeFrames(out, profileNodes, metaData, eventsById.values(), true);

        if (!recording && eventsById.size() > 0) {
          // do this at the same time as writing above
          eventsById.clear();
        }
      }

      writeFrames(out, profileNodes, metaData, finishedCopy, false);
      writeEventList(endCopy, eventMd, eventBuffer, sumCollector, out, profileNodes);
      writeEventList(startCopy, eventMd, eventBuffer, sumCollector, out, profileNodes);

      if (tmInternalSnapshots != null) {
        for (com.zendeno.agent.probe.structures.EventBuffer tmInternalSnapshot : tmInternalSnapshots) {
          writeEventList(tmInternalSnapshot, eventMd, eventBuffer, sumCollector, out, profileNodes);
        }
      }

    } else { // live recording

      synchronized (lock) {
        writeFrames(out, profileNodes, metaData, eventsById.values(), false);
        writeFrames(out, profileNodes, metaData, finishedEvents, false);
        writeEventList(endSnapshot, eventMd, eventBuffer, sumCollector, out, profileNodes);
        writeEventList(startSnapshot, eventMd, eventBuffer, sumCollector, out, profileNodes);
        if (threadManagers != null) {
          for (ZendeNoThreadManager threadManager : threadManagers) {
            threadManager.writeEventObjects(this, eventMd, eventBuffer, sumCollector, out, profileNodes);
          }
        }
      }

    }

    // writeEventList writes no end marker, so this single false ends all the event lists written
    // before it.
    out.writeBoolean(false);

    writeExtra(out, eventBuffer, sumCollector, metaData, profileNodes, timestamp);

  }

  protected void writeExtra(DataOutputStream out, byte[] eventBuffer, SumCollector sumCollector,
                            MetaDataImpl metaData, IndexedStore<ProfileNode> profileNodes,
                            long timestamp) throws IOException {

    if (probe instanceof com.zendeno.agent.probe.SpecialDataProbe) {
      ((com.zendeno.agent.probe.SpecialDataProbe) probe).writeSpecialData(eventBuffer, sumCollector, metaData, out, profileNodes, timestamp);
    }
  }

  /**
   * With docStart set, records that have not started are skipped. Each written record is prefixed
   * by true, and the list is always ended by false, even when frames is null.
   */
  private void writeFrames(DataOutputStream out, IndexedStore<ProfileNode> profileNodes, MetaDataImpl metaData,
                           Collection<com.zendeno.agent.probe.structures.EventRecord> frames, boolean docStart) throws IOException {
    if (frames != null) {
      for (com.zendeno.agent.probe.structures.EventRecord record : frames) {
        if (!docStart || record.hasStarted()) {
          out.writeBoolean(true);
          record.write(out, metaData, profileNodes, docStart);
        }
      }
    }

    out.writeBoolean(false);
  }

  /**
   * Also feeds each event and its child events to the sum collector, when one is given. A null
   * snapshot writes nothing.
   */
  public void writeEventList(EventSnapshot snapshot, com.zendeno.agent.probe.structures.EventMetaData eventMd, byte[] buf,
                             SumCollector sumCollector, DataOutputStream out, IndexedStore<ProfileNode> profileNodes)
    throws IOException {
    if (snapshot != null) {

      for (com.zendeno.agent.probe.events.BaseEvent event : snapshot) {
        out.writeBoolean(true);

        event.write(out, buf, eventMd, profileNodes);

        if (sumCollector != null) {

          sumCollector.accumulate(event);

          ChildEvent[] children = event.getChildren();
          if (children != null) {
            for (ChildEvent sub : children) {
              sumCollector.accumulate(sub);
            }
          }

        }

      }
    }
  }

  /**
   * Starts recording from a text spec with deferred mode and self-profiling both on and no thread
   * managers to drain, then applies every tracking entry in the spec.
   */
  public void startFromSpec(String spec) {
    ProbeDefaults.StartSpec startEvents = ProbeDefaults.StartSpec.parse(spec);

    setRecording2(startEvents.recording, startEvents.events, true, true, null);

    for (ProbeDefaults.TrackingSpec tracking : ProbeDefaults.StartSpec.parseTracking(spec)) {
      trackObject(tracking.trackingInfo, tracking.tracked, tracking.keepRemoved);
    }
  }

  /**
   * Clears recording state under lock and tracking state under the tracker monitor. The one-way
   * started flags are kept.
   */
  public void reset() {
    synchronized (lock) {
      recording = false;
      startSnapshot = null;
      endSnapshot = null;
      eventsById.clear();
      finishedEvents = null;
      telemetryCounters = null;

      clearPayloads();
    }

    synchronized (trackedInfos) {
      removedTrackers.clear();
      trackedInfos.clear();
      hotspotIndex.clear();
      idIndex.clear();
      descriptionIndex.clear();
    }
  }

  /**
   * Advances the time of every open record while recording and not disabled. Any throwable is
   * swallowed, so a timer pass never fails the caller.
   */
  public void updateTimers(long timestamp) {
    try {
      if (recording && probeContext.getToggleState() != ToggleState.DISABLED) {
        for (com.zendeno.agent.probe.structures.EventRecord eventRecord : eventsById.values()) {
          if (eventRecord != null) {
            eventRecord.updateTime(timestamp, sumOnly);
          }
        }
      }
    } catch(Throwable t) {

    }
  }

  public void expungeStale() {

    if (probe instanceof com.zendeno.agent.probe.SpecialDataProbe) {
      ((com.zendeno.agent.probe.SpecialDataProbe) probe).expungeStaleEntries();
    }

    entriesByObject.containsKey(new Object()); // touches the map so that stale entries get expunged
  }

  /**
   * Validation runs first and may throw IllegalArgumentException before any state changes.
   * Tracking the same info twice returns early and keeps the existing tracker. Untracking removes
   * the tracker from the map and from the index matching its object type; with keepRemoved, it is
   * kept so writeTrackers reports it once more.
   */
  public void trackObject(TrackingInfo trackingInfo, boolean tracked, boolean keepRemoved) {
    ProbeObjectType objectType = trackingInfo.getObjectType();
    ProbeValueType valueType = trackingInfo.getValueType();
    String[] descriptions = trackingInfo.getDescriptions();

    validateTracking(objectType, valueType);

    if (tracked) {
      trackingUsed = true;

      final Tracker tracker;

      synchronized (trackedInfos) {
        if (trackedInfos.containsKey(trackingInfo)) {
          return;
        }
        tracker = new Tracker(trackingInfo, metaData);
        trackedInfos.put(trackingInfo, tracker);
      }

      if (objectType == ProbeObjectType.HOTSPOT) {
        hotspotIndex.add(descriptions, tracker);
      } else if (objectType == ProbeObjectType.CONTROL_OBJECT_FROM_DESCRIPTION) {
        descriptionIndex.add(descriptions, tracker);
      } else if (objectType == ProbeObjectType.CONTROL_OBJECT_FROM_ID) {
        idIndex.add(descriptions, tracker);
      }
    } else {
      final Tracker tracker;

      synchronized (trackedInfos) {
        tracker = trackedInfos.remove(trackingInfo);
      }

      if (tracker != null) {
        if (objectType == ProbeObjectType.HOTSPOT) {
          hotspotIndex.remove(descriptions, tracker);
        } else if (objectType == ProbeObjectType.CONTROL_OBJECT_FROM_DESCRIPTION) {
          descriptionIndex.remove(descriptions, tracker);
        } else if (objectType == ProbeObjectType.CONTROL_OBJECT_FROM_ID) {
          idIndex.remove(descriptions, tracker);
        }

        if (keepRemoved) {
          synchronized (trackedInfos) {
            removedTrackers.add(tracker);
          }
        }
      }
    }
  }

  /**
   * Hotspots never support throughput. With metadata present, throughput needs throughput event
   * mode, and the object type must be among the metadata's trackable objects.
   */
  private void validateTracking(ProbeObjectType objectType, ProbeValueType valueType) {
    if (objectType == ProbeObjectType.HOTSPOT && valueType == ProbeValueType.THROUGHPUT) {
      throw new IllegalArgumentException("throughput not available for hotspots");
    }

    if (metaData != null) {
      if (valueType == ProbeValueType.THROUGHPUT && metaData.getEventMetaData().getMode() != com.zendeno.agent.probe.events.EventMode.THROUGHPUT) {
        throw new IllegalArgumentException("throughput not available");
      }

      if (!metaData.getTrackableObjects().contains(objectType)) {
        throw new IllegalArgumentException(objectType + " not available");
      }
    }
  }

  /**
   * Samples every tracker and appends one value to each telemetry series while recording and not
   * disabled. Returns whether anything was sampled. Stale weak entries are expunged on every call,
   * even when not recording.
   */
  public boolean sampleTelemetry(int timestamp) {
    boolean sampled = false;

    if (recording && probeContext.getToggleState() != ToggleState.DISABLED) {
      synchronized (trackedInfos) {
        Collection<Tracker> trackerCollection = trackedInfos.values();
        for (Tracker tracker : trackerCollection) {
          tracker.sample(timestamp);
          sampled = true;
        }
      }

      if (telemetryCounters != null && telemetryCounters.length > 0) {
        // An empty first series means this is the first sample since the series were created or
        // cleared, so its timestamp becomes the series start.
        if (telemetryCounters[0].size() == 0) {
          lastSample = timestamp;
        }

        try {
          fillTelemetry();
          sampled = true;
        } catch(Throwable t) {
          t.printStackTrace();
        }

      }
    }

    expungeStale();
    return sampled;
  }

  /**
   * Appends exactly one value per telemetry with a non-negative index. Type 1 takes the next
   * custom value, type 2 the count of open records, types 3 and 4 drain the event count and value
   * sum, and type 5 stores the integer average. Any other type gets 0.
   */
  public void fillTelemetry() {
    if (telemetryCounters != null && telemetryCounters.length > 0) {
      synchronized (lock) {
        if (customTelemetryInts != null) {
          ((TelemetryProbe) probe).fillTelemetryData(probeContext, customTelemetryInts);
        } else if (customTelemetryLongs != null) {
          ((TelemetryProvider) probe).fillTelemetryData(probeContext, customTelemetryLongs);
        }

        // Advances only for type-1 telemetries, so custom values must be in the same order as
        // those entries in the metadata.
        int customTelemetryIndex = 0;

        for (TelemetryGroup p : metaData.getTelemetries()) {
          if (p.getIndex() > -1) {
            int telemetryIndex = p.getIndex();
            switch(p.getType()) {
              case 1:
                int telemetryValue = 0;
                if (customTelemetryInts != null) {
                  telemetryValue = customTelemetryInts[customTelemetryIndex++];
                  // MIN_VALUE from the probe counts as no value and is recorded as 0. A long value
                  // is truncated to int.
                  if (telemetryValue == Integer.MIN_VALUE) {
                    telemetryValue = 0;
                  }
                } else if (customTelemetryLongs != null) {
                  long value = customTelemetryLongs[customTelemetryIndex++];
                  if (value == Long.MIN_VALUE) {
                    telemetryValue = 0;
                  } else {
                    telemetryValue = (int) value;
                  }
                }

                telemetryCounters[telemetryIndex].add(telemetryValue);
                break;
              case 2:
                telemetryCounters[telemetryIndex].add(eventsById == null ? 0 : eventsById.size());
                break;
              case 3:
                telemetryCounters[telemetryIndex].add(eventCounts.getAndSet(telemetryIndex, 0));
                break;
              case 4:
                telemetryCounters[telemetryIndex].add(valueSums.getAndSet(telemetryIndex, 0));
                break;
              case 5:
                // Example: 4 events with a total of 10 store 10 / 4 = 2 under integer division;
                // with no events, 0 is stored to avoid dividing by zero.
                int avgCount = eventCounts.getAndSet(telemetryIndex, 0);
                int total = valueTotals.getAndSet(telemetryIndex, 0);
                if (avgCount > 0) {
                  telemetryCounters[telemetryIndex].add(total / avgCount);
                } else {
                  telemetryCounters[telemetryIndex].add(0);
                }
                break;
              default:
                telemetryCounters[telemetryIndex].add(0);
            }
          }
        }
      }
    }
  }

  /**
   * Writes the series start, the telemetry series, and then each live and removed tracker prefixed
   * by true, ended by false. A saved capture clears the series, removed trackers and series start,
   * so the next capture starts fresh.
   */
  public void writeTrackers(DataOutputStream doutput, boolean saveCapture) throws IOException {
    doutput.writeInt(lastSample);
    writeTelemetry(doutput, telemetryCounters, saveCapture);

    if (saveCapture) {
      lastSample = 0;
    }

    synchronized (trackedInfos) {
      for (Tracker record : trackedInfos.values()) {
        doutput.writeBoolean(true);
        record.write(doutput, saveCapture);
      }

      for (Tracker record :  removedTrackers) {
        doutput.writeBoolean(true);
        record.write(doutput, saveCapture);
      }

      if (saveCapture) {
        removedTrackers.clear();
      }

      doutput.writeBoolean(false);
    }
  }

  /**
   * Reads the format writeTelemetry produces: a count of series, then per series its length
   * followed by that many ints.
   */
  public static GrowableIntArray[] readTelemetry(DataInput in) throws IOException {
    int length = in.readInt();
    GrowableIntArray[] counters = new GrowableIntArray[length];
    for (int i = 0; i < length; i++) {
      int entries = in.readInt();
      counters[i] = new GrowableIntArray(entries);
      for (int j = 0; j < entries; ++j) {
        counters[i].add(in.readInt());
      }
    }
    return counters;
  }

  /**
   * A null array is written as a count of 0, which readTelemetry turns into an empty array. With
   * saveCapture, each series is cleared right after it is written.
   */
  public static void writeTelemetry(DataOutput out, GrowableIntArray[] telemetryCounters, boolean saveCapture) throws IOException {
    if (telemetryCounters == null) {
      out.writeInt(0);
    } else {
      out.writeInt(telemetryCounters.length);
      for (GrowableIntArray telemetries : telemetryCounters) {
        out.writeInt(telemetries.size());
        for (int j = 0; j < telemetries.size(); ++j) {
          out.writeInt(telemetries.get(j));
        }

        if (saveCapture) {
          telemetries.clear();
        }
      }
    }
  }

  /**
   * && binds tighter than ||, so this is true when the first telemetry series has values, or any
   * tracker is live or removed.
   */
  public boolean hasData() {
    return telemetryCounters != null
      && telemetryCounters.length > 0
      && telemetryCounters[0] != null
      && telemetryCounters[0].size() > 0 ||
    trackedInfos.size() > 0 ||
    removedTrackers.size() > 0;
  }

  /**
   * The initial check reports whether recording was ever started. Later checks report ongoing
   * recording or an unreported change.
   */
  public boolean hasPendingData(boolean initial) {
    if (initial) {
      return startedRecording;
    }
    return recording || dirty;
  }

  /**
   * The initial state is the four one-way started flags. Later states send current and last
   * values. A short of 1 or 0 tells the reader whether the deferred pair follows, which only
   * happens when special event metadata exists. Reporting clears the dirty and last-events flags,
   * so a change is reported once.
   */
  public void writeState(DataOutputStream out, boolean initial) throws IOException {
    if (initial) {
      out.writeBoolean(startedRecording);
      out.writeBoolean(eventsStarted);
      out.writeBoolean(deferredStarted);
      out.writeBoolean(trackingUsed);
    } else {
      out.writeBoolean(recording);
      out.writeBoolean(dirty);

      out.writeBoolean(eventsEnabled);
      out.writeBoolean(lastEventsEnabled);

      if (metaData != null && metaData.getSpecialEventMetaData().size() > 0) {
        out.writeShort(1);
        out.writeBoolean(deferredMode);

        out.writeBoolean(lastDeferredMode);
      } else {
        out.writeShort(0);
      }

      dirty = false;
      lastEventsEnabled = false;
    }

  }

  public void clearPayloads() {
    synchronized (lock) {
      payloads.clear();
      overflowPayloads = new BasePayloadInfo[0];
    }
  }

  /**
   * The overflow array reference is read once, so a concurrent consolidation cannot swap it while
   * the listener runs.
   */
  public void forEachPayload(PayloadListener listener) {
    for (BasePayloadInfo payloadInfo : payloads.values()) {
      listener.onPayload(payloadInfo);
    }

    BasePayloadInfo[] overflowPayloads = this.overflowPayloads;
    for (BasePayloadInfo overflowPayload : overflowPayloads) {
      listener.onPayload(overflowPayload);
    }
  }

  /**
   * Writes stored payloads, then overflow payloads, then false as the list end and a flag for
   * whether overflow exists.
   */
  public void writePayloads(DataOutputStream out) throws IOException {
    for (BasePayloadInfo payloadInfo : payloads.values()) {
      writePayload(out, payloadInfo);
    }

    BasePayloadInfo[] overflowPayloads = this.overflowPayloads;
    for (BasePayloadInfo overflowPayload : overflowPayloads) {
      writePayload(out, overflowPayload);
    }

    out.writeBoolean(false);// end of list
    out.writeBoolean(hasOverflow());// whether consolidated payloads exist
  }

  /**
   * Payloads with a count of 0 or less are skipped entirely. Reads metaData without a null check.
   */
  private void writePayload(DataOutputStream out, BasePayloadInfo payloadInfo) throws IOException {
    if (payloadInfo.getCount() > 0) {
      out.writeBoolean(true);
      payloadInfo.save(out, metaData.isSecondaryPayloads());
    }
  }

  /**
   * Builds a map from each remapped key to the native id at the same position, so both arrays must
   * have equal length. A lookup result of 0 is taken to mean no new id. Deferred payloads of async
   * probes are never remapped.
   */
  public void remapCallTrees(int[] remappedKeys, int[] nativeKeyIds, boolean saveCapture) {

    IntToIntMap p = new IntToIntHashMap();
    for (int i = 0; i < remappedKeys.length; i++) {
      p.put(remappedKeys[i], nativeKeyIds[i]);
    }

    List<BasePayloadInfo> remapped = new ArrayList<BasePayloadInfo>();

    for (Iterator<BasePayloadInfo> iterator = payloads.values().iterator(); iterator.hasNext();) {
      BasePayloadInfo blob = iterator.next();
      if (blob != null && ! (async && blob.isDeferred())) {
        int newId = p.get(blob.getCallTreeId());
        // The payload leaves the map before its call tree id changes and goes back afterwards, so
        // the map never holds an entry whose key was changed while stored.
        if (newId != 0) {
          iterator.remove();
          blob.setCallTreeId(newId);
          remapped.add(blob);
        }
      }
    }

    for (int i=0;i < remapped.size();i++){
      BasePayloadInfo current = remapped.get(i);
      // In a saved capture, reinserted payloads merge with equal ones already stored. Otherwise
      // put overwrites any equal entry. Neither path checks capacity.
      if (saveCapture) {
        storePayload(current, false);
      } else {
        payloads.put(current, current);
      }
    }

  }

  public void setFlushAsync(boolean flushAsync) {
    this.flushAsync = flushAsync;
  }

  /**
   * New payloads get the map when they are first stored, and payloads already stored get it here.
   */
  public void setDescriptors(ConcurrentHashMap<String, ProfileNode> strings) {
    this.descriptorMap = strings;

    for (BasePayloadInfo payloadInfo : payloads.values()) {
      payloadInfo.addAllDescriptors(strings);
    }

  }

  public void clearDescriptors() {
    this.descriptorMap = null;
  }

  public boolean isSampleOnly() {
    return sampleOnly;
  }

  public void setSampleOnly(boolean sampleOnly) {
    this.sampleOnly = sampleOnly;
  }


  public boolean isIgnoreEvents() {
    return ignoreEvents;
  }

  public void setIgnoreEvents(boolean ignoreEvents) {
    this.ignoreEvents = ignoreEvents;
  }

  /**
   * Does nothing until recording has created the start snapshot. Otherwise it moves the thread
   * manager's buffered events for this probe into the snapshot under the lock.
   */
  public void collectEvents(ZendeNoThreadManager threadManager) {
    synchronized (lock) {
      if (startSnapshot != null) {
        // we will also add everything which has been collected for this probe into the same list
        com.zendeno.agent.probe.structures.EventBuffer removed = threadManager.removeEvents(this);
        if (removed != null) {
          for (com.zendeno.agent.probe.events.BaseEvent event : removed) {
            startSnapshot.add(event);
          }
        }
      }
    }

  }

  /**
   * Zeroing the event cap makes buffers created by a later start hold no events, and setEventCap
   * ignores changes while stopped.
   */
  public void setStopped(boolean stopped) {
    this.stopped = stopped;
    this.eventCap = 0;
  }

  public void setSumOnly(boolean sumOnly) {
    this.sumOnly = sumOnly;
  }

  public void setHeapDumpEnabled(boolean enabled) {
    heapDumpEnabled = enabled;
  }

  /**
   * Stores the entry only when the object has none yet, and returns whether it did. The check and
   * the store are separate map calls.
   */
  public boolean putIfAbsentEntry(Object sp, com.zendeno.agent.probe.structures.RecordEntry record) {
    if (entriesByObject.get(sp) == null) {
      entriesByObject.put(sp, record);
      return true;
    }
    return false;
  }

  /**
   * Also resets the shared current capacity, undoing any growth from earlier consolidations.
   */
  public static void setDefaultCapacity(int defaultCapacity) {
    PayloadRecorder.defaultCapacity = defaultCapacity;
    PayloadRecorder.currentCapacity = defaultCapacity;
  }

  public static void setCallTreeMode(boolean callTreeMode) {
    PayloadRecorder.callTreeMode = callTreeMode;
  }

  public static int getDefaultCapacity() {
    return defaultCapacity;
  }

  public static boolean isCallTreeMode() {
    return callTreeMode;
  }

  public void setConsolidationDisabled(boolean consolidationDisabled) {
    this.consolidationDisabled = consolidationDisabled;
  }

  public interface PayloadListener {
    void onPayload(BasePayloadInfo payloadInfo);
  }

  /**
   * Collects event ids and their sums in two parallel lists, so the entries at equal positions
   * belong together. The filter decides which ids are accepted.
   */
  public static class SumCollector {
    private IntFilter filter;

    private IntCollector counts = new GrowableIntArray();

    private LongCollector sums = new GrowableLongArray();

    public SumCollector(IntFilter filter) {
      this.filter = filter;
    }

    public IntCollector getCounts() {
      return counts;
    }

    public LongCollector getSums() {
      return sums;
    }

    public void accumulate(com.zendeno.agent.probe.events.BaseEvent event) {

      int id = event.getId();

      // Events with a zero sum or id 0 are skipped before the filter is asked.
      if (event.getSumValue() != 0 && id != 0 && accepts(id)) {
        add(id, event.getSumValue());
      }

    }

    public void add(int id, long sum) {
      counts.add(id);
      sums.add(sum);
    }

    public boolean accepts(int id) {
      return filter.matches(id);
    }
  }

  /**
   * Mutable per-descriptor running total used only while consolidating.
   */
  private static class SumHolder {
    long total;
    @Override
    public String toString() {
      return String.valueOf(total);
    }
  }

  /**
   * Fallback for probes that are not AbstractProbe: opens every event through the probe context
   * with a fixed placeholder description.
   */
  private class  DefaultEventCreator extends EventCreator {
    @Override
    public ProbeEvent createEvent(Object payloadInfo, com.zendeno.agent.probe.structures.EventRecord record) {
      return probeContext.createOpenEvent("<no creation info available>", record);
    }
  }


  /**
   * lookupOrCreate calls createEvent once per new record, and clear only after the event was
   * attached. A null return marks the object unresolved.
   */
  public static abstract class EventCreator {

    public abstract ProbeEvent createEvent(Object baseObject, com.zendeno.agent.probe.structures.EventRecord record);

    public void clear() {}
  }

  /**
   * Overflow payload under the consolidated-entries node. It reports the type given at
   * construction, so consolidated payloads keep the type of the payloads merged into them.
   */
  public static class TypedPayload extends BasePayloadInfo {
    private final int type;

    public TypedPayload(int type) {
      super(ProfileNode.CONSOLIDATED_ENTRIES);
      this.type = type;
    }

    @Override
    public int getType() {
      return type;
    }
  }
}
