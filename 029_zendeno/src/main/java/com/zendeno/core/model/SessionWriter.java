/*
 * Saves and restores a profiling session snapshot through DataOutput and DataInput: description
 * and flags, call tree, recordings, state flags, thread series, markers, probe data, chart feeds
 * and events, thread labels, tracks, GC summary, tree nodes, class samples and counters. readFrom
 * resets the per-session state and reads a mode flag. It then reads either a short XML header or
 * the full binary layout, whose sections are gated by the stream version, while write emits
 * sections in one fixed order. resetState rebuilds one chart feed per statistics type into the
 * feeds array, which readFeeds and writeFeeds walk by index. A SnapshotListener, when present, is
 * called after each read and before each write.
 */
package com.zendeno.core.model;

import it.unimi.dsi.fastutil.longs.Long2LongMap;
import com.zendeno.agent.complexity.ComplexityMethodData;
import com.zendeno.agent.io.codec.StreamCodec;
import com.zendeno.agent.probe.FrontendProbeMetaData;
import com.zendeno.agent.probe.NodeRegistry;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.core.analysis.BaseConnection;
import com.zendeno.core.analysis.LoadConnection;
import com.zendeno.core.data.ClassCountData;
import com.zendeno.core.data.ClassRegistry;
import com.zendeno.core.data.GCUpdateData;
import com.zendeno.core.data.ItemBatch;
import com.zendeno.core.b.mbean.EntryList;
import com.zendeno.core.messages.SessionParameters;
import com.zendeno.core.frontend.settings.GlobalSettings;
import com.zendeno.core.heap2.CallTreeNode2;
import com.zendeno.core.heap2.GarbageCollection;
import com.zendeno.core.heap2.SampleRecord;
import com.zendeno.core.heap2.TimedEntry;
import com.zendeno.core.heap2.TreeLabel;
import com.zendeno.core.engine.ReadContext;
import com.zendeno.core.model.stats.EventRecord;
import com.zendeno.core.model.stats.ExtendedEventRecord;
import com.zendeno.core.profile.LoadStats;
import com.zendeno.core.session.SessionSource;
import com.zendeno.core.monitor.charts.BaseChart;
import com.zendeno.core.monitor.charts.NamedChart;
import com.zendeno.core.monitor.charts.StatisticsType;
import com.zendeno.core.telemetry.ChartHost;
import com.zendeno.core.telemetry.ThreadSeries;
import com.zendeno.core.util.DataInputReader;
import com.zendeno.core.util.DataOutputWriter;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SessionWriter
{
    /**
     * Set by readFrom from the first boolean of the stream; it decides between readXmlHeader and
     * readBinary.
     */
    private boolean xmlMode = false;
    private int sampleCount;
    private String description;
    private int flags;
    private List<ComplexityMethodData> tracks = new ArrayList<ComplexityMethodData>();
    private List<ClassCountData.Entry> samples = new ArrayList<ClassCountData.Entry>();
    private List<EntryList.Entry> counters = new ArrayList<EntryList.Entry>();
    private final Map<String, String> attributes = new HashMap<String, String>();
    private SnapshotListener listener;
    /**
     * Chart host passed to every feed, recording and event created here; it can be null until
     * setContextIfAbsent supplies one.
     */
    private ChartHost context;
    private boolean enabled;
    private boolean active;
    private boolean truncated;
    /**
     * Cleared by resetState and refilled by readRecords, so it holds only the last read's thread
     * series.
     */
    private List<ThreadSeries> records;
    /**
     * One slot per visible statistics type, indexed by the type's ordinal; resetState fills every
     * slot before any read or write that uses them.
     */
    private BaseChart[] feeds;
    private List<EventRecord> events;
    private List<TreeLabel> threads;
    /**
     * Keyed by probe name; a HashMap, so writeProbes emits probes in no fixed order.
     */
    private Map<String, ProbeData> probes;
    private List<NamedChart> recordings;
    private ItemBatch callTree;
    /**
     * Starts as an empty-collection summary so writeSummary has something to write when no summary
     * was read.
     */
    private GCUpdateData summary = new GCUpdateData(null);
    private LoadStats.Accumulator primarySettings;
    private LoadStats.Accumulator secondarySettings;
    private LoadStats.Accumulator tertiarySettings;
    private List<CallTreeNode2> treeNodes = new ArrayList<CallTreeNode2>();
    /**
     * Stays null until readMarkers or setMarkers; writeMarkers writes a null list as a zero count.
     */
    private List<TimedEntry> markers;

    public SessionWriter(SnapshotListener listener, ChartHost context)
    {
        this.listener = listener;
        this.context = context;
        threads = new ArrayList<TreeLabel>();
        records = new ArrayList<ThreadSeries>();
        probes = new HashMap<String, ProbeData>();
        // The array is sized from StatisticsType.getVisibleTypes() so registerFeed can index by ordinal.
        // With seven types, the slots are 0 to 6.
        feeds = new BaseChart[StatisticsType.getVisibleTypes().length];
    }

    public boolean isXmlMode()
    {
        return xmlMode;
    }

    public int getSampleCount()
    {
        return sampleCount;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public int getFlags()
    {
        return flags;
    }

    public void setFlags(int flags)
    {
        this.flags = flags;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public boolean isActive()
    {
        return active;
    }

    public void setActive(boolean active)
    {
        this.active = active;
    }

    public boolean isTruncated() {
        return truncated;
    }

    public List<ThreadSeries> getRecords()
    {
        return records;
    }

    /**
     * Returns the existing probe for the key; a new one is created and stored only when none
     * exists and meta is non-null, so a null meta for an unknown key returns null.
     */
    public ProbeData getOrCreateProbe(String key, FrontendProbeMetaData meta)
    {
        ProbeData data = probes.get(key);
        if (data == null && meta != null) {
            data = new ProbeData(meta);
            probes.put(key, data);
        }
        return data;
    }

    public BaseChart[] getFeeds()
    {
        return feeds;
    }

    public List<EventRecord> getEvents()
    {
        return events;
    }

    public void setEvents(List<EventRecord> events)
    {
        this.events = events;
    }

    public List<NamedChart> getRecordings()
    {
        return recordings;
    }

    public void setRecordings(List<NamedChart> recordings)
    {
        this.recordings = recordings;
    }

    public void setCallTree(ItemBatch callTree)
    {
        this.callTree = callTree;
    }

    public ItemBatch getCallTree()
    {
        return callTree;
    }

    public GCUpdateData getSummary()
    {
        return summary;
    }

    public void setSummary(GCUpdateData summary)
    {
        this.summary = summary;
    }

    public LoadStats.Accumulator getPrimarySettings()
    {
        return primarySettings;
    }

    public void setPrimarySettings(LoadStats.Accumulator primarySettings)
    {
        this.primarySettings = primarySettings;
    }

    public LoadStats.Accumulator getSecondarySettings()
    {
        return secondarySettings;
    }

    public void setSecondarySettings(LoadStats.Accumulator secondarySettings)
    {
        this.secondarySettings = secondarySettings;
    }

    public LoadStats.Accumulator getTertiarySettings()
    {
        return tertiarySettings;
    }

    public void setTertiarySettings(LoadStats.Accumulator tertiarySettings)
    {
        this.tertiarySettings = tertiarySettings;
    }

    public List<TreeLabel> getThreads()
    {
        return threads;
    }

    public List<ComplexityMethodData> getTracks()
    {
        return tracks;
    }

    public void setTracks(List<ComplexityMethodData> tracks)
    {
        this.tracks = tracks;
    }

    public List<ClassCountData.Entry> getSamples()
    {
        return samples;
    }

    public void setSamples(List<ClassCountData.Entry> samples)
    {
        this.samples = samples;
    }

    public List<EntryList.Entry> getCounters()
    {
        return counters;
    }

    public void setCounters(List<EntryList.Entry> counters)
    {
        this.counters = counters;
    }

    public List<CallTreeNode2> getTreeNodes()
    {
        return treeNodes;
    }

    public void setTreeNodes(List<CallTreeNode2> treeNodes)
    {
        this.treeNodes = treeNodes;
    }

    /**
     * Resets feeds, records, events and threads and notifies the listener without reading any
     * stream, so the listener fills the snapshot itself.
     */
    public void beginXmlLoad(LoadConnection conn) throws IOException
    {
        resetState();
        xmlMode = true;
        if (listener != null) {
            listener.afterRead(this, conn);
        }
    }

    public void beginBinaryLoad(LoadConnection conn) throws IOException
    {
        resetState();
        xmlMode = true;
        if (listener != null) {
            listener.afterRead(this, conn);
        }
    }

    /**
     * resetState runs first so feeds exist for readFeeds and no records or threads from an earlier
     * load remain.
     */
    public void readFrom(DataInput in, int version, final Long2LongMap remapper, LoadConnection conn) throws IOException
    {
        resetState();
        xmlMode = in.readBoolean();
        if (xmlMode) {
            readXmlHeader(in, version);
        }
        else {
            readBinary(in, version, remapper, conn);
        }
        if (listener != null) {
            listener.afterRead(this, conn);
        }
    }

    private void readBinary(DataInput in, int version, Long2LongMap remapper, LoadConnection conn) throws IOException
    {
        if (version > 38) {
            // From version 39 the description is a length-prefixed UTF-8 byte array. Older streams
            // use readUTF's two-byte-length modified UTF-8 form.
            byte[] bytes = readBytes(in, in.readInt());
            description = new String(bytes, StandardCharsets.UTF_8);
        }
        else {
            description = in.readUTF();
        }
        flags = in.readInt();
        // This local ReadContext shadows the ChartHost field; markers, tree nodes and samples use
        // it, while recordings and events use the field.
        ReadContext context = createReadContext(remapper);
        if (version > 41) {
            readTruncated(in, version, conn);
        }
        if (version > 15) {
            readCallTree(in, remapper, version);
            // The connection's snapshot state follows the call tree directly and shares its
            // version gate (16 and up).
            conn.getSnapshotState().read(in, remapper, version);
        }
        if (version > 12) {
            readRecordings(in, version);
        }
        readState(in, version);
        readRecords(in, version, remapper);
        if (version >= 43) {
            readMarkers(in, context, version);
        }
        if (version > 29) {
            // The connection is cast to BaseConnection because ProbeData reading and the call tree
            // builder need it.
            readProbes(in, version, remapper, (BaseConnection) conn);
        }
        readFeeds(in, version);
        int count = in.readInt();
        // Thread labels are read inline, one TreeLabel per stored count, appended to the list
        // cleared by resetState.
        for (int i = 0; i < count; i++) {
            TreeLabel label = new TreeLabel();
            label.readFields(in);
            threads.add(label);
        }
        if (version >= 56) {
            readTracks(in, version);
        }
        if (version >= 66) {
            readSummary(in, version);
        }
        if (version >= 67) {
            // The connection serves as the node registry for tree nodes, and its class registry
            // resolves sample classes.
            readTreeNodes(in, context, conn, version);
            readSamples(in, context, conn.getClassRegistry(), version);
            readCounters(in, version);
        }
    }

    private void readXmlHeader(DataInput in, int version) throws IOException
    {
        // Session parameters fill the attributes map, which is never cleared, so keys from earlier
        // loads remain unless overwritten.
        SessionParameters.read(attributes, new DataInputReader(in, 0), version);
        sampleCount = in.readInt();
        byte[] bytes = readBytes(in, in.readInt());
        description = new String(bytes, StandardCharsets.UTF_8);

        // drop anything before the XML declaration
        int idx = description.indexOf("<?xml");
        // Only a declaration found after position 0 causes a cut. A declaration at the start (0)
        // or a missing one (-1) leaves the description unchanged; with five junk characters first,
        // idx is 5 and those five are dropped.
        if (idx > 0) {
            description = description.substring(idx);
        }

        flags = in.readInt();
    }

    private void readCallTree(DataInput in, Long2LongMap remapper, int version) throws IOException
    {
        int count = in.readInt();
        // A count of zero or less leaves callTree as it was; resetState does not clear it.
        if (count > 0) {
            List<SampleRecord> list = new ArrayList<SampleRecord>();
            ItemBatch.ItemFactory factory = ItemBatch.getFactory();
            for (int i = 0; i < count; i++) {
                SampleRecord sample = factory.create();
                sample.readFrom(in, remapper, version);
                list.add(sample);
            }
            SampleRecord[] array = list.toArray(new SampleRecord[list.size()]);
            // Streams before version 66 carry no index array, so the batch gets an empty one.
            int[] indices = new int[0];
            if (version >= 66) {
                // The index count goes through readCount, so a negative value fails with
                // IOException before readIntArray sees it.
                count = readCount(in);
                indices = readIntArray(in, count);
            }
            callTree = new ItemBatch(array, indices);
        }
    }

    private static int readCount(DataInput in) throws IOException
    {
        int count = in.readInt();
        if (count < 0) {
            throw new IOException("Invalid count: " + count);
        }
        return count;
    }

    private static int[] readIntArray(DataInput in, int count) throws IOException
    {
        // The array starts at most 1024 long and doubles only as values arrive, capped at count.
        // For count 3000 it grows from 1024 to 2048 to 3000. A stored count larger than the stream
        // only costs memory for values actually read; a count of 0 returns an empty array.
        int[] values = new int[Math.min(count, 1024)];
        for (int i = 0; i < count; i++) {
            if (i == values.length) {
                values = Arrays.copyOf(values, (int) Math.min((long) count, values.length * 2L));
            }
            values[i] = in.readInt();
        }
        return values;
    }

    private static byte[] readBytes(DataInput in, int length) throws IOException
    {
        if (length < 0) {
            throw new IOException("Invalid length: " + length);
        }
        // Bytes are copied through a buffer of at most 8192, so a length of 20000 reads 8192, 8192
        // and 3616 bytes. A length of 0 skips the loop and returns an empty array, and readFully
        // throws EOFException if the stream ends early.
        byte[] chunk = new byte[Math.min(length, 8192)];
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunk.length);
        int remaining = length;
        while (remaining > 0) {
            int n = Math.min(remaining, chunk.length);
            in.readFully(chunk, 0, n);
            buffer.write(chunk, 0, n);
            remaining -= n;
        }
        return buffer.toByteArray();
    }

    private void readRecordings(DataInput in, int version) throws IOException
    {
        // A false flag leaves recordings at its previous value, since resetState does not touch
        // it.
        if (in.readBoolean()) {
            recordings = new ArrayList<NamedChart>();
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                // This uses the ChartHost field, not the ReadContext built in readBinary.
                NamedChart recording = new NamedChart(context);
                recording.read(in, version);
                recordings.add(recording);
            }
        }
    }

    private void readState(DataInput in, int version) throws IOException
    {
        enabled = in.readBoolean();
        active = in.readBoolean();
        if (version < 43) {
            // Streams before version 43 carry a third state boolean, which is read only to stay
            // aligned.
            in.readBoolean(); // obsolete flag
        }
    }

    private void readRecords(DataInput in, int version, Long2LongMap remapper) throws IOException
    {
        if (version < 30) {
            // Streams before version 30 hold two longs ahead of the record count; both are
            // discarded.
            in.readLong();
            in.readLong();
        }
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            long id = in.readLong();
            // Before version 66 stored ids pass through the remapper; newer ids are used as
            // stored.
            if (version < 66) {
                id = remapper.get(id);
            }
            ThreadSeries record = new ThreadSeries(id);
            record.readData(in, version);
            records.add(record);
        }
        // Versions 66 to 68 hold a list of legacy items after the records, consumed and discarded.
        if (version >= 66  && version < 69) {
            skipItems(in);
        }
    }

    private static void skipItems(DataInput in) throws IOException
    {
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            LegacyItem.read(in);
        }
    }

    private void readMarkers(DataInput in, ReadContext context, int version) throws IOException
    {
        int count = in.readInt();
        // A fresh list replaces any markers set earlier, even when the count is zero.
        markers = new ArrayList<TimedEntry>();
        for (int i = 0; i < count; i++) {
            TimedEntry entry = TimedEntry.read(in, context, version);
            markers.add(entry);
        }
    }

    private static ReadContext createReadContext(final Long2LongMap remapper)
    {
        return new ReadContext() {
            @Override
            public long map(long value)
            {
                return remapper.get(value);
            }

            @Override
            public long unmap(long value)
            {
                // The context is only for reading: map translates ids through the remapper, and
                // unmap is not supported.
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * From 38 on, the connection's call tree comes before the probes. Keys are normalized, so two stored names
     * that normalize alike leave only the later probe in the map.
     */
    private void readProbes(DataInput in, int version, Long2LongMap remapper, BaseConnection conn) throws IOException
    {
        if (version >= 38) {
            conn.getCallTreeBuilder().readTree(new DataInputReader(in, 8), version, remapper);
        }
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String key = FrontendProbeMetaData.resolveProbeName(in.readUTF());
            ProbeData probe = new ProbeData();
            probe.readFrom(in, version, remapper, conn, key);
            probes.put(key, probe);
        }
        // Only versions 50 to 68 carry probe descriptors after the probe list.
        if (version >= 50 && version < 69) {
            ProbeHandler.readDescriptors(in, conn);
        }
    }

    private void readFeeds(DataInput in, int version) throws IOException
    {
        // Feeds are read in array (ordinal) order, and a feed whose type is not supported by this
        // version reads nothing.
        for (BaseChart feed : feeds) {
            if (feed.getType().isSupported(version)) {
                feed.read(in, version);
            }
        }
        if (version >= 43) {
            int count = in.readInt();
            // From version 43 a boolean before each event selects the extended or plain form.
            // Older streams leave events null as resetState set it.
            events = new ArrayList<EventRecord>();
            for (int i = 0; i < count; i++) {
                EventRecord event;
                if (in.readBoolean()) {
                    event = ExtendedEventRecord.readExtended(context, in, version);
                }
                else {
                    event = EventRecord.read(context, in, version);
                }
                events.add(event);
            }
        }
    }

    private void readTracks(DataInput in, int version) throws IOException
    {
        int count = in.readInt();
        tracks = new ArrayList<ComplexityMethodData>();
        for (int i = 0; i < count; i++) {
            tracks.add(new ComplexityMethodData(in, version));
        }
    }

    private void readSummary(DataInput in, int version) throws IOException
    {
        int count = in.readInt();
        List<GarbageCollection> list = new LinkedList<GarbageCollection>();
        for (int i = 0; i < count; i++) {
            list.add(new GarbageCollection(in, version));
        }
        // The three nanosecond arrays, then the integer and byte maps, must keep this order
        // because writeSummary emits them the same way.
        long[] newPauseNanos = StreamCodec.readLongArray(in);
        long[] newYoungCollectionNanos = StreamCodec.readLongArray(in);
        long[] newOldCollectionNanos = StreamCodec.readLongArray(in);
        Map flags = StreamCodec.readIntegerMap(in);
        Map configuration = StreamCodec.readByteMap(in);
        summary = new GCUpdateData(list, flags, configuration, newPauseNanos, newYoungCollectionNanos, newOldCollectionNanos,
                false);
        // Each settings block is preceded by a presence flag, so a null accumulator round-trips as
        // null.
        primarySettings = readSettings(in);
        secondarySettings = readSettings(in);
        tertiarySettings = readSettings(in);
    }

    private void writeSummary(DataOutput out) throws IOException
    {
        out.writeInt(summary.getCollections().size());
        for (GarbageCollection collection : summary.getCollections()) {
            collection.writeTo(out);
        }
        StreamCodec.writeLongArray(out, summary.getNewPauseNanos());
        StreamCodec.writeLongArray(out, summary.getNewYoungCollectionNanos());
        StreamCodec.writeLongArray(out, summary.getNewOldCollectionNanos());
        StreamCodec.writeIntegerMap(out, summary.getFlags());
        StreamCodec.writeByteMap(out, summary.getConfiguration());
        writeSettings(primarySettings, out);
        writeSettings(secondarySettings, out);
        writeSettings(tertiarySettings, out);
    }

    private LoadStats.Accumulator readSettings(DataInput in) throws IOException
    {
        if (in.readBoolean()) {
            LoadStats.Accumulator settings = new LoadStats.Accumulator();
            settings.read(in);
            return settings;
        }
        return null;
    }

    private void writeSettings(LoadStats.Accumulator settings, DataOutput out) throws IOException
    {
        if (settings != null) {
            out.writeBoolean(true);
            settings.write(out);
        }
        else {
            out.writeBoolean(false);
        }
    }

    private void readTreeNodes(DataInput in, ReadContext readCtx, NodeRegistry registry, int version) throws IOException
    {
        // The reader wraps the same stream, so the count read directly from in is consumed before
        // any node.
        DataInputReader reader = new DataInputReader(in, 8);
        int count = in.readInt();
        treeNodes = new ArrayList<CallTreeNode2>();
        for (int i = 0; i < count; i++) {
            treeNodes.add(CallTreeNode2.readNode(reader, readCtx, registry, version));
        }
    }

    private void writeTreeNodes(DataOutput out) throws IOException
    {
        out.writeInt(treeNodes.size());
        DataOutputWriter writer = new DataOutputWriter(out, 8);
        for (CallTreeNode2 treeNode : treeNodes) {
            treeNode.writeTo(writer);
        }
    }

    private void readSamples(DataInput in, ReadContext readCtx, ClassRegistry registry, int version) throws IOException
    {
        DataInputReader reader = new DataInputReader(in, 8);
        int count = in.readInt();
        samples = new ArrayList<ClassCountData.Entry>();
        for (int i = 0; i < count; i++) {
            samples.add(new ClassCountData.Entry(reader, registry, readCtx, version));
        }
    }

    private void writeSamples(DataOutput out) throws IOException
    {
        out.writeInt(samples.size());
        DataOutputWriter writer = new DataOutputWriter(out, 8);
        for (ClassCountData.Entry sample : samples) {
            sample.write(writer);
        }
    }

    private void readCounters(DataInput in, int version) throws IOException
    {
        int count = in.readInt();
        counters = new ArrayList<EntryList.Entry>();
        for (int i = 0; i < count; i++) {
            counters.add(new EntryList.Entry(in, version));
        }
    }

    private void writeCounters(DataOutput out) throws IOException
    {
        out.writeInt(counters.size());
        for (EntryList.Entry counter : counters) {
            counter.writeTo(out);
        }
    }

    public void write(BaseConnection conn, DataOutput out, boolean xmlMode) throws IOException
    {
        // With a listener, resetState clears records, threads and events and rebuilds the feeds
        // before beforeWrite, so what the listener puts in is what gets written. Without one,
        // current contents go out as they are.
        if (listener != null) {
            resetState();
            listener.beforeWrite(this);
        }
        // The order of these calls fixes the stream layout; moving one shifts every later section
        // for the reader.
        writeDescription(out);
        writeMode(out, xmlMode);
        writeCallTree(out);
        conn.getSnapshotState().write(out);
        writeRecordings(out);
        writeState(out);
        writeRecords(out);
        writeMarkers(out);
        writeProbes(conn, out);
        writeFeeds(out);
        writeThreads(out);
        writeTracks(out);
        writeSummary(out);
        writeTreeNodes(out);
        writeSamples(out);
        writeCounters(out);
    }

    protected void writeMode(DataOutput out, boolean xmlMode) throws IOException
    {
        out.writeBoolean(xmlMode);
        if (xmlMode) {
            // In XML mode the global settings follow the mode flag directly.
            GlobalSettings.getInstance().write(out);
        }
    }

    private void readTruncated(DataInput in, int version, LoadConnection conn) throws IOException
    {
        truncated = in.readBoolean();
        // Only a truncated snapshot carries the extra block that the connection reads.
        if (truncated) {
            conn.readSpecial(in, version);
        }
    }

    private void writeDescription(DataOutput out) throws IOException
    {
        out.writeBoolean(false);
        // description must be set before writing; getBytes on a null description throws
        // NullPointerException.
        byte[] bytes = this.description.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
        out.writeInt(flags);
    }

    private void writeCallTree(DataOutput out) throws IOException
    {
        ItemBatch batch = callTree;
        SampleRecord[] array = batch != null ? batch.getItems() : null;
        int count = array == null ? 0 : array.length;
        // With no batch or no items the count is 0 and no index section follows, matching
        // readCallTree, which reads indices only when the count is positive.
        out.writeInt(count);
        if (count > 0) {
            for (SampleRecord sample : array) {
                sample.writeTo(out);
            }
            int[] indices = batch.getIndices();
            // A missing index array is written as length 0, which reads back as an empty array.
            if (indices == null) {
                out.writeInt(0);
            }
            else {
                out.writeInt(indices.length);
                for (int index : indices) {
                    out.writeInt(index);
                }
            }
        }
    }

    private void writeRecordings(DataOutput out) throws IOException
    {
        if (recordings == null) {
            out.writeBoolean(false);
        }
        else {
            out.writeBoolean(true);
            out.writeInt(recordings.size());
            for (NamedChart recording : recordings) {
                recording.write(out);
            }
        }
    }

    private void writeState(DataOutput out) throws IOException
    {
        out.writeBoolean(enabled);
        out.writeBoolean(active);
    }

    private void writeRecords(DataOutput out) throws IOException
    {
        out.writeInt(records.size());
        for (ThreadSeries record : records) {
            // The id goes before each record because readRecords reads it first to build the
            // ThreadSeries; writeData writes it.
            record.writeData(out);
        }
    }

    private void writeMarkers(DataOutput out) throws IOException
    {
        if (markers == null) {
            out.writeInt(0);
        } else {
            // A null marker list and an empty one both come out as zero, and a later read yields
            // an empty list, not null.
            out.writeInt(markers.size());
            for (TimedEntry marker : markers) {
                marker.write(out);
            }
        }
    }

    private void writeProbes(BaseConnection conn, DataOutput out) throws IOException
    {
        // The connection's call tree goes before the probe count, the position readProbes expects
        // from version 38.
        conn.getCallTreeBuilder().writeTree(new DataOutputWriter(out, 8));
        out.writeInt(probes.size());
        for (Map.Entry<String, ProbeData> entry : probes.entrySet()) {
            // Keys are written with writeUTF, whose modified UTF-8 form is limited to 65535 bytes;
            // on read each key passes through resolveProbeName.
            out.writeUTF(entry.getKey());
            ProbeData probe = entry.getValue();
            probe.writeTo(out);
        }
    }

    private void writeFeeds(DataOutput out) throws IOException
    {
        // Every feed is written regardless of version, in the same ordinal order readFeeds uses.
        for (BaseChart feed : feeds) {
            feed.write(out);
        }
        if (events == null) {
            out.writeInt(0);
        }
        else {
            out.writeInt(events.size());
            for (EventRecord event : events) {
                // The flag lets readFeeds choose ExtendedEventRecord.readExtended or
                // EventRecord.read for each event.
                out.writeBoolean(event instanceof ExtendedEventRecord);
                event.write(out);
            }
        }
    }

    private void writeThreads(DataOutput out) throws IOException
    {
        out.writeInt(threads.size());
        for (TreeLabel label : threads) {
            label.writeFields(out);
        }
    }

    private void writeTracks(DataOutput out) throws IOException
    {
        out.writeInt(tracks.size());
        for (ComplexityMethodData track : tracks) {
            track.write(out);
        }
    }

    private void resetState()
    {
        records.clear();
        // registerFeed stores each feed at its type's ordinal, so every ordinal must be below
        // feeds.length; the check below fails fast if any slot stays empty.
        registerFeed(StatisticsType.HEAP_STATISTICS.createStatistics(context));
        registerFeed(StatisticsType.OBJECT_STATISTICS.createStatistics(context));
        registerFeed(StatisticsType.RECORDED_THROUGHPUT.createStatistics(context));
        registerFeed(StatisticsType.CLASS_STATISTICS.createStatistics(context));
        registerFeed(StatisticsType.THREAD_STATISTICS.createStatistics(context));
        registerFeed(StatisticsType.GC_STATISTICS.createStatistics(context));
        registerFeed(StatisticsType.CPU_LOAD.createStatistics(context));
        for (BaseChart feed : feeds) {
            if (feed == null) {
                throw new AssertionError("feed cannot be null");
            }
        }
        // events is nulled rather than cleared; readFeeds creates a new list, and writeFeeds
        // writes null as zero events.
        events = null;
        threads.clear();
    }

    private void registerFeed(BaseChart feed)
    {
        feeds[feed.getType().ordinal()] = feed;
    }

    public void setContextIfAbsent(ChartHost ctx)
    {
        // Only a missing host is filled. Feeds already built keep the host they were created with
        // until resetState runs again.
        if (context == null) {
            context = ctx;
        }
    }

    /**
     * The connection the store is filled from becomes the charts' host when none was given.
     */
    public void attach(SessionSource source)
    {
        setContextIfAbsent(source);
    }

    public void setMarkers(List<TimedEntry> markers)
    {
        this.markers = markers;
    }

    public List<TimedEntry> getMarkers()
    {
        return markers;
    }

    public Map<String, String> getAttributes()
    {
        return attributes;
    }
}
