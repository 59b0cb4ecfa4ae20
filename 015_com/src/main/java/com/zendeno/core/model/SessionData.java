/*
 * Holds one profiling session's state and moves it to and from a binary stream: name, status,
 * flags, threads, feeds, data points, activity records, traces, bookmarks, probe data, events,
 * meta data and header properties. readSession resets per-session state and then reads a leading
 * boolean. True selects a short header, and false selects the full body, whose sections are gated
 * by the format version. writeSessionData writes the body layout with a leading false after
 * letting the listener fill the state through onSave. Feeds live in an array indexed by
 * tracker-type ordinal that resetState refills, and the listener's onLoaded follows every load.
 */
package com.zendeno.core.model;

import com.zendeno.agent.meta.MetaDataEntry;
import com.zendeno.agent.probe.FrontendProbeMetaData;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.util.collection.index.HashIndexedSet;
import com.zendeno.agent.util.collection.index.IdTranslator;
import com.zendeno.agent.util.collection.index.IndexedSet;
import com.zendeno.core.model.data.ActivityRecord;
import com.zendeno.core.model.data.DataPoint;
import com.zendeno.core.model.data.Feed;
import com.zendeno.core.model.data.IntervalDataPoint;
import com.zendeno.core.model.data.TrackerType;
import com.zendeno.core.model.Bookmark;
import com.zendeno.core.recording.SessionEvent;
import com.zendeno.core.recording.Trace;
import com.zendeno.core.server.agent.AgentConnection;
import com.zendeno.core.server.agent.LockEventsSource;
import com.zendeno.core.data.CommandResponse;
import com.zendeno.core.server.info.ConnectionInfos;
import com.zendeno.core.request.SessionConfigParameters;
import com.zendeno.core.storage.IdMapper;
import com.zendeno.core.util.DataInputAdapter;
import com.zendeno.core.util.DataOutputAdapter;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SessionData {
    private ProfileListener listener;
    private ProfileContext context;

    /**
     * Comes from the stream's leading flag in readSession, and writeSession sets it to true.
     */
    private boolean loaded = false;

    private int sessionId;

    private String name;
    private int status;

    private List<SessionEvent> events;

    private boolean paused;
    private boolean enabled;

    private List<ThreadRecord> threads;

    /**
     * One slot per TrackerType, indexed by ordinal. Slots stay null until resetState registers a
     * feed for each.
     */
    private Feed[] feeds;

    private List<DataPoint> dataPoints;
    /**
     * Keyed by probe name. A name read twice keeps the later ProbeData.
     */
    private Map<String, ProbeData> probeData;
    private List<ActivityRecord> records;
    private Trace[] traces;

    /**
     * Bookmarks. This stays null until read or set, and a null list is written as a count of 0.
     */
    private List<Bookmark> sampleGroups;
    private List<MetaDataEntry> metaData = new ArrayList<MetaDataEntry>();
    /**
     * Filled from the header by readHeader, and resetState does not touch it.
     */
    private final Map<String, String> properties = new HashMap<String, String>();

    public SessionData(ProfileListener listener, ProfileContext context) {
        this.listener = listener;
        this.context = context;

        events = new LinkedList<SessionEvent>();
        threads = new LinkedList<ThreadRecord>();
        probeData = new HashMap<String, ProbeData>();
        feeds = new Feed[TrackerType.allTypes().length];
    }

    public boolean isLoaded() {
        return loaded;
    }

    public int getSessionId() {
        return sessionId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public List<ThreadRecord> getThreads() {
        return threads;
    }

    /**
     * Linear scan by the summary's thread id that returns the first match, or null when no thread
     * has that id.
     */
    public ThreadRecord findThread(long threadId) {
        for (ThreadRecord thread : threads) {
            if (thread.getSummary().getThreadId() == threadId) {
                return thread;
            }
        }

        return null;
    }

    public Feed[] getFeeds() {
        return feeds;
    }

    public List<DataPoint> getDataPoints() {
        return dataPoints;
    }

    public void setDataPoints(List<DataPoint> dataPoints) {
        this.dataPoints = dataPoints;
    }

    public List<ActivityRecord> getRecords() {
        return records;
    }

    public void setRecords(List<ActivityRecord> records) {
        this.records = records;
    }

    public Trace[] getTraces() {
        return traces;
    }

    public void setTraces(Trace[] traces) {
        this.traces = traces;
    }

    public List<SessionEvent> getEvents() {
        return events;
    }

    public List<MetaDataEntry> getMetaData() {
        return metaData;
    }

    public void setMetaData(List<MetaDataEntry> metaData) {
        this.metaData = metaData;
    }

    /**
     * Writes nothing to a stream. It only resets per-session state, marks the session loaded and
     * notifies the listener.
     */
    public void writeSession(LockEventsSource source) throws IOException {
        resetState();
        loaded = true;
        if (listener != null) {
            listener.onLoaded(this, source);
        }
    }

    /**
     * Same steps as writeSession.
     */
    public void writeSessionFull(LockEventsSource source) throws IOException {
        resetState();
        loaded = true;
        if (listener != null) {
            listener.onLoaded(this, source);
        }
    }

    public void readSession(DataInput stream, int version, IdTranslator translator, LockEventsSource source) throws IOException {
        resetState();

        // writeName always writes false here, so a session saved by writeSessionData is read back
        // through readBody.
        loaded = stream.readBoolean();

        if (loaded) {
            readHeader(stream, version);
        } else {
            readBody(stream, version, translator, source);
        }

        if (listener != null) {
            listener.onLoaded(this, source);
        }
    }

    private void readBody(DataInput stream, int version, IdTranslator translator, LockEventsSource source) throws IOException {
        // Above version 38 the name is an int length followed by UTF-8 bytes; older streams use
        // readUTF's short-prefixed form.
        if (version > 38) {
            byte buffer[] = readLengthPrefixedBytes(stream);
            name = new String(buffer, StandardCharsets.UTF_8);
        } else {
            name = stream.readUTF();
        }

        status = stream.readInt();

        // Each section exists only from the version in its condition. At version 40, for example,
        // the optional block and bookmarks are skipped, traces, records and probe data are read,
        // and the flags carry one extra boolean.
        if (version > 41) {
            readOptional(stream, version, source);
        }

        if (version > 15) {
            readTraces(stream, translator, version);
            // The trace store follows the traces directly, in the same spot where writeSessionData
            // writes it.
            source.getTraceStore().read(stream, translator, version);
        }

        if (version > 12) {
            readRecords(stream, version);
        }

        readFlags(stream, version);
        readThreads(stream, version, translator);
        if (version >= 43) {
            readBookmarks(stream, translator, version);
        }
        if (version > 29) {
            // For versions above 29 the source must be an AgentConnection, or the cast fails.
            readProbeData(stream, version, translator, (AgentConnection) source);
        }
        readFeeds(stream, version);

        // Events are appended to the list that resetState emptied.
        int nEvents = stream.readInt();

        for (int i = 0; i < nEvents; i++) {
            SessionEvent event = new SessionEvent();
            event.read(stream, version);
            events.add(event);
        }

        if (version >= 56) {
            readMetaData(stream, version);
        }
    }

    private void readHeader(DataInput stream, int version) throws IOException {
        // Header properties come before the session id, unlike the body, which starts with the
        // name.
        SessionConfigParameters.readProperties(properties, new DataInputAdapter(stream, 0), version);

        sessionId = stream.readInt();
        byte buffer[] = readLengthPrefixedBytes(stream);

        name = new String(buffer, StandardCharsets.UTF_8);
        // drop anything in front of the XML declaration
        int ind = name.indexOf("<?xml");
        // Only a positive index trims the name. Example: "ab<?xml…" becomes "<?xml…", while a name
        // that starts with the declaration (index 0) or lacks it (-1) is kept whole.
        if (ind > 0) {
            name = name.substring(ind);
        }

        status = stream.readInt();
    }

    /**
     * Reads an int length and then that many bytes in chunks of at most 8192, so memory grows with
     * the bytes actually read rather than with the declared length. Example: 20000 is read as
     * 8192, 8192 and 3616. A negative length throws, zero gives an empty array, and a short stream
     * makes readFully throw.
     */
    private static byte[] readLengthPrefixedBytes(DataInput stream) throws IOException {
        int length = stream.readInt();
        if (length < 0) {
            throw new IOException("Invalid length: " + length);
        }
        byte[] chunk = new byte[Math.min(length, 8192)];
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
        int remaining = length;
        while (remaining > 0) {
            int n = Math.min(remaining, chunk.length);
            stream.readFully(chunk, 0, n);
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    private void readTraces(DataInput stream, IdTranslator translator, int version) throws IOException {
        int nTraces = stream.readInt();
        // With a count of zero or less, traces keeps whatever it held before, because resetState
        // does not clear it.
        if (nTraces > 0) {
            List<Trace> traceList = new ArrayList<Trace>();
            CommandResponse.TraceFactory factory = CommandResponse.getTraceFactory();
            for (int i = 0; i < nTraces; ++i) {
                Trace trace = factory.createTrace();
                trace.read(stream, translator, version);
                traceList.add(trace);
            }
            traces = traceList.toArray(new Trace[0]);
        }
    }

    private void readRecords(DataInput stream, int version) throws IOException {
        // The leading flag says whether records follow. When it is false, records keeps its
        // previous value.
        if (stream.readBoolean()) {
            records = new ArrayList<ActivityRecord>();
            int nRecords = stream.readInt();
            for (int i = 0; i < nRecords; i++) {
                ActivityRecord record = new ActivityRecord(context);
                record.read(stream, version);
                records.add(record);
            }
        }
    }

    private void readFlags(DataInput stream, int version) throws IOException {
        paused = stream.readBoolean();
        enabled = stream.readBoolean();
        // Below version 43 a third flag follows; it is read and discarded so the later sections
        // stay aligned.
        if (version < 43) {
            stream.readBoolean(); // no longer used
        }
    }

    private void readThreads(DataInput stream, int version, IdTranslator translator) throws IOException {
        // Before version 30, two longs precede the thread count and are skipped.
        if (version < 30) {
            stream.readLong();
            stream.readLong();
        }

        int nThreads = stream.readInt();
        for (int i = 0; i < nThreads; i++) {
            // The stored thread id is passed through the translator before the record is built.
            long n9 = translator.translate(stream.readLong());
            ThreadRecord thread = new ThreadRecord(n9);
            thread.read(stream, version);
            threads.add(thread);
        }
    }

    private void readBookmarks(DataInput stream, IdTranslator translator, int version) throws IOException {
        // Wraps the translator as an IdMapper for Bookmark.read. Only map is supported, and unmap
        // throws.
        IdMapper n9Translator = new IdMapper() {
            @Override
            public long map(long lengthRemaining) {
                return translator.translate(lengthRemaining);
            }

            @Override
            public long unmap(long id) {
                throw new UnsupportedOperationException();
            }
        };

        int count = stream.readInt();

        // Replaces any earlier bookmark list on each read.
        sampleGroups = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Bookmark bookmark = new Bookmark();
            bookmark.read(stream, n9Translator, version);
            sampleGroups.add(bookmark);
        }
    }

    private void readProbeData(DataInput stream, int version, IdTranslator handler, AgentConnection agent) throws IOException {
        if (version >= 38) {
            // The registry section exists only from version 38. It is read through an adapter
            // built with 8, the same value writeProbeData gives its output adapter.
            agent.getProbeRegistry().read(new DataInputAdapter(stream, 8), version, handler);
        }

        int count = stream.readInt();
        for (int i = 0; i < count; i++) {
            String name = stream.readUTF();
            ProbeData data = new ProbeData();
            data.read(stream, version, handler, agent);

            // A duplicate name replaces the earlier entry in the map.
            probeData.put(name, data);
        }

        // Probe descriptors trail the probe data only from version 50.
        if (version >= 50) {
            ProbeHandler.readDescriptors(stream, agent);
        }
    }

    private void readOptional(DataInput stream, int version, LockEventsSource source) throws IOException {
        // The block is present only when its flag is true, and the source reads the contents
        // itself.
        if (stream.readBoolean()) {
            source.read(stream, version);
        }
    }

    private void readFeeds(DataInput stream, int version) throws IOException {
        // Feeds are visited in ordinal order, and a feed whose type is unsupported at this version
        // reads nothing. This relies on resetState having filled every slot.
        for (Feed feed : feeds) {
            TrackerType type = feed.getType();
            if (type.isSupported(version)) {
                feed.read(stream, version);
            }
        }

        if (version >= 43) {
            int size = stream.readInt();
            dataPoints = new ArrayList<DataPoint>();
            for (int i = 0; i < size; ++i) {
                DataPoint dataPoint;
                // The boolean tag chooses interval or plain data points; writeFeeds sets it from
                // instanceof IntervalDataPoint.
                if (stream.readBoolean()) {
                    dataPoint = IntervalDataPoint.readInterval(context, stream, version);
                } else {
                    dataPoint = DataPoint.read(context, stream, version);
                }
                dataPoints.add(dataPoint);
            }
        }
    }

    private void readMetaData(DataInput stream, int version) throws IOException {
        int size = stream.readInt();
        // Replaces the previous meta data list on every read.
        metaData = new ArrayList<MetaDataEntry>();

        for (int i = 0; i < size; ++i) {
            metaData.add(new MetaDataEntry(stream, version));
        }
    }

    public void writeSessionData(AgentConnection connection, DataOutput stream, boolean withConnectionInfo) throws IOException {
        // With a listener, per-session state is reset and then refilled by onSave. Without one,
        // the current state is written as it is.
        if (listener != null) {
            resetState();
            listener.onSave(this);
        }

        writeName(stream);
        writeConnectionInfo(stream, withConnectionInfo);
        writeTraces(stream);
        // Written right after the traces, at the same position readBody reads the trace store.
        connection.getTraceStore().write(stream);
        writeRecords(stream);
        writeFlags(stream);
        writeThreads(stream);
        writeBookmarks(stream);
        writeProbeData(connection, stream);
        writeFeeds(stream);
        writeEvents(stream);
        writeMetaData(stream);
    }

    protected void writeConnectionInfo(DataOutput stream, boolean withConnectionInfo) throws IOException {
        stream.writeBoolean(withConnectionInfo);

        if (withConnectionInfo) {
            ConnectionInfos.getInstance().write(stream);
        }
    }

    private void writeName(DataOutput stream) throws IOException {
        // This false is the leading flag that sends readSession down the body path.
        stream.writeBoolean(false);

        // The name must be set before saving.
        byte buffer[] = name.getBytes(StandardCharsets.UTF_8);
        stream.writeInt(buffer.length);
        stream.write(buffer);

        stream.writeInt(status);
    }

    private void writeTraces(DataOutput stream) throws IOException {
        // A null trace array is written as a count of 0.
        int nTraces = traces == null ? 0 : traces.length;
        stream.writeInt(nTraces);
        if (nTraces > 0) {
            for (Trace trace : traces) {
                trace.write(stream);
            }
        }
    }

    private void writeRecords(DataOutput stream) throws IOException {
        if (records == null) {
            stream.writeBoolean(false);
        } else {
            stream.writeBoolean(true);
            stream.writeInt(records.size());
            for (ActivityRecord record : records) {
                record.write(stream);
            }
        }
    }

    private void writeFlags(DataOutput stream) throws IOException {
        stream.writeBoolean(paused);
        stream.writeBoolean(enabled);
    }

    private void writeThreads(DataOutput stream) throws IOException {
        stream.writeInt(threads.size());
        for (ThreadRecord thread : threads) {
            // The raw thread id is written here, and readThreads passes it through the translator
            // on the way back in.
            stream.writeLong(thread.getThread().getId());
            thread.write(stream);
        }
    }

    private void writeBookmarks(DataOutput stream) throws IOException {
        if (sampleGroups == null) {
            stream.writeInt(0);
        } else {
            stream.writeInt(sampleGroups.size());
            for (Bookmark bookmark : sampleGroups) {
                bookmark.write(stream);
            }
        }
    }

    private void writeProbeData(AgentConnection agent, DataOutput stream) throws IOException {
        // The probe registry goes first, wrapped in an adapter built with 8.
        agent.getProbeRegistry().write(new DataOutputAdapter(stream, 8));

        // Descriptors are collected while each ProbeData writes, then written once after all
        // entries.
        IndexedSet descriptors = new HashIndexedSet<>();

        stream.writeInt(probeData.size());
        for (Map.Entry<String, ProbeData> entry : probeData.entrySet()) {
            stream.writeUTF(entry.getKey());
            // write2 throws if that ProbeData has no meta data.
            entry.getValue().write2(stream, descriptors);
        }

        ProbeHandler.writeDescriptors(stream, descriptors.getValues(), false);
    }

    private void writeEvents(DataOutput stream) throws IOException {
        stream.writeInt(events.size());

        for (SessionEvent event : events) {
            event.write(stream);
        }
    }

    private void writeMetaData(DataOutput stream) throws IOException {
        stream.writeInt(metaData.size());

        for (MetaDataEntry data : metaData) {
            data.write(stream);
        }
    }

    private void writeFeeds(DataOutput stream) throws IOException {
        // Every feed is written, whatever its type's version support.
        for (Feed feed : feeds) {
            feed.write(stream);
        }

        // Null data points are written as a count of 0.
        if (dataPoints == null) {
            stream.writeInt(0);
        } else {
            stream.writeInt(dataPoints.size());
            for (DataPoint dataPoint : dataPoints) {
                stream.writeBoolean(dataPoint instanceof IntervalDataPoint);

                dataPoint.write(stream);
            }
        }
    }

    /**
     * Clears threads, events and data points and replaces all seven feeds. Name, status, traces,
     * records, probe data, bookmarks and meta data are left untouched. If a TrackerType exists
     * without a registerFeed call here, the null check throws.
     */
    private void resetState() {
        threads.clear();

        registerFeed(TrackerType.HEAP_STATISTICS.createFeed(context));
        registerFeed(TrackerType.OBJECT_STATISTICS.createFeed(context));
        registerFeed(TrackerType.RECORDED_THROUGHPUT.createFeed(context));
        registerFeed(TrackerType.CLASS_STATISTICS.createFeed(context));
        registerFeed(TrackerType.THREAD_STATISTICS.createFeed(context));
        registerFeed(TrackerType.GC_STATISTICS.createFeed(context));
        registerFeed(TrackerType.CPU_LOAD.createFeed(context));

        for (Feed feed : feeds) {
            if (feed == null) {
                throw new AssertionError("feed cannot be null");
            }
        }

        dataPoints = null;
        events.clear();
    }

    private void registerFeed(Feed feed) {
        // Registering the same type twice keeps the later feed.
        feeds[feed.getType().ordinal()] = feed;
    }

    public void attach(ProfileContext context) {
        // Only the first context sticks, so a context set here or in the constructor is never
        // replaced.
        if (this.context == null) {
            this.context = context;
        }
    }

    public void setSampleGroups(List<Bookmark> sampleGroups) {
        this.sampleGroups = sampleGroups;
    }

    public List<Bookmark> getSampleGroups() {
        return sampleGroups;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    /**
     * Return probe data for the given probe
     * 
     * @param name the probe name.
     * @param probe the meta data for this probe
     * @return the probe data or <code>null</code>
     */
    public ProbeData getProbeData(String name, FrontendProbeMetaData probe) {
        // A missing entry is created and stored only when meta data is given; a null probe with an
        // unknown name returns null and stores nothing.
        ProbeData data = probeData.get(name);
        if (data == null) {
            if (probe != null) {
                data = new ProbeData(probe);
                probeData.put(name, data);
            }
        }
        return data;
    }
}
