/*
 * Heap totals plus per-pool memory statistics, fed from status messages. addTotals writes total,
 * free and used into this object's own series. addPools routes each heap or non-heap memory entry
 * to a HeapStatistic kept per pool name, derives that pool's free values, and sums the non-heap
 * pools into the separate totals statistic. save and load handle heapMap, nonHeapMap and totals,
 * in that order, before the superclass data, and copyFrom after it.
 */
package com.zendeno.core.stats;

import com.zendeno.core.graph.AbstractOverheadPage;
import com.zendeno.core.model2.SessionOwner;
import com.zendeno.core.graph.SampleSet;
import com.zendeno.core.graph.SeriesData;
import com.zendeno.core.comm.response.SessionStatusMessage;
import com.zendeno.core.comm.response.TelemetryInfo;
import com.zendeno.core.model.TelemetryType;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MemoryStatistic extends HeapStatistic {

    /**
     * Maps heap pool names to their HeapStatistics, sorted by name.
     */
    private Map heapMap = new TreeMap();
    /**
     * Maps non-heap pool names to their HeapStatistics. Only these pools feed totals.
     */
    private Map nonHeapMap = new TreeMap();

    /**
     * Sum of the non-heap pools, built in addPools. It is a separate HeapStatistic and does not
     * touch this object's own series.
     */
    private HeapStatistic totals;

    public MemoryStatistic(SessionOwner overhead) {
        super(overhead);
        // totals is still null while the superclass constructor runs reload.
        // HeapStatistic.initSeries does not use it.
        totals = new HeapStatistic( overhead);
    }

    public HeapStatistic getTotals() {
        return totals;
    }

    public Map getHeapMap() {
        return heapMap;
    }

    public Map getNonHeapMap() {
        return nonHeapMap;
    }

    @Override
    public void reset() {
        super.reset();
        heapMap.clear();
        nonHeapMap.clear();
        totals.reset();
    }

    @Override
    protected void applyResponse(SessionStatusMessage message) {
        addTotals(message);
        addPools(message);
    }

    private void addTotals(SessionStatusMessage message) {
        int[] timestamps = message.getTimestamps();
        int[] total = message.getAllocatedBytes();
        // Free values come from getLiveThreads and must be at least as long as total.
        int[] free = message.getLiveThreads();

        // Example: total {100, 120} and free {30, 50} give used {70, 70}.
        int[] used = (int[]) total.clone();
        for (int i = 0; i < used.length; i++) {
            used[i] -= free[i];
        }

        ((SeriesData) getSeriesData(HeapSeries.TOTAL)).addValues(total, timestamps);
        ((SeriesData) getSeriesData(HeapSeries.FREE)).addValues(free, timestamps);
        ((SeriesData) getSeriesData(HeapSeries.USED)).addValues(used, timestamps);
    }

    private void addPools(SessionStatusMessage message) {
        List entries = message.getSessionUnits();
        // Without session units, only the totals above are recorded.
        if ( entries == null) return;
        int[] timestamps = message.getTimestamps();
        List entryValues = message.getExtraValues();
        // Sums over the non-heap pools, keyed by HeapSeries TOTAL, USED and FREE.
        Map cumulated = new HashMap( 2);

        for (int i = 0; i < entries.size(); i++) {
            TelemetryInfo entry = (TelemetryInfo) entries.get(i);
            TelemetryType type = entry.getProbeInfo();
            Map map = selectMap(type);
            // Entries other than the four heap and non-heap memory types are skipped.
            if (map == null) {
                continue;
            }
            HeapStatistic heap = (HeapStatistic) getPoolStatistic( entry, map);
            Series info = toSeries(type);
            int[] values = (int[]) entryValues.get(i);
            ((SeriesData) heap.getSeriesData(info)).addValues(values, timestamps);
            // This runs for heap pools as well, so they also get free values, even though only
            // non-heap pools are summed.
            int [] freeValues = computeFreeValues( heap, message);
            // Identity comparison: only entries routed to nonHeapMap add into the sums.
            if ( map == nonHeapMap) {
                addValues(cumulated, info, values);
                // Nothing is summed for FREE while the pool's TOTAL and USED series differ in
                // length.
                if ( freeValues != null) {
                    addValues( cumulated, HeapSeries.FREE, freeValues);
                }
            }
        }

        for (Iterator it = cumulated.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            Series info = (Series) entry.getKey();
            int[] values = (int[]) entry.getValue();
            ((SeriesData) totals.getSeriesData(info)).addValues(values, timestamps);
        }
        // totals is updated only when at least one non-heap pool contributed.
        if (cumulated.size() > 0) {
            totals.update();
        }
    }

    @Override
    protected void addValues(Map map, Series kind, int[] values) {
        // Example: used {4, 5} from one pool and then {1, 1} from another leaves {5, 6} under
        // USED. A later array shorter than the stored one is skipped.
        int[] current = (int[]) map.get(kind);
        if (current == null) {
            map.put(kind, values);
        } else {
            if (values.length < current.length) return;
            for (int i = 0; i < current.length; i++) {
                current[i] += values[i];
            }
        }
    }

    private Series toSeries(TelemetryType type) {
        // Committed values map to TOTAL and used values to USED. Any other type throws, which
        // addPools avoids by calling selectMap first.
        switch (type) {
            case MEMORY_HEAP_COMMITED:
            case MEMORY_NON_HEAP_COMMITED:
                return HeapSeries.TOTAL;
            case MEMORY_HEAP_USED:
            case MEMORY_NON_HEAP_USED:
                return HeapSeries.USED;
        }
        throw new RuntimeException(type.toString());
    }

    private Map selectMap(TelemetryType type) {
        switch (type) {
            case MEMORY_HEAP_COMMITED:
            case MEMORY_HEAP_USED:
                return heapMap;
            case MEMORY_NON_HEAP_COMMITED:
            case MEMORY_NON_HEAP_USED:
                return nonHeapMap;
        }
        // A null result tells addPools to skip the entry.
        return null;
    }

    private HeapStatistic getPoolStatistic( TelemetryInfo entry, Map map) {
        String name = entry.getName();
        HeapStatistic heap = (HeapStatistic) map.get( name);
        if (heap == null) {
            heap = new HeapStatistic( getFeature());
            // The capacity is taken from the first entry seen for the pool: its maximum value
            // divided by 1024 and cast to int, e.g. 2048000 becomes 2000.
            heap.setCapacity( (int) (entry.getMaxValue() / 1024));
            map.put( name, heap);
        }
        return heap;
    }

    // Derives the free values of a pool as total minus used, once both have the same number of samples.
    private int[] computeFreeValues(HeapStatistic heap, SessionStatusMessage message) {
        SampleSet total = heap.getSeriesData( HeapSeries.TOTAL).getValues();
        SampleSet used = heap.getSeriesData( HeapSeries.USED).getValues();
        // Example: after a pool's committed values have arrived but before its used values, the
        // counts differ and no free values are made.
        if (total.size() != used.size()) {
            return null;
        }
        SeriesData freeSeries = heap.getSeriesData( HeapSeries.FREE);
        int totalSize = total.size();
        // time counts the free samples that already exist, so new free values start at the first
        // uncovered index. Example: 10 total samples, 8 free samples and 2 timestamps use indexes
        // 8 and 9.
        int time = freeSeries.getValues().size();
        int len = message.getTimestamps().length;
        if ( len <= 0) {
            return null;
        }
        int[] free = new int[ len];
        // If total runs out first, the remaining slots of free stay 0.
        for ( int i = 0; i < len && time + i < totalSize; i++) {
            free[i] = total.getData()[time + i] - used.getData()[time + i];
        }
        // The pool's own FREE series gets these values, and the same array is returned for
        // summing.
        freeSeries.addValues( free, message.getTimestamps());
        heap.update();
        return free;
    }

    @Override
    public void save(DataOutput dataOutput) throws IOException {
        // The write order heapMap, nonHeapMap, totals, then superclass data must match load.
        writeMap(dataOutput, heapMap);
        writeMap(dataOutput, nonHeapMap);
        totals.save( dataOutput);
        super.save( dataOutput);
    }

    @Override
    public boolean load(DataInput dataInput, int version) throws IOException {
        if (dataInput == null) return false;

        // Version 14 and later data starts with the two pool maps and totals. Older data holds
        // only the superclass part.
        if ( version >= 14) {
            readMap(heapMap, dataInput, version, HeapStatistic.class);
            readMap( nonHeapMap, dataInput, version, HeapStatistic.class);
            totals.load( dataInput, version);
        }
        return super.load( dataInput, version);
    }

    @Override
    public void copyFrom(AbstractOverheadPage overheadPage) {
        super.copyFrom( overheadPage);
        MemoryStatistic copy = (MemoryStatistic) overheadPage;
        // Pools are copied into fresh HeapStatistic instances, while totals is copied into the
        // existing object.
        copyMap( heapMap, copy.heapMap, HeapStatistic.class);
        copyMap( nonHeapMap, copy.nonHeapMap, HeapStatistic.class);
        totals.copyFrom( copy.totals);
    }
}
