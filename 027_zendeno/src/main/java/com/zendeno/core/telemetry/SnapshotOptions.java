/*
 * Holds one snapshot's settings and recorded data: a content string, sample interval, three flags,
 * a start and end time, thread series, one chart per statistics type, chart groups, traces, events
 * and annotations. readFrom and writeTo carry them through a DataInput or DataOutput in one fixed
 * section order, and readFrom uses the caller's format version to skip sections older data lacks.
 * reset rebuilds the chart array before loading, and before saving when a SnapshotListener is set;
 * the listener hears optionsLoaded after loading and optionsSaving before saving.
 */
package com.zendeno.core.telemetry;

import com.zendeno.core.comm.reply.ArrayResponse;
import com.zendeno.core.data.MonitorEvent;
import com.zendeno.core.data.StyledLabel;
import com.zendeno.core.data.TraceData;
import com.zendeno.core.cache.LongLongMap;
import com.zendeno.core.cache.StoreFactory;
import com.zendeno.core.collections.api.store.StoreBase;
import com.zendeno.core.monitor.charts.BaseChart;
import com.zendeno.core.monitor.charts.NamedChart;
import com.zendeno.core.monitor.charts.StatisticsType;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import net.sf.retrotranslator.runtime.java.lang._Long;

public class SnapshotOptions {

    private boolean xml = false;
    private int version;
    private String content;
    private int sampleInterval;
    private List<StyledLabel> annotations;

    private boolean enabled;
    private boolean active;
    private boolean frozen;

    /**
     * Defaults until set or read: start at Integer.MAX_VALUE, end at -1. writeThreads scales in
     * long arithmetic, so MAX_VALUE times 10000 does not overflow and reads back unchanged.
     */
    private int startTime = Integer.MAX_VALUE;
    private int endTime = -1;
    private List<ThreadSeries> threads;
    private BaseChart[] feeds;
    private List<NamedChart> groups;

    private SnapshotListener listener;
    private ChartHost source;
    private TraceData[] traces;
    private ArrayList<MonitorEvent> samples = new ArrayList<MonitorEvent>();

    public SnapshotOptions(SnapshotListener listener, ChartHost source) {
        this.listener = listener;
        this.source = source;
        annotations = new LinkedList<StyledLabel>();
        threads = new LinkedList<ThreadSeries>();
        // Sized by the visible statistics types but left all null; reset fills it, and readFeeds
        // and writeFeeds dereference every slot, so reset must run before either.
        feeds = new BaseChart[StatisticsType.getVisibleTypes().length];
    }

    public boolean isXml() {
        return xml;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getSampleInterval() {
        return sampleInterval;
    }

    public void setSampleInterval(int sampleInterval) {
        this.sampleInterval = sampleInterval;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isFrozen() {
        return frozen;
    }

    public void setFrozen(boolean frozen) {
        this.frozen = frozen;
    }

    public int getStartTime() {
        return startTime;
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    public int getEndTime() {
        return endTime;
    }

    public void setEndTime(int endTime) {
        this.endTime = endTime;
    }

    public List<ThreadSeries> getThreads() {
        return threads;
    }

    /**
     * Returns the first thread series whose snapshot id equals threadId; a null threadId matches
     * nothing and yields null.
     */
    public ThreadSeries findThread(Long threadId) {
        for (ThreadSeries t : threads) {
            if (threadId != null && t.getThread().getThreadId() == threadId.longValue()) {
                return t;
            }
        }

        return null;
    }

    public BaseChart[] getFeeds() {
        return feeds;
    }

    public List<NamedChart> getGroups() {
        return groups;
    }

    public void setGroups(List<NamedChart> groups) {
        this.groups = groups;
    }

    public TraceData[] getTraces() {
        return traces;
    }

    public void setTraces(TraceData[] traces) {
        this.traces = traces;
    }

    public ArrayList<MonitorEvent> getSamples() {
        return samples;
    }

    /**
     * Copies the given elements into the held list rather than keeping the caller's list.
     */
    public void setSamples(ArrayList<MonitorEvent> samples) {
        this.samples.clear();
        this.samples.addAll(samples);
    }

    public List<StyledLabel> getAnnotations() {
        return annotations;
    }

    /**
     * Reads nothing; the listener receives rebuilt charts and emptied threads and annotations, and
     * writeTo still writes the binary marker.
     */
    public void enableXml() throws IOException {
        reset();
        xml = true;
        if (listener != null) {
            listener.optionsLoaded(this);
        }
    }

    /**
     * The XML marker exists only from version 3 on; older data keeps the flag left by earlier
     * calls, false unless enableXml ran.
     */
    public void readFrom(DataInput in, int version, LongLongMap table) throws IOException {
        reset();
        if (version > 2) {
            xml = in.readBoolean();
        }
        if (xml) {
            readXml(in, version);
        } else {
            readBinary(in, version, table);
        }
        if (listener != null) {
            listener.optionsLoaded(this);
        }
    }

    /**
     * Section order must match writeTo: content, interval, traces and events from version 16,
     * groups from version 13, flags, threads, charts, and annotations from version 9.
     */
    private void readBinary(DataInput in, int version, LongLongMap cache) throws IOException {
        content = in.readUTF();
        sampleInterval = in.readInt();

        if (version > 15) {
            readTraces(in, cache, version);
            readSamples(in, cache, version);
        }

        if (version > 12) {
            readGroups(in, version);
        }

        readFlags(in, version);
        readThreads(in, version, cache);
        readFeeds(in, version);

        if (version > 8) {
            for (int count = in.readInt(), i = 0; i < count; i++) {
                StyledLabel l = new StyledLabel();
                l.readFields(in, version);
                annotations.add(l);
            }
        }
    }

    private void readTraces(DataInput in, LongLongMap cache, int version) throws IOException {
        int count = in.readInt();
        // A count of 0 or less leaves traces as it was, since reset does not clear it.
        if (count > 0) {
            List<TraceData> list = new ArrayList<TraceData>();
            ArrayResponse.Factory factory = ArrayResponse.getFactory();
            for (int i = 0; i < count; i++) {
                TraceData t = factory.create();
                t.read(in, cache, version);
                list.add(t);
            }
            traces = list.toArray(new TraceData[list.size()]);
        }
    }

    private void readSamples(DataInput in, LongLongMap cache, int version) throws IOException {
        int count = in.readInt();
        // The same list store and map go to every event read in this call, so they carry over from
        // one event to the next.
        StoreBase table = StoreFactory.newList(8);
        HashMap tppMap = new HashMap();
        for (int i = 0; i < count; i++) {
            MonitorEvent e = new MonitorEvent();
            e.readFromInput(in, cache, table, tppMap, version);
            samples.add(e);
        }

    }

    /**
     * Overwrites the version field with the stored value, apart from the format version parameter.
     * From format version 5 the content is a length-prefixed UTF-8 block read in chunks of at most
     * 8192 bytes, so a large declared length is not allocated up front; length 0 gives an empty
     * string.
     */
    private void readXml(DataInput in, int version) throws IOException {
        this.version = in.readInt();
        if (version > 4) {
            int len = in.readInt();
            if (len < 0) {
                throw new IOException("Invalid content length: " + len);
            }
            int chunkSize = Math.min(len, 8192);
            ByteArrayOutputStream data = new ByteArrayOutputStream(chunkSize);
            byte chunk[] = new byte[chunkSize];
            int remaining = len;
            while (remaining > 0) {
                int n = Math.min(remaining, chunk.length);
                in.readFully(chunk, 0, n);
                data.write(chunk, 0, n);
                remaining -= n;
            }
            content = data.toString("UTF-8");
        } else {
            content = in.readUTF();
        }
        int offset;
        // Drops any text ahead of the first <?xml; when that sits at index 0 or is absent, content
        // is kept whole.
        if ((offset = content.indexOf("<?xml")) > 0) {
            content = content.substring(offset);
        }
        sampleInterval = in.readInt();
    }

    private void readGroups(DataInput in, int version) throws IOException {
        // groups is replaced only when the stored flag is true; otherwise it keeps its earlier
        // value.
        if (in.readBoolean()) {
            groups = new ArrayList<NamedChart>();
            for (int count = in.readInt(), i = 0; i < count; i++) {
                NamedChart c = new NamedChart(source);
                c.read(in, version);
                groups.add(c);
            }
        }
    }

    private void readFlags(DataInput in, int version) throws IOException {
        enabled = in.readBoolean();
        // Data before version 6 holds only the enabled flag, so the other two fall back to false.
        if (version >= 6) {
            active = in.readBoolean();
            frozen = in.readBoolean();
        } else {
            active = false;
            frozen = false;
        }
    }

    private void readThreads(DataInput in, int version, LongLongMap cache) throws IOException {
        // Times are stored multiplied by 10000, the inverse of writeThreads.
        startTime = (int) (in.readLong() / 10000L);
        endTime = (int) (in.readLong() / 10000L);
        for (int numberOfThreads = in.readInt(), i = 0; i < numberOfThreads; i++) {
            // ThreadSeries.writeData puts the id first, so it is consumed here and mapped through
            // cache before readData reads the rest.
            long id = in.readLong();
            long threadId = cache.get(id);
            ThreadSeries thread = new ThreadSeries(_Long.valueOf(threadId));
            thread.readData(in, version);
            threads.add(thread);
        }

    }

    private void readFeeds(DataInput in, int version) throws IOException {
        BaseChart feed;
        for (int i = 0; i < feeds.length; i++) {
            // Only charts whose type supports this version are read, while writeFeeds writes every
            // chart.
            if ((feed = feeds[i]).getType().isSupported(version)) {
                feed.read(in, version);
            }
        }

    }

    public void writeTo(DataOutput out) throws IOException {
        // Without a listener the current charts, threads and annotations are written as they
        // stand, which needs an earlier reset through readFrom or enableXml.
        if (listener != null) {
            reset();
            listener.optionsSaving(this);
        }
        // These calls follow the order readBinary reads at version 16 and above; the header's
        // leading false is the marker readFrom checks.
        writeHeader(out);
        writeTraces(out);
        writeSamples(out);
        writeGroups(out);
        writeFlags(out);
        writeThreads(out);
        writeFeeds(out);
        writeAnnotations(out);
    }

    private void writeHeader(DataOutput out) throws IOException {
        // always written in the binary format
        out.writeBoolean(false);
        out.writeUTF(content);
        out.writeInt(sampleInterval);
    }

    private void writeTraces(DataOutput out) throws IOException {
        int count = traces == null ? 0 : traces.length;
        out.writeInt(count);
        if (count > 0) {
            for (TraceData t : traces) {
                t.write(out);
            }
        }
    }

    private void writeSamples(DataOutput out) throws IOException {
        int count = samples == null ? 0 : samples.size();
        out.writeInt(count);
        if (count > 0) {
            for (MonitorEvent e : samples) {
                e.writeToStream(out);
            }
        }
    }

    private void writeGroups(DataOutput out) throws IOException {
        if (groups == null) {
            out.writeBoolean(false);
        } else {
            out.writeBoolean(true);
            out.writeInt(groups.size());
            for (NamedChart c : groups) {
                c.write(out);
            }
        }
    }

    private void writeFlags(DataOutput out) throws IOException {
        out.writeBoolean(enabled);
        out.writeBoolean(active);
        out.writeBoolean(frozen);
    }

    private void writeThreads(DataOutput out) throws IOException {
        out.writeLong(startTime * 10000L);
        out.writeLong(endTime * 10000L);
        out.writeInt(threads.size());
        for (ThreadSeries t : threads) {
            t.writeData(out);
        }
    }

    private void writeFeeds(DataOutput out) throws IOException {
        for (BaseChart feed : feeds) {
            feed.write(out);
        }
    }

    private void writeAnnotations(DataOutput out) throws IOException {
        out.writeInt(annotations.size());
        for (StyledLabel l : annotations) {
            l.writeFields(out);
        }
    }

    /**
     * Clears threads and annotations and builds a fresh chart for each listed type; traces,
     * events, groups and content are left alone. Each chart goes to its type's ordinal, so those
     * ordinals must lie within feeds, and the check below raises AssertionError if a slot stays
     * empty.
     */
    private void reset() {
        threads.clear();
        registerFeed(StatisticsType.HEAP_STATISTICS.createStatistics(source));
        registerFeed(StatisticsType.OBJECT_STATISTICS.createStatistics(source));
        registerFeed(StatisticsType.RECORDED_THROUGHPUT.createStatistics(source));
        registerFeed(StatisticsType.CLASS_STATISTICS.createStatistics(source));
        registerFeed(StatisticsType.THREAD_STATISTICS.createStatistics(source));
        registerFeed(StatisticsType.GC_STATISTICS.createStatistics(source));
        registerFeed(StatisticsType.CPU_LOAD.createStatistics(source));
        for (BaseChart feed : feeds) {
            if (feed == null) {
                throw new AssertionError("feed cannot be null");
            }
        }

        annotations.clear();
    }

    private void registerFeed(BaseChart feed) {
        feeds[feed.getType().ordinal()] = feed;
    }

    /**
     * Keeps a source given at construction; only a null one is replaced.
     */
    public void setSourceIfAbsent(ChartHost source) {
        if (this.source == null) {
            this.source = source;
        }
    }

}
