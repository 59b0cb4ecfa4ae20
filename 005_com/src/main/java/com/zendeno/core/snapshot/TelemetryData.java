/*
 * Decodes a batch of telemetry samples from an agent event into parallel per-metric arrays, or is
 * filled category by category through the set*Stats methods. A read first optionally refreshes
 * three descriptor lists cached in the shared collector, then sizes every series from one sample
 * count and fills them sample by sample, then reads thread dumps, named error entries and
 * allocation settings. Extra int series line up by index with the collector's int-series
 * descriptors, and the setters append to both lists together to keep that alignment.
 */
package com.zendeno.core.snapshot;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.agent.io.DataCursor;
import com.zendeno.agent.io.ObjectReadable;
import com.zendeno.agent.sampler.SamplerErrorCode;
import com.zendeno.core.client.ClientBase;
import com.zendeno.core.base.AllocationSettings;
import com.zendeno.core.model.MemoryMetric;
import com.zendeno.core.model.TimelineMarker;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TelemetryData extends ProfilingData {
    public enum Category {
        OTHER,
        MEMORY_HEAP,
        MEMORY_NON_HEAP,
        CPU,
        THREADS,
        THROUGHPUT,
        CLASSES,
        GC
    }

    /**
     * Filled by read with one scaled time per sample; also returned by getSamples for every
     * category while samplesByCategory is null.
     */
    private int[] timestamps;
    /**
     * One sample array per Category ordinal, created lazily by ensureArrays; slots stay null until
     * the matching setter runs, except OTHER, which starts empty.
     */
    private int[][] samplesByCategory;
    private int[] classesLoaded;
    private int[] classesUnloaded;
    private int[] threadsLive;
    private int[] threadsPeak;
    private int[] heapUsed;
    private int[] heapCommitted;
    private int[] threadCounts;
    private int[] cpuTimes;
    private int[] gcTimes;
    private int[] nonHeapUsage;
    private int[] throughputs;
    private int[] throughputBase;
    /**
     * Each series has sample-count length; a read whose int-series count is zero leaves this field
     * untouched, so it may be null or hold earlier data.
     */
    private List<int[]> extraIntSeries;
    private List<long[]> extraLongSeries = new ArrayList<>();
    private List<AdditionalInfo> additionalInfos;

    private List<long[]> longSeriesList = new ArrayList<>();
    private List<AdditionalInfo> collectedInfos;
    private TimelineMarker[] threadDumps;
    private Map<String, ErrorInfo> errorsByName;

    /**
     * Shared across reads: it caches descriptor lists that a read only replaces when the event
     * says they are included.
     */
    private final ClientBase collector;
    private long timestamp;
    private AllocationSettings extras;

    public TelemetryData(ClientBase collector) {
        this.collector = collector;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Falls back to the read timestamps, whatever the category, until a setter has created the
     * per-category arrays.
     */
    public int[] getSamples(Category category) {
        if (samplesByCategory == null) {
            return timestamps;
        }
        return samplesByCategory[category.ordinal()];
    }

    public int[] getClassesLoaded() {
        return classesLoaded;
    }

    public int[] getClassesUnloaded() {
        return classesUnloaded;
    }

    public int[] getThreadsLive() {
        return threadsLive;
    }

    public int[] getThreadsPeak() {
        return threadsPeak;
    }

    public int[] getHeapUsed() {
        return heapUsed;
    }

    public int[] getHeapCommitted() {
        return heapCommitted;
    }

    public int[] getCpuTimes() {
        return cpuTimes;
    }

    public int[] getThreadCounts() {
        return threadCounts;
    }

    public int[] getGcTimes() {
        return gcTimes;
    }

    public int[] getNonHeapUsage() {
        return nonHeapUsage;
    }

    public int[] getThroughputs() {
        return throughputs;
    }

    public int[] getThroughputBase() {
        return throughputBase;
    }

    public TimelineMarker[] getThreadDumps() {
        return threadDumps;
    }

    public void setThreadDumps(final TimelineMarker[] threadDumps2) {
        threadDumps = threadDumps2;
    }

    public List<int[]> getExtraIntSeries() {
        return extraIntSeries;
    }

    /**
     * Reads the collector's current int-series list on each call, whereas getCollectedInfos and
     * getSampledInfos return lists captured during the last read.
     */
    public List<AdditionalInfo> getAdditionalInfo() {
        return collector.getIntSeriesInfos();
    }

    public List<long[]> getExtraLongSeries() {
        return extraLongSeries;
    }

    public List<AdditionalInfo> getCollectedInfos() {
        return additionalInfos;
    }

    public List<long[]> getLongSeriesList() {
        return longSeriesList;
    }

    public List<AdditionalInfo> getSampledInfos() {
        return collectedInfos;
    }

    /**
     * Null before any error entries were read, after a read whose count was zero or less, or when
     * the name is absent.
     */
    public ErrorInfo getErrorInfo(String s) {
        return errorsByName == null ? null : errorsByName.get(s);
    }

    public AllocationSettings getExtras() {
        return extras;
    }

    @Override
    public boolean isRequest() {
        return false;
    }

    @Override
    public boolean expectsResponse() {
        return false;
    }

    @Override
    public void read(final AgentEvent agentEvent, final int n) throws IOException {
        // A true flag means three descriptor lists follow, for int, long and secondary long series
        // in that order; a false flag keeps what the collector already holds from an earlier read.
        if (agentEvent.readBoolean()) {
            collector.setIntSeriesInfos(readAdditionalInfos(agentEvent, n));
            collector.setLongSeriesInfos(readAdditionalInfos(agentEvent, n));
            collector.setSecondaryLongSeriesInfos(readAdditionalInfos(agentEvent, n));
        }

        // Captured after the optional refresh, so these fields hold either the new lists or the
        // cached ones.
        additionalInfos = collector.getLongSeriesInfos();
        collectedInfos = collector.getSecondaryLongSeriesInfos();
        timestamp = agentEvent.readLong();
        // The sample count sizes every series below; the int-series count fixes how many extra
        // ints follow each sample.
        final int sampleCount = agentEvent.readInt();
        final int intSeriesCount = agentEvent.readInt();

        if (intSeriesCount > 0) {
            extraIntSeries = new ArrayList<int[]>(intSeriesCount);
            for (int i = 0; i < intSeriesCount; ++i) {
                extraIntSeries.add(new int[sampleCount]);
            }
        }

        // Each call reads its own slot count, clears the list and adds that many zeroed arrays of
        // sample-count length; the order matches the per-sample reads below.
        readLongSeriesSlots(agentEvent, sampleCount, extraLongSeries);
        readLongSeriesSlots(agentEvent, sampleCount, longSeriesList);
        // Replaces all thirteen fixed arrays with zeroed ones of sample-count length before they
        // are filled.
        allocate(sampleCount);

        // Per sample the stream holds a long time, twelve fixed ints, one int per extra int
        // series, then one long per slot of extraLongSeries and of longSeriesList; arrays are
        // indexed by series, then sample.
        for (int j = 0; j < sampleCount; ++j) {
            // Integer division truncates, so a raw value of 1,234,567 becomes 123 before the cast
            // to int.
            timestamps[j] = (int) (agentEvent.readLong() / 10000L);
            classesLoaded[j] = agentEvent.readInt();
            classesUnloaded[j] = agentEvent.readInt();
            threadsLive[j] = agentEvent.readInt();
            threadsPeak[j] = agentEvent.readInt();
            heapUsed[j] = agentEvent.readInt();
            heapCommitted[j] = agentEvent.readInt();
            threadCounts[j] = agentEvent.readInt();
            cpuTimes[j] = agentEvent.readInt();
            gcTimes[j] = agentEvent.readInt();
            nonHeapUsage[j] = agentEvent.readInt();
            throughputs[j] = agentEvent.readInt();
            throughputBase[j] = agentEvent.readInt();

            for (int k = 0; k < intSeriesCount; ++k) {
                extraIntSeries.get(k)[j] = agentEvent.readInt();
            }

            readLongSeriesValue(agentEvent, extraLongSeries, j);
            readLongSeriesValue(agentEvent, longSeriesList, j);
        }

        // These trailing sections follow all samples and must be read in this order.
        threadDumps = readThreadDumps(agentEvent, n);
        errorsByName = readErrorInfos(agentEvent);
        extras = new AllocationSettings();
        extras.read(agentEvent, n);
    }

    /**
     * Leaves zero-length fixed arrays, no thread dumps, default allocation settings and an empty
     * extra int list for the setters to append to; per-category arrays, long series and error
     * entries are not touched.
     */
    public void reset() {
        allocate(0);
        threadDumps = new TimelineMarker[0];
        extras = new AllocationSettings();
        extraIntSeries = new ArrayList<int[]>();
    }

    /**
     * Stores the samples under THREADS and the counts directly. cpuTimes, gcTimes and nonHeapUsage
     * then share one zeroed array of threadCounts' length, so a write through any of the three
     * shows in all.
     */
    public void setThreadStats(final int[] samples, final int[] threadCounts) {
        this.ensureArrays();
        this.samplesByCategory[Category.THREADS.ordinal()] = samples;
        this.threadCounts = threadCounts;
        final int[] cpuTimes = new int[threadCounts.length];
        this.cpuTimes = cpuTimes;
        this.gcTimes = cpuTimes;
        this.nonHeapUsage = cpuTimes;
    }

    /**
     * Unloaded counts become zeros matching the loaded array's length.
     */
    public void setClassStats(final int[] samples, final int[] classesLoaded) {
        this.ensureArrays();
        this.samplesByCategory[Category.CLASSES.ordinal()] = samples;
        this.classesLoaded = classesLoaded;
        this.classesUnloaded = new int[classesLoaded.length];
    }

    /**
     * Appends two series to extraIntSeries and two descriptors to the collector's int-series list
     * in the same order, keeping index alignment; extraIntSeries must already exist, for example
     * after reset.
     */
    public void setCpuStats(final int[] samples, final int[] processLoad, final int[] systemLoad) {
        this.ensureArrays();
        this.samplesByCategory[Category.CPU.ordinal()] = samples;
        this.extraIntSeries.add(processLoad);
        this.extraIntSeries.add(systemLoad);
        final List<AdditionalInfo> infos = this.collector.getIntSeriesInfos();
        infos.add(new AdditionalInfo(MemoryMetric.CPU_USAGE, "Process load", -1L));
        infos.add(new AdditionalInfo(MemoryMetric.SYSTEM_LOAD, "System load", -1L));
    }

    /**
     * Also overwrites the value returned by getTimestamp.
     */
    public void setHeapStats(final int[] samples, final int[] heapUsed, final int[] heapCommitted, final long timestamp) {
        this.ensureArrays();
        this.samplesByCategory[Category.MEMORY_HEAP.ordinal()] = samples;
        this.heapUsed = heapUsed;
        this.heapCommitted = heapCommitted;
        this.timestamp = timestamp;
    }

    /**
     * For each name i, appends gcValues[i] and a GC descriptor named gcNames[i]; gcValues needs at
     * least as many rows as there are names, so two names append two series and two descriptors.
     */
    public void setGcStats(final int[] samples, final String[] gcNames, final int[][] gcValues) {
        this.ensureArrays();
        this.samplesByCategory[Category.GC.ordinal()] = samples;
        final List<AdditionalInfo> infos = this.collector.getIntSeriesInfos();
        for (int i = 0; i < gcNames.length; ++i) {
            this.extraIntSeries.add(gcValues[i]);
            infos.add(new AdditionalInfo(MemoryMetric.GC_ACTIVITY, gcNames[i], -1L));
        }
    }

    /**
     * Appends four series in the order class committed, class used, non-class committed, non-class
     * used, with four matching descriptors; the class pair carries classMax and the non-class pair
     * nonClassMax as their maximum.
     */
    public void setNonHeapStats(final int[] samples, final int[] classCommitted, final int[] classUsed, final int[] nonClassCommitted, final int[] nonClassUsed, final long classMax, final long nonClassMax) {
        this.ensureArrays();
        this.samplesByCategory[Category.MEMORY_NON_HEAP.ordinal()] = samples;
        this.extraIntSeries.add(classCommitted);
        this.extraIntSeries.add(classUsed);
        this.extraIntSeries.add(nonClassCommitted);
        this.extraIntSeries.add(nonClassUsed);
        final List<AdditionalInfo> infos = this.collector.getIntSeriesInfos();
        infos.add(new AdditionalInfo(MemoryMetric.MEMORY_NON_HEAP_COMMITTED, "Metaspace (class)", classMax));
        infos.add(new AdditionalInfo(MemoryMetric.MEMORY_NON_HEAP_USED, "Metaspace (class)", classMax));
        infos.add(new AdditionalInfo(MemoryMetric.MEMORY_NON_HEAP_COMMITTED, "Metaspace (non-class)", nonClassMax));
        infos.add(new AdditionalInfo(MemoryMetric.MEMORY_NON_HEAP_USED, "Metaspace (non-class)", nonClassMax));
    }

    /**
     * Throughput values become zeros matching the base array's length.
     */
    public void setThroughputStats(final int[] samples, final int[] throughputBase) {
        this.ensureArrays();
        this.samplesByCategory[Category.THROUGHPUT.ordinal()] = samples;
        this.throughputBase = throughputBase;
        this.throughputs = new int[throughputBase.length];
    }

    /**
     * Creates the slots only once, so later calls keep existing slots and setters can be combined
     * in any order.
     */
    private void ensureArrays() {
        if (this.samplesByCategory == null) {
            this.samplesByCategory = new int[Category.values().length][];
            this.samplesByCategory[Category.OTHER.ordinal()] = new int[0];
        }
    }

    /**
     * Each fixed series is replaced with a fresh zeroed array; callers holding the old arrays keep
     * the old data.
     */
    private void allocate(final int n) {
        this.timestamps = new int[n];
        this.classesLoaded = new int[n];
        this.classesUnloaded = new int[n];
        this.threadsLive = new int[n];
        this.threadsPeak = new int[n];
        this.heapUsed = new int[n];
        this.heapCommitted = new int[n];
        this.threadCounts = new int[n];
        this.cpuTimes = new int[n];
        this.gcTimes = new int[n];
        this.nonHeapUsage = new int[n];
        this.throughputs = new int[n];
        this.throughputBase = new int[n];
    }

    /**
     * Returns null for a count of zero or less. Each entry is an optional name, an int error code
     * and an optional trace, each optional part behind a boolean flag.
     */
    private static Map<String, ErrorInfo> readErrorInfos(final AgentEvent agentEvent) throws IOException {
        final int count = agentEvent.readInt();
        if (count > 0) {
            final Map<String, ErrorInfo> hashMap = new HashMap<String, ErrorInfo>();
            for (int i = 0; i < count; ++i) {
                final String name = agentEvent.readBoolean() ? agentEvent.readUTF() : null;
                final int errorTypeId = agentEvent.readInt();
                final String trace = agentEvent.readBoolean() ? agentEvent.readUTF() : null;
                // Nameless entries are still fully read to stay aligned with the stream but are
                // dropped; a repeated name replaces the earlier entry.
                if (name != null) {
                    hashMap.put(name, new ErrorInfo(SamplerErrorCode.fromCode(errorTypeId), trace));
                }
            }
            return hashMap;
        }
        return null;
    }

    /**
     * Reads an int count then that many descriptors; a negative count makes the ArrayList
     * constructor throw IllegalArgumentException.
     */
    private static List<AdditionalInfo> readAdditionalInfos(final AgentEvent agentEvent, final int n) throws IOException {
        final int count = agentEvent.readInt();
        final List<AdditionalInfo> list = new ArrayList<AdditionalInfo>(count);
        for (int i = 0; i < count; ++i) {
            final AdditionalInfo additionalInfo = new AdditionalInfo();
            additionalInfo.read(agentEvent, n);
            list.add(additionalInfo);
        }
        return list;
    }

    /**
     * Reads one long per list entry into the given sample slot, in list order.
     */
    private static void readLongSeriesValue(final AgentEvent agentEvent, final List<long[]> list, final int index) throws IOException {
        for (int i = 0; i < list.size(); ++i) {
            list.get(i)[index] = agentEvent.readLong();
        }
    }

    /**
     * A count of zero or less leaves the list empty after clearing.
     */
    private static void readLongSeriesSlots(final AgentEvent agentEvent, final int length, final List<long[]> list) throws IOException {
        final int count = agentEvent.readInt();
        list.clear();
        if (count > 0) {
            for (int i = 0; i < count; ++i) {
                list.add(new long[length]);
            }
        }
    }

    /**
     * An int count then that many markers; ThreadData reads its own dump section through this same
     * method.
     */
    public static TimelineMarker[] readThreadDumps(final AgentEvent agentEvent, final int n) throws IOException {
        final TimelineMarker[] array = new TimelineMarker[agentEvent.readInt()];
        for (int i = 0; i < array.length; ++i) {
            (array[i] = new TimelineMarker()).read(agentEvent, n);
        }
        return array;
    }

    /**
     * Describes one extra series by metric type, display name and maximum value. Only reading is
     * supported; write throws.
     */
    public static class AdditionalInfo implements ObjectReadable {
        private MemoryMetric type;
        private String name;
        private long maxValue;

        public AdditionalInfo() {
        }

        public AdditionalInfo(final MemoryMetric type, final String name, final long maxValue) {
            this.type = type;
            this.name = name;
            this.maxValue = maxValue;
        }

        public MemoryMetric getType() {
            return this.type;
        }

        public String getName() {
            return this.name;
        }

        public long getMaxValue() {
            return this.maxValue;
        }

        @Override
        public void read(final AgentEvent agentEvent, final int n) throws IOException {
            // Stream order is an int metric id, a UTF name, then a long maximum.
            this.type = MemoryMetric.fromId(agentEvent.readInt());
            this.name = agentEvent.readUTF();
            this.maxValue = agentEvent.readLong();
        }

        @Override
        public void write(final DataCursor dataCursor, final int n) throws IOException {
            throw new UnsupportedOperationException();
        }

        @Override
        public String toString() {
            return "AdditionalTelemetryInfo: " + this.type + ": " + this.name + ": maxvalue: " + this.maxValue;
        }
    }

    /**
     * An error code with an optional trace; writeTo and readFrom share one layout: an int code, a
     * flag, then the trace only when the flag is true.
     */
    public static class ErrorInfo {
        private SamplerErrorCode errorType;
        private String trace;

        /**
         * Builds through the private constructor and readFrom; the int argument is passed on but
         * not read.
         */
        public static ErrorInfo read(final DataInput dataInput, final int n) throws IOException {
            final ErrorInfo errorInfo = new ErrorInfo();
            errorInfo.readFrom(dataInput, n);
            return errorInfo;
        }

        public ErrorInfo(final SamplerErrorCode errorType, final String trace) {
            this.errorType = errorType;
            this.trace = trace;
        }

        private ErrorInfo() {
        }

        public SamplerErrorCode getErrorType() {
            return this.errorType;
        }

        public String getTrace() {
            return this.trace;
        }

        public void writeTo(final DataOutput dataOutput) throws IOException {
            dataOutput.writeInt(this.errorType.getId());
            final boolean b = this.trace != null;
            dataOutput.writeBoolean(b);
            if (b) {
                dataOutput.writeUTF(this.trace);
            }
        }

        /**
         * A false flag leaves trace as it was, null on a fresh instance.
         */
        public void readFrom(final DataInput dataInput, final int n) throws IOException {
            this.errorType = SamplerErrorCode.fromCode(dataInput.readInt());
            if (dataInput.readBoolean()) {
                this.trace = dataInput.readUTF();
            }
        }

        @Override
        public String toString() {
            return "Error{errorType=" + this.errorType + ", trace='" + this.trace + '\'' + '}';
        }
    }
}
