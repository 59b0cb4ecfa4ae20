/*
 * Holds the contents of one saved profiling session: description, sample count, threads and
 * monitors, telemetry feeds, custom telemetry, probe data, call traces, raw stack records, agent
 * method data and GC statistics. It also moves all of this to and from a binary stream. readFrom
 * resets the per-session data, then reads either a short header or a full body whose sections
 * depend on the stream version, and finally notifies the SnapshotListener. write can let the
 * listener refill the snapshot first, then emits the body sections in the order readBody consumes
 * them, in the layout read for version 66 and later. load and reload read no stream: they only
 * reset, mark the snapshot loaded and notify.
 */
package com.zendeno.core.profile;

import com.zendeno.core.model.ModelListener;
import com.zendeno.agent.complexity.ComplexityMethodData;
import com.zendeno.agent.probe.FrontendProbeMetaData;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.io.codec.StreamCodec;
import com.zendeno.core.engine.ReadContext;
import com.zendeno.agent.probe.ProbeDescriptor;
import it.unimi.dsi.fastutil.longs.Long2LongMap;
import com.zendeno.core.client.ClientBase;
import com.zendeno.core.client.ProfilerLoader;
import com.zendeno.core.frontend.settings.GlobalSettings;
import com.zendeno.core.calltree.request.LoadInfo;
import com.zendeno.core.data.GCUpdateData;
import com.zendeno.core.snapshot.TraceData;
import com.zendeno.core.model.ArrayTable;
import com.zendeno.core.model.LegacyItem;
import com.zendeno.core.heap2.GarbageCollection;
import com.zendeno.core.model.MonitorEvent;
import com.zendeno.core.model.ThreadStack;
import com.zendeno.core.model.TimelineMarker;
import com.zendeno.core.d.telemetry.AggregateTelemetrySeries;
import com.zendeno.core.d.telemetry.ClassTrackerSeries;
import com.zendeno.core.d.telemetry.CustomTelemetrySeries;
import com.zendeno.core.d.telemetry.MetricSeries;
import com.zendeno.core.d.telemetry.TelemetryType;
import com.zendeno.core.messages.SessionParameters;
import com.zendeno.core.util.DataInputReader;
import com.zendeno.core.util.DataOutputWriter;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GcSnapshot {
  /**
   * Set to true by load and reload. readFrom sets it to its leading flag, so a full body read
   * leaves it false.
   */
  private boolean loaded = false;
  private SnapshotListener listener;
  private ModelListener context;
  private int sessionId;
  private String description;
  private int sampleCount;
  private List<TimelineMarker> records;
  private boolean recording;
  private boolean paused;
  private List<ObjectRecord> threads;
  private List<LegacyItem> monitors;
  /**
   * Indexed by TelemetryType ordinal and sized in the constructor. It is filled only by
   * resetState, so every slot is null until a load, reload, readFrom or listener-driven write
   * runs.
   */
  private MetricSeries[] feeds;
  private List<CustomTelemetrySeries> samples;
  private Map<String, MetaData> probes;
  private List<ClassTrackerSeries> events;
  private TraceData callTree;
  private List<ThreadStack> rawRecords;
  /**
   * Starts as an empty list so writeAgentEvents can write a zero count when no agent data has been
   * read.
   */
  private List<ComplexityMethodData> agentEvents = new ArrayList<>();
  private final Map<String, String> attributes = new HashMap<>();
  /**
   * Replaced as a whole by readStatistics for version 66 and later. Older streams keep this
   * initial instance.
   */
  private GCUpdateData summary = new GCUpdateData(null);
  /**
   * Each of the three accumulators may stay null. writeInfo and readInfo put a presence flag
   * before each one.
   */
  private LoadStats.Accumulator cpuInfo;
  private LoadStats.Accumulator memoryInfo;
  private LoadStats.Accumulator gcInfo;

  public GcSnapshot(SnapshotListener listener, ModelListener context) {
    this.listener = listener;
    this.context = context;
    records = new ArrayList<>();
    threads = new ArrayList<>();
    monitors = new ArrayList<>();
    probes = new HashMap<>();
    feeds = new MetricSeries[TelemetryType.defaultTypes().length];
  }

  public boolean isLoaded() {
    return loaded;
  }

  public int getSessionId() {
    return sessionId;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public int getSampleCount() {
    return sampleCount;
  }

  public void setSampleCount(int sampleCount) {
    this.sampleCount = sampleCount;
  }

  public boolean isRecording() {
    return recording;
  }

  public void setRecording(boolean recording) {
    this.recording = recording;
  }

  public boolean isPaused() {
    return paused;
  }

  public void setPaused(boolean paused) {
    this.paused = paused;
  }

  public List<ObjectRecord> getThreads() {
    return threads;
  }

  public List<LegacyItem> getMonitors() {
    return monitors;
  }

  /**
   * Linear scan that returns the first thread whose record carries the id, or null. Ids from
   * streams before version 66 were already translated through the id map when read.
   */
  public ObjectRecord findThread(long threadId) {
    for (ObjectRecord threadObject : threads) {
      if (threadObject.getRecord().getThreadId() == threadId) {
        return threadObject;
      }
    }
    return null;
  }

  public MetricSeries[] getFeeds() {
    return feeds;
  }

  public List<CustomTelemetrySeries> getSamples() {
    return samples;
  }

  public void setSamples(List<CustomTelemetrySeries> samples) {
    this.samples = samples;
  }

  public List<ClassTrackerSeries> getEvents() {
    return events;
  }

  public void setEvents(List<ClassTrackerSeries> events) {
    this.events = events;
  }

  public void setCallTree(TraceData records) {
    this.callTree = records;
  }

  public TraceData getCallTree() {
    return callTree;
  }

  public GCUpdateData getSummary() {
    return summary;
  }

  public void setSummary(GCUpdateData summary) {
    this.summary = summary;
  }

  public LoadStats.Accumulator getCpuInfo() {
    return cpuInfo;
  }

  public void setCpuInfo(LoadStats.Accumulator cpuInfo) {
    this.cpuInfo = cpuInfo;
  }

  public LoadStats.Accumulator getMemoryInfo() {
    return memoryInfo;
  }

  public void setMemoryInfo(LoadStats.Accumulator memoryInfo) {
    this.memoryInfo = memoryInfo;
  }

  public LoadStats.Accumulator getGcInfo() {
    return gcInfo;
  }

  public void setGcInfo(LoadStats.Accumulator gcInfo) {
    this.gcInfo = gcInfo;
  }

  public List<TimelineMarker> getRecords() {
    return records;
  }

  public List<ComplexityMethodData> getAgentEvents() {
    return agentEvents;
  }

  public void setAgentEvents(List<ComplexityMethodData> agentEvents) {
    this.agentEvents = agentEvents;
  }

  /**
   * Reads nothing itself. It clears the per-session data, marks the snapshot loaded and passes the
   * loader to the listener, if any.
   */
  public void load(ProfilerLoader loader) throws IOException {
    resetState();
    loaded = true;
    if (listener != null) {
      listener.onSnapshotLoaded(this, loader);
    }
  }

  /**
   * Same steps as load.
   */
  public void reload(ProfilerLoader loader) throws IOException {
    resetState();
    loaded = true;
    if (listener != null) {
      listener.onSnapshotLoaded(this, loader);
    }
  }

  /**
   * The leading boolean picks the form. True means only the header follows (attributes, session
   * id, description, sample count) and the snapshot counts as loaded. False means a full body like
   * the one write produces. map translates ids stored in the stream, and the listener is notified
   * in both cases.
   */
  public void readFrom(DataInput in, int version, Long2LongMap map, ProfilerLoader loader) throws IOException {
    resetState();
    loaded = in.readBoolean();
    if (loaded) {
      readHeader(in, version);
    } else {
      readBody(in, version, map, loader);
    }
    if (listener != null) {
      listener.onSnapshotLoaded(this, loader);
    }
  }

  private void readBody(DataInput in, int version, Long2LongMap map, ProfilerLoader loader) throws IOException {
    // Streams after version 38 store the description as length-prefixed UTF-8 bytes. Older ones
    // used readUTF's modified UTF-8, whose encoded length is limited to 65535 bytes.
    if (version > 38) {
      byte[] buffer = new byte[in.readInt()];
      in.readFully(buffer);
      description = new String(buffer, StandardCharsets.UTF_8);
    } else {
      description = in.readUTF();
    }
    sampleCount = in.readInt();
    // Reads the flag that writeRecordingFlag emits. When it is set, the loader reads the data that
    // follows it.
    if (version > 41) {
      readOptionalExtension(in, version, loader);
    }
    if (version > 15) {
      readCallTree(in, map, version);
      // The loader's snapshot reader consumes its own section right after the call traces,
      // matching client.getSnapshotReader().write in write.
      loader.getSnapshotReader().read(in, map, version);
    }
    if (version > 12) {
      readEvents(in, version);
    }
    readFlags(in, version);
    readThreadsAndMonitors(in, version, map);
    if (version >= 43) {
      readRawRecords(in, map, version);
    }
    if (version > 29) {
      // For versions above 29 the loader must be a ClientBase. Any other loader type makes this
      // cast throw ClassCastException.
      readProbes(in, version, map, (ClientBase) loader);
    }
    // Relies on resetState at the start of readFrom having filled every feed slot.
    readFeeds(in, version);
    // Timeline markers are appended to records, which resetState emptied first.
    int numRecords = in.readInt();
    for (int i = 0; i < numRecords; i++) {
      TimelineMarker record = new TimelineMarker();
      record.readFrom(in);
      records.add(record);
    }
    if (version >= 56) {
      readAgentEvents(in, version);
    }
    if (version >= 66) {
      readStatistics(in, version);
    }
  }

  private void readHeader(DataInput in, int version) throws IOException {
    // Session attributes come first, then the session id. This header form is never produced by
    // write, which always writes the body form.
    SessionParameters.read(attributes, new DataInputReader(in, 0), version);
    sessionId = in.readInt();
    byte[] buffer = new byte[in.readInt()];
    in.readFully(buffer);
    description = new String(buffer, StandardCharsets.UTF_8);
    // drop anything before the XML declaration
    int xmlStart = description.indexOf("<?xml");
    // A declaration at index 0 needs no trimming, and a missing one (-1) leaves the text whole.
    // For "ab<?xml ...", the result starts at index 2.
    if (xmlStart > 0) {
      description = description.substring(xmlStart);
    }
    sampleCount = in.readInt();
  }

  private void readCallTree(DataInput in, Long2LongMap map, int version) throws IOException {
    // A zero count leaves callTree as it was. Otherwise the traces are read with ids translated
    // through map.
    int n = in.readInt();
    if (n > 0) {
      MonitorEvent[] events = new MonitorEvent[n];
      TraceData.TraceFactory factory = TraceData.getTraceFactory();
      for (int i = 0; i < n; i++) {
        MonitorEvent record = factory.createTrace();
        record.readFrom(in, contextOf(map), version);
        events[i] = record;
      }
      // Streams older than version 66 carry no index list, so TraceData gets an empty array.
      // writeCallTree writes a null index list as a zero count, which reads back the same way.
      int[] indexes = new int[0];
      if (version >= 66) {
        int nr = in.readInt();
        indexes = new int[nr];
        for (int i = 0; i < nr; i++) {
          indexes[i] = in.readInt();
        }
      }
      callTree = new TraceData(events, indexes);
    }
  }

  private void readEvents(DataInput in, int version) throws IOException {
    // A false flag means no class-tracker series were saved, and events keeps its previous value.
    // writeEvents emits false exactly when events is null.
    if (in.readBoolean()) {
      events = new ArrayList<>();
      int numSeries = in.readInt();
      for (int i = 0; i < numSeries; i++) {
        ClassTrackerSeries series = new ClassTrackerSeries(context);
        series.read(in, version);
        events.add(series);
      }
    }
  }

  private void readFlags(DataInput in, int version) throws IOException {
    recording = in.readBoolean();
    paused = in.readBoolean();
    // Streams before version 43 carry a third flag, which is read and discarded.
    if (version < 43) {
      in.readBoolean();
    }
  }

  /**
   * Maps ids through the given map while reading; unmap is not needed for that.
   */
  private static ReadContext contextOf(final Long2LongMap map) {
    return new ReadContext() {
      @Override
      public long map(long key) {
        return map.get(key);
      }
    };
  }

  private void readThreadsAndMonitors(DataInput in, int version, Long2LongMap map) throws IOException {
    // skip unused fields
    if (version < 30) {
      in.readLong();
      in.readLong();
    }
    int numThreads = in.readInt();
    for (int i = 0; i < numThreads; i++) {
      long threadId = in.readLong();
      // Before version 66, thread ids are translated through map. From version 66 on they are used
      // as stored, which is how writeThreads writes them.
      if (version < 66) {
        threadId = map.get(threadId);
      }
      ObjectRecord threadObject = new ObjectRecord(threadId);
      threadObject.read(in, version);
      threads.add(threadObject);
    }
    // Monitors exist only in version 66 and later. They are appended to the existing list, which
    // resetState does not clear.
    if (version >= 66) {
      int numMonitors = in.readInt();
      for (int i = 0; i < numMonitors; i++) {
        monitors.add(LegacyItem.read(in));
      }
    }
  }

  private void readRawRecords(DataInput in, final Long2LongMap map, int version) throws IOException {
    // Unlike contextOf, this context rejects unmap. Any unmap call while reading a ThreadStack
    // throws UnsupportedOperationException.
    ReadContext unmapper = new ReadContext() {
      @Override
      public long map(long key) {
        return map.get(key);
      }

      @Override
      public long unmap(long key) {
        throw new UnsupportedOperationException();
      }
    };
    int numRecords = in.readInt();
    rawRecords = new ArrayList<>(numRecords);
    for (int i = 0; i < numRecords; i++) {
      ThreadStack record = new ThreadStack();
      record.readFrom(in, unmapper, version);
      rawRecords.add(record);
    }
  }

  /**
   * Returns the stored entry for key. A new entry is created and stored only when none exists and
   * config is non-null, so an unknown key with a null config yields null.
   */
  public MetaData getOrCreateProbe(String key, FrontendProbeMetaData config) {
    MetaData metaData = probes.get(key);
    if (metaData == null && config != null) {
      metaData = new MetaData(config);
      probes.put(key, metaData);
    }
    return metaData;
  }

  /**
   * Versions 38 and later start with the client's table. Keyed probe entries follow, and versions
   * 50 and later end with the probe descriptors that writeProbes collects.
   */
  private void readProbes(DataInput in, int version, Long2LongMap map, ClientBase client) throws IOException {
    if (version >= 38) {
      ((ArrayTable) client.getTable()).read(new DataInputReader(in, 8), version, contextOf(map));
    }
    int n = in.readInt();
    for (int i = 0; i < n; i++) {
      // Keys read here pass through resolveProbeName, while writeProbes writes keys unchanged.
      String key = FrontendProbeMetaData.resolveProbeName(in.readUTF());
      MetaData metaData = new MetaData();
      metaData.read(in, version, map, client);
      probes.put(key, metaData);
    }
    if (version >= 50) {
      ProbeHandler.readDescriptors(in, client);
    }
  }

  private void readFeeds(DataInput in, int version) throws IOException {
    // Only feeds whose type the stream version supports are read. Feeds are visited in ordinal
    // order, which fixes the order of their sections.
    for (MetricSeries feed : feeds) {
      if (feed.getType().isSupported(version)) {
        feed.read(in, version);
      }
    }
    if (version >= 43) {
      int size = in.readInt();
      samples = new ArrayList<>();
      for (int i = 0; i < size; i++) {
        // A leading boolean marks aggregate series, mirroring the instanceof check in writeFeeds.
        CustomTelemetrySeries holder = in.readBoolean() ? AggregateTelemetrySeries.read(context, in, version) : CustomTelemetrySeries.read(context, in, version);
        samples.add(holder);
      }
    }
  }

  private void readAgentEvents(DataInput in, int version) throws IOException {
    int size = in.readInt();
    agentEvents = new ArrayList<>(size);
    for (int i = 0; i < size; i++) {
      agentEvents.add(new ComplexityMethodData(in, version));
    }
  }

  private void readStatistics(DataInput in, int version) throws IOException {
    // Reads the GC collections, three nanosecond arrays, and the flag and configuration maps into
    // a new summary. Then it reads the optional cpu, memory and gc accumulators, in the same order
    // writeStatistics uses.
    int numCollections = in.readInt();
    List<GarbageCollection> collections = new LinkedList<>();
    for (int i = 0; i < numCollections; i++) {
      GarbageCollection collection = new GarbageCollection(in, version);
      collections.add(collection);
    }
    long[] newPauseNanos = StreamCodec.readLongArray(in);
    long[] newYoungCollectionNanos = StreamCodec.readLongArray(in);
    long[] newOldCollectionNanos = StreamCodec.readLongArray(in);
    Map flags = StreamCodec.readIntegerMap(in);
    Map configuration = StreamCodec.readByteMap(in);
    summary = new GCUpdateData(collections, flags, configuration, newPauseNanos, newYoungCollectionNanos, newOldCollectionNanos, false);
    cpuInfo = readInfo(in);
    memoryInfo = readInfo(in);
    gcInfo = readInfo(in);
  }

  private LoadStats.Accumulator readInfo(DataInput in) throws IOException {
    if (in.readBoolean()) {
      LoadStats.Accumulator info = new LoadStats.Accumulator();
      info.read(in);
      return info;
    } else {
      return null;
    }
  }

  private void writeStatistics(DataOutput out) throws IOException {
    out.writeInt(summary.getCollections().size());
    for (GarbageCollection collection : summary.getCollections()) {
      collection.writeTo(out);
    }
    StreamCodec.writeLongArray(out, summary.getNewPauseNanos());
    StreamCodec.writeLongArray(out, summary.getNewYoungCollectionNanos());
    StreamCodec.writeLongArray(out, summary.getNewOldCollectionNanos());
    StreamCodec.writeIntegerMap(out, summary.getFlags());
    StreamCodec.writeByteMap(out, summary.getConfiguration());
    writeInfo(cpuInfo, out);
    writeInfo(memoryInfo, out);
    writeInfo(gcInfo, out);
  }

  private void writeInfo(LoadStats.Accumulator value, DataOutput out) throws IOException {
    if (value != null) {
      out.writeBoolean(true);
      value.write(out);
    } else {
      out.writeBoolean(false);
    }
  }

  /**
   * With a listener present, the snapshot is reset and handed to onSnapshotUpdated before anything
   * is written. Without one, the current contents are written as they are. The section order must
   * stay in step with readBody.
   */
  public void write(ClientBase client, DataOutput out, boolean forRemoteProfiling) throws IOException {
    if (listener != null) {
      resetState();
      listener.onSnapshotUpdated(this);
    }
    // writeHeader emits false as the leading flag, so readFrom takes the body path for this
    // output.
    writeHeader(out);
    writeRecordingFlag(out, forRemoteProfiling);
    writeCallTree(out);
    client.getSnapshotReader().write(out);
    writeEvents(out);
    writeFlags(out);
    writeThreads(out);
    writeRawRecords(out);
    writeProbes(client, out);
    writeFeeds(out);
    writeRecords(out);
    writeAgentEvents(out);
    writeStatistics(out);
  }

  /**
   * This boolean sits where readOptionalExtension in readBody expects its flag. When it is true,
   * the global settings follow.
   */
  protected void writeRecordingFlag(DataOutput out, boolean forRemoteProfiling) throws IOException {
    out.writeBoolean(forRemoteProfiling);
    if (forRemoteProfiling) {
      GlobalSettings.getInstance().write(out);
    }
  }

  private void readOptionalExtension(DataInput in, int version, ProfilerLoader loader) throws IOException {
    if (in.readBoolean()) {
      loader.readResponse(in, version);
    }
  }

  private void writeHeader(DataOutput out) throws IOException {
    out.writeBoolean(false);
    // description must be non-null here, because calling getBytes on null throws
    // NullPointerException.
    byte[] buffer = description.getBytes(StandardCharsets.UTF_8);
    out.writeInt(buffer.length);
    out.write(buffer);
    out.writeInt(sampleCount);
  }

  private void writeCallTree(DataOutput out) throws IOException {
    MonitorEvent[] buffer = null;
    TraceData tree = callTree;
    if (tree != null) {
      buffer = tree.getTraces();
    }
    // A missing tree and a null trace array both write count 0, which readCallTree reads as no
    // call tree.
    int n = buffer == null ? 0 : buffer.length;
    out.writeInt(n);
    if (n > 0) {
      for (MonitorEvent trace : buffer) {
        trace.writeTo(out);
      }
      int[] indexes = tree.getIndexes();
      if (indexes == null) {
        out.writeInt(0);
      } else {
        out.writeInt(indexes.length);
        for (int index : indexes) {
          out.writeInt(index);
        }
      }
    }
  }

  private void writeEvents(DataOutput out) throws IOException {
    if (events == null) {
      out.writeBoolean(false);
    } else {
      out.writeBoolean(true);
      out.writeInt(events.size());
      for (ClassTrackerSeries event : events) {
        event.write(out);
      }
    }
  }

  private void writeFlags(DataOutput out) throws IOException {
    out.writeBoolean(recording);
    out.writeBoolean(paused);
  }

  private void writeThreads(DataOutput out) throws IOException {
    out.writeInt(threads.size());
    for (ObjectRecord threadObject : threads) {
      // Thread ids are written untranslated, matching the version-66 read path that uses them
      // directly.
      out.writeLong(threadObject.getRecord().getThreadId());
      threadObject.write(out);
    }
    out.writeInt(monitors.size());
    for (LegacyItem monitor : monitors) {
      monitor.write(out);
    }
  }

  private void writeRawRecords(DataOutput out) throws IOException {
    if (rawRecords == null) {
      out.writeInt(0);
    } else {
      out.writeInt(rawRecords.size());
      for (ThreadStack record : rawRecords) {
        record.writeTo(out);
      }
    }
  }

  private void writeProbes(ClientBase client, DataOutput out) throws IOException {
    ((ArrayTable) client.getTable()).write(new DataOutputWriter(out, 8));
    // Each MetaData adds the descriptors it refers to into this set during write2. The set is
    // written once after all entries, so equal descriptors appear a single time.
    Set<ProbeDescriptor> map = new HashSet<>();
    out.writeInt(probes.size());
    for (Map.Entry<String, MetaData> entry : probes.entrySet()) {
      out.writeUTF(entry.getKey());
      entry.getValue().write2(out, map);
    }
    ProbeHandler.writeDescriptors(out, map, false);
  }

  private void writeRecords(DataOutput out) throws IOException {
    out.writeInt(records.size());
    for (TimelineMarker record : records) {
      record.writeTo(out);
    }
  }

  private void writeAgentEvents(DataOutput out) throws IOException {
    out.writeInt(agentEvents.size());
    for (ComplexityMethodData event : agentEvents) {
      event.write(out);
    }
  }

  private void writeFeeds(DataOutput out) throws IOException {
    for (MetricSeries feed : feeds) {
      feed.write(out);
    }
    if (samples == null) {
      out.writeInt(0);
    } else {
      out.writeInt(samples.size());
      for (CustomTelemetrySeries holder : samples) {
        out.writeBoolean(holder instanceof AggregateTelemetrySeries);
        holder.write(out);
      }
    }
  }

  /**
   * Clears threads and timeline records, drops custom samples and installs fresh feeds for seven
   * telemetry types. Monitors, probes, events, call tree, raw records and statistics keep their
   * values.
   */
  private void resetState() {
    threads.clear();
    registerFeed(TelemetryType.HEAP_STATISTICS.createFeed(context));
    registerFeed(TelemetryType.OBJECT_STATISTICS.createFeed(context));
    registerFeed(TelemetryType.RECORDED_THROUGHPUT.createFeed(context));
    registerFeed(TelemetryType.CLASS_STATISTICS.createFeed(context));
    registerFeed(TelemetryType.THREAD_STATISTICS.createFeed(context));
    registerFeed(TelemetryType.GC_STATISTICS.createFeed(context));
    registerFeed(TelemetryType.CPU_LOAD.createFeed(context));
    // The registrations above must cover every slot of feeds, whose length comes from
    // TelemetryType.defaultTypes(). Otherwise this throws AssertionError.
    for (MetricSeries feed : feeds) {
      if (feed == null) {
        throw new AssertionError("feed cannot be null");
      }
    }
    samples = null;
    records.clear();
  }

  private void registerFeed(MetricSeries newFeed) {
    // A feed's slot is its type's ordinal, so registering the same type again replaces the
    // previous feed.
    feeds[newFeed.getType().ordinal()] = newFeed;
  }

  /**
   * Only fills in a missing context. A context passed to the constructor is kept.
   */
  public void initContext(ModelListener context) {
    if (this.context == null) {
      this.context = context;
    }
  }

  public void setRawRecords(List<ThreadStack> records) {
    this.rawRecords = records;
  }

  public List<ThreadStack> getRawRecords() {
    return rawRecords;
  }

  public Map<String, String> getAttributes() {
    return attributes;
  }
}
