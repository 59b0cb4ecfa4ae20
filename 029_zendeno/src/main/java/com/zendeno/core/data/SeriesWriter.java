package com.zendeno.core.data;

import com.zendeno.agent.io.DataReader;
import com.zendeno.core.analysis.BaseConnection;
import com.zendeno.core.heap2.SampleKind;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * One batch of recorded telemetry: the sample times of each category, the fixed value columns
 * (heap, classes, objects, threads, throughput) and named rows such as the values of each memory
 * pool or garbage collector. The recorder writes it, the statistics read it.
 */
public class SeriesWriter extends ProfilingData {

    /**
     * The groups of values that share their sample times.
     */
    public enum Category {
        MEMORY_HEAP,
        MEMORY_NON_HEAP,
        CLASSES,
        GC,
        THREADS,
        THROUGHPUT,
        OTHER
    }

    /**
     * Describes one named row of values.
     */
    public static class Entry {

        private final SampleKind kind;
        private final String name;
        private final long timestamp;

        public Entry(SampleKind kind, String name, long timestamp) {
            this.kind = kind;
            this.name = name;
            this.timestamp = timestamp;
        }

        public SampleKind getKind() {
            return kind;
        }

        public String getName() {
            return name;
        }

        public long getTimestamp() {
            return timestamp;
        }
    }

    private static final int[] NONE = new int[0];

    private final long timestamp;
    private final Map<Category, int[]> times = new EnumMap<>(Category.class);
    private int[] heapCommitted = NONE;
    private int[] heapFree = NONE;
    private long heapReserved;
    private int[] classCounts = NONE;
    private int[] objectCounts = NONE;
    private int[] arrayCounts = NONE;
    private int[] threadCounts = NONE;
    private int[] throughputCounts = NONE;
    private List<Entry> entries;
    private List<int[]> valueRows;
    private int[] nonHeapCommitted = NONE;
    private int[] nonHeapFree = NONE;
    private int[] cpuLoadTimes = NONE;
    private int[] processCpuLoad = NONE;
    private int[] systemCpuLoad = NONE;
    private int[] cpuSampleTimes = NONE;
    private int[] cpuSamples = NONE;

    /**
     * @param timestamp the time of the batch in milliseconds
     */
    public SeriesWriter(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * A batch of the telemetry of a snapshot connection, stamped with the time it is made; it is
     * filled by the recorder after {@link #initialize()}.
     */
    public SeriesWriter(BaseConnection source) {
        this(System.currentTimeMillis());
    }

    /**
     * Starts the batch empty: no sample times, values or named rows.
     */
    public void initialize() {
        times.clear();
        heapCommitted = heapFree = classCounts = objectCounts = arrayCounts = threadCounts = throughputCounts = NONE;
        nonHeapCommitted = nonHeapFree = NONE;
        cpuLoadTimes = processCpuLoad = systemCpuLoad = cpuSampleTimes = cpuSamples = NONE;
        heapReserved = 0L;
        entries = null;
        valueRows = null;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * The sample times of a category; empty if nothing of it was recorded.
     */
    public int[] timesFor(Category category) {
        int[] t = times.get(category);
        return t == null ? NONE : t;
    }

    public int[] getHeapCommitted() {
        return heapCommitted;
    }

    public int[] getHeapFree() {
        return heapFree;
    }

    public int[] getClassCounts() {
        return classCounts;
    }

    public int[] getObjectCounts() {
        return objectCounts;
    }

    public int[] getArrayCounts() {
        return arrayCounts;
    }

    public int[] getThreadCounts() {
        return threadCounts;
    }

    public int[] getThroughputCounts() {
        return throughputCounts;
    }

    /**
     * The named rows, null if none were recorded; row i of {@link #getValueRows()} holds the
     * values of entry i.
     */
    public List<Entry> getEntries() {
        return entries;
    }

    public List<int[]> getValueRows() {
        return valueRows;
    }

    public void writeHeap(int[] times, int[] committed, int[] free, long reserved) {
        this.times.put(Category.MEMORY_HEAP, times);
        this.heapCommitted = committed;
        this.heapFree = free;
        this.heapReserved = reserved;
    }

    public void writeClassCounts(int[] times, int[] counts) {
        this.times.put(Category.CLASSES, times);
        this.classCounts = counts;
    }

    /**
     * Writes the activity rows of the named garbage collectors.
     */
    public void write(int[] times, String[] names, int[][] values) {
        this.times.put(Category.GC, times);
        for (int i = 0; i < names.length; i++) {
            addRow(new Entry(SampleKind.GC_ACTIVITY, names[i], timestamp), values[i]);
        }
    }

    public void writeNonHeap(int[] times, int[] committed, int[] free) {
        this.times.put(Category.MEMORY_NON_HEAP, times);
        this.nonHeapCommitted = committed;
        this.nonHeapFree = free;
    }

    public void writeThreadCounts(int[] times, int[] counts) {
        this.times.put(Category.THREADS, times);
        this.threadCounts = counts;
    }

    public int[] getNonHeapCommitted() {
        return nonHeapCommitted;
    }

    public int[] getNonHeapFree() {
        return nonHeapFree;
    }

    /**
     * Writes the process and machine CPU load, in per mille, at the given times.
     */
    public void writeCpuLoad(int[] times, int[] process, int[] system) {
        this.times.put(Category.OTHER, times);
        this.cpuLoadTimes = times;
        this.processCpuLoad = process;
        this.systemCpuLoad = system;
    }

    /**
     * Writes the sampled CPU time per slot.
     */
    public void writeCpuSamples(int[] times, int[] cpu) {
        this.cpuSampleTimes = times;
        this.cpuSamples = cpu;
    }

    public int[] getCpuLoadTimes() {
        return cpuLoadTimes;
    }

    public int[] getProcessCpuLoad() {
        return processCpuLoad;
    }

    public int[] getSystemCpuLoad() {
        return systemCpuLoad;
    }

    public int[] getCpuSampleTimes() {
        return cpuSampleTimes;
    }

    public int[] getCpuSamples() {
        return cpuSamples;
    }

    public long getHeapReserved() {
        return heapReserved;
    }

    /**
     * Nothing comes over the wire: the batch is filled by the recorder of a snapshot.
     */
    @Override
    public void read(DataReader dr, int protocolVersion) throws IOException {
    }

    @Override
    public boolean hasResult() {
        return true;
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    private void addRow(Entry entry, int[] values) {
        if (entries == null) {
            entries = new ArrayList<>();
            valueRows = new ArrayList<>();
        }
        entries.add(entry);
        valueRows.add(values);
    }
}
