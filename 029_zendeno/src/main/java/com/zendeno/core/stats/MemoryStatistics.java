/*
 * Extends the heap-pool chart with separate charts per named memory pool. On each sample,
 * recordUsage fills this object's own TOTAL, FREE and USED lines from the heap committed and free
 * columns. recordPools then sends each memory entry to a HeapStatistics in the heap or non-heap
 * map, chosen by sample kind. After each record it derives that pool's free line, and it sums
 * non-heap pools into totalStatistics. write, read and copyFrom handle the heap map, the non-heap
 * map, totalStatistics and then the base data, in that order.
 */
package com.zendeno.core.stats;

import com.zendeno.core.telemetry.Copyable;
import com.zendeno.core.telemetry.StatisticsContext;
import com.zendeno.core.telemetry.StatisticsLine;
import com.zendeno.core.telemetry.series.Series;
import com.zendeno.core.data.SeriesWriter;
import com.zendeno.core.heap2.SampleKind;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Levels diagram for memory
 */
public class MemoryStatistics extends HeapStatistics {

    // Per pool name
    private Map<String, HeapStatistics> heapStatistics = new TreeMap<>();
    /**
     * TreeMap keeps pools ordered by name, so iteration over either map follows pool-name order.
     */
    private Map<String, HeapStatistics> nonHeapStatistics = new TreeMap<>();

    // Sum over the non-heap pools
    private HeapStatistics totalStatistics;

    public MemoryStatistics(StatisticsContext context) {
        super(context);
        // totalStatistics is created here, so reset, write, read and copyFrom can use it without a
        // null check.
        this.totalStatistics = new HeapStatistics(context);
    }

    public HeapStatistics getTotalStatistics() {
        return totalStatistics;
    }

    public Map<String, HeapStatistics> getHeapStatistics() {
        return heapStatistics;
    }

    public Map<String, HeapStatistics> getNonHeapStatistics() {
        return nonHeapStatistics;
    }

    @Override
    public void reset() {
        // After reset, pool charts are created again lazily by statisticsFor when the next sample
        // names them.
        super.reset();

        heapStatistics.clear();
        nonHeapStatistics.clear();
        totalStatistics.reset();
    }

    @Override
    protected void recordSample(SeriesWriter series) {
        // Usage is recorded first; recordPools also updates the seconds value of this object.
        recordUsage(series);
        recordPools(series);
    }

    // Record heap usage over all pools
    private void recordUsage(SeriesWriter series) {
        int[] times = series.timesFor(SeriesWriter.Category.MEMORY_HEAP);

        int[] total = series.getHeapCommitted();
        int[] free = series.getHeapFree();

        // total is cloned so that subtracting does not change the array recorded into TOTAL.
        // Example: committed 100 and free 30 give used 70. free must be at least as long as total.
        int[] used = total.clone();
        for (int i = 0; i < used.length; i++) {
            used[i] -= free[i];
        }
        lineFor(HeapLine.TOTAL).record(total, times);
        lineFor(HeapLine.FREE).record(free, times);
        lineFor(HeapLine.USED).record(used, times);
    }

    private void recordPools(SeriesWriter series) {
        // Integer division truncates, e.g. a timestamp of 12345 gives 12.
        setSeconds((int) (series.getTimestamp() / 1000L));

        List<SeriesWriter.Entry> entries = series.getEntries();
        // With no entries, only the seconds value changes; no pool and no total is touched.
        if (entries == null) {
            return;
        }

        // valueRows is read in parallel with entries: row i holds the data of entry i.
        List<int[]> valueRows = series.getValueRows();
        Map<Line, int[]> sums = new HashMap<>(2);

        for (int i = 0; i < entries.size(); i++) {
            SeriesWriter.Entry entry = entries.get(i);
            SampleKind kind = entry.getKind();

            // Kinds other than the four memory kinds give null and are skipped.
            Map<String, HeapStatistics> poolsMap = poolsFor(kind);
            if (poolsMap == null) {
                continue;
            }

            // The non-heap map is identified by reference, and that choice selects which time
            // category the pool data is recorded against.
            int[] times = series
                    .timesFor(poolsMap == nonHeapStatistics ? SeriesWriter.Category.MEMORY_NON_HEAP : SeriesWriter.Category.MEMORY_HEAP);

            HeapStatistics heapStatistics = statisticsFor(entry, poolsMap);
            Line line = heapLineFor(kind);
            int[] data = valueRows.get(i);
            // heapLineFor sends COMMITTED kinds to TOTAL and USED kinds to USED.
            heapStatistics.lineFor(line).record(data, times);

            // Free is attempted after every record. Until a pool's TOTAL and USED series hold the
            // same number of values, computeFree returns null.
            int[] free = computeFree(heapStatistics, times);

            // Non-heap pools are summed into the total statistics, together
            // with their derived free levels.
            if (poolsMap == nonHeapStatistics) {
                // Only non-heap pools feed the sums; heap pools are charted per pool only.
                accumulate(sums, line, data);
                if (free != null) {
                    accumulate(sums, HeapLine.FREE, free);
                }
            }
        }

        // Each summed line is recorded once per sample, against the non-heap times.
        for (Map.Entry<Line, int[]> mapEntry : sums.entrySet()) {
            totalStatistics.lineFor(mapEntry.getKey())
                    .record(mapEntry.getValue(), series.timesFor(SeriesWriter.Category.MEMORY_NON_HEAP));
        }
        // totalStatistics is refreshed only if at least one non-heap entry was summed.
        if (!sums.isEmpty()) {
            totalStatistics.refresh();
        }
    }

    // Map a sample kind that refers to pool usage to the proper heap line
    private Line heapLineFor(SampleKind kind) {
        Line line;
        switch (kind) {
        case MEMORY_HEAP_COMMITTED:
        case MEMORY_NON_HEAP_COMMITTED:
            line = HeapLine.TOTAL;
            break;
        case MEMORY_HEAP_USED:
        case MEMORY_NON_HEAP_USED:
            line = HeapLine.USED;
            break;
        default:
            // recordPools never reaches this branch, because poolsFor has already skipped every
            // other kind.
            throw new RuntimeException(kind.toString());
        }
        return line;
    }

    // Return the heap or non-heap statistics map for the given sample kind;
    // return null for other kinds
    private Map<String, HeapStatistics> poolsFor(SampleKind kind) {
        Map<String, HeapStatistics> poolsMap;
        switch (kind) {
        case MEMORY_HEAP_COMMITTED:
        case MEMORY_HEAP_USED:
            poolsMap = heapStatistics;
            break;
        case MEMORY_NON_HEAP_COMMITTED:
        case MEMORY_NON_HEAP_USED:
            poolsMap = nonHeapStatistics;
            break;
        default:
            poolsMap = null;
            break;
        }
        return poolsMap;
    }

    // Perform lookup or creation of the relevant heap statistics
    private HeapStatistics statisticsFor(SeriesWriter.Entry entry, Map<String, HeapStatistics> poolsMap) {
        String name = entry.getName();
        HeapStatistics heapStatistics = poolsMap.get(name);

        if (heapStatistics == null) {
            heapStatistics = new HeapStatistics(getContext());
            // A new pool takes its seconds from its own entry timestamp, not from the series
            // timestamp.
            heapStatistics.setSeconds((int) (entry.getTimestamp() / 1000L));
            poolsMap.put(name, heapStatistics);
        }
        return heapStatistics;
    }

    // Compute the free level from the total and used levels of the given pool
    // and record it. Return the free level, or null if the total and used
    // levels differ in size or there are no times.
    private int[] computeFree(HeapStatistics heapStatistics, int[] times) {

        Series total = heapStatistics.lineFor(HeapLine.TOTAL).getSeries();
        Series used = heapStatistics.lineFor(HeapLine.USED).getSeries();

        int[] free = null;
        // Free is derived only when TOTAL and USED hold equally many values.
        if (total.getSize() == used.getSize()) {

            StatisticsLine freeLine = heapStatistics.lineFor(HeapLine.FREE);

            int n = total.getSize();
            // m is the number of free values already present, so new values continue from position
            // m. Example: n=5, m=3 and four times fill free[0] and free[1] from positions 3 and 4.
            // The loop then stops, and free[2] and free[3] stay 0.
            int m = freeLine.getSeries().getSize();

            int len = times.length;
            if (len == 0) {
                return null;
            }

            free = new int[len];
            for (int i = 0; i < len; i++) {
                if (m + i >= n) {
                    break;
                }

                free[i] = (int) (total.getData().valueAt(m + i) - used.getData().valueAt(m + i));
            }
            freeLine.record(free, times);
            // Refreshes the pool after its FREE line grows.
            heapStatistics.refresh();
        }
        return free;
    }

    /** {@inheritDoc} */
    @Override
    public void write(DataOutput out) throws IOException {
        // Maps and totalStatistics go first and base data last; read follows the same order.
        writeMap(out, heapStatistics);
        writeMap(out, nonHeapStatistics);
        totalStatistics.write(out);

        super.write(out);
    }

    /** {@inheritDoc} */
    @Override
    public boolean read(DataInput in, int version) throws IOException {
        if (in == null) {
            return false;
        }

        readMap(heapStatistics, in, version, HeapStatistics.class);
        readMap(nonHeapStatistics, in, version, HeapStatistics.class);
        totalStatistics.read(in, version);

        return super.read(in, version);
    }

    /** {@inheritDoc} */
    @Override
    public void copyFrom(Copyable from) {
        super.copyFrom(from);

        // The cast throws ClassCastException if from is not a MemoryStatistics.
        MemoryStatistics other = (MemoryStatistics) from;
        copyMap(heapStatistics, other.heapStatistics, HeapStatistics.class);
        copyMap(nonHeapStatistics, other.nonHeapStatistics, HeapStatistics.class);
        totalStatistics.copyFrom(other.totalStatistics);
    }
}
