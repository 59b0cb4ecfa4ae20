/*
 * Turns memory telemetry into peak, wait and active series at three levels. This object's own
 * series hold the top-level figures, one child entry exists per named main or secondary area, and
 * totalEntry is summed over the secondary areas only. accumulate first derives the top-level
 * series from the peak and wait counts. It then routes each additional info to the main or
 * secondary map by its metric type. For each child, wait is filled in as peak minus active once
 * both have the same sample count. Serialization writes main, secondary, total and then base
 * state; readFrom reads them back in that order, but only for version 14 and later.
 */
package com.zendeno.core.metrics;

import com.zendeno.core.telemetry.ChartHost;
import com.zendeno.core.telemetry.Samples.SampleSeries;
import com.zendeno.core.telemetry.Series;
import com.zendeno.core.telemetry.Statistic;
import com.zendeno.core.comm.data.TelemetryArrayResponse;
import com.zendeno.core.heap.MetricType;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MemoryStatistics extends StatisticsEntry {

    private Map<String, StatisticsEntry> mainEntries      = new TreeMap<String, StatisticsEntry>();
    private Map<String, StatisticsEntry> secondaryEntries = new TreeMap<String, StatisticsEntry>();

    /**
     * Sum over secondary areas only; main entries never feed it.
     */
    private StatisticsEntry totalEntry;


    public MemoryStatistics(ChartHost eventHandler) {
        super(eventHandler);
        totalEntry = new StatisticsEntry(eventHandler);
    }


    public StatisticsEntry getTotal() {
        return totalEntry;
    }


    public Map<String, StatisticsEntry> getMainEntries() {
        return mainEntries;
    }


    public Map<String, StatisticsEntry> getSecondaryEntries() {
        return secondaryEntries;
    }


    public void reset() {
        super.reset();

        mainEntries.clear();
        secondaryEntries.clear();

        totalEntry.reset();
    }


    protected void accumulate(TelemetryArrayResponse response) {
        accumulateTotals(response);
        accumulateSubEntries(response);
    }


    private void accumulateTotals(TelemetryArrayResponse response) {
        int[] x = response.getTimestamps();
        int[] y = response.getPeakCounts();
        int[] w = response.getWaitCounts();

        // active = peak - wait
        int[] y2 = y.clone();
        // Example: a peak of 10 with a wait of 3 gives an active count of 7; w must be at least as
        // long as y.
        for(int i = 0; i < y2.length; i++) {
            y2[i] -= w[i];
        }

        getEntry(SeriesKey.PEAK).add(y, x);
        getEntry(SeriesKey.WAIT).add(w, x);
        getEntry(SeriesKey.ACTIVE).add(y2, x);
    }



    private void accumulateSubEntries(TelemetryArrayResponse response) {
        List<TelemetryArrayResponse.AdditionalTelemetryInfo> additionalInfos = response.getAdditionalInfos();
        
        if(additionalInfos == null) {
            return;
        }

        int[] x = response.getTimestamps();
        List<int[]> extraSeries = response.getExtraSeries();

        // Per-key sums for this batch of secondary areas. When no secondary info arrives it stays
        // empty, and totalEntry is then not committed.
        Map<StatisticKey, int[]> extraTotals = new HashMap<StatisticKey, int[]>(2);
        
        for(int i = 0; i < additionalInfos.size(); i++) {
            TelemetryArrayResponse.AdditionalTelemetryInfo info = additionalInfos.get(i);

            MetricType g = info.getType();
            Map<String, StatisticsEntry> m = selectMap(g);

            // Types outside the four main and secondary kinds get no map and are skipped, which
            // also keeps toStatisticKey from throwing on them.
            if(m == null) {
                continue;
            }

            StatisticsEntry entry = getOrCreateEntry(info, m);

            // Each info carries a single key, PEAK or ACTIVE, so an area's wait can only be
            // derived once its other half has arrived.
            StatisticKey key = toStatisticKey(g);
            int[] y = extraSeries.get(i);
            entry.getEntry(key).add(y, x);

            // Runs for main and secondary areas alike, but only secondary values and deltas join
            // the totals.
            int[] w = computeDelta(entry, response);
            if(m == secondaryEntries) {
                mergeInto(extraTotals, key, y);
                if(w != null) {
                    mergeInto(extraTotals, SeriesKey.WAIT, w);
                }
            }
        }

        for(Map.Entry<StatisticKey, int[]> entry : extraTotals.entrySet()) {
            totalEntry.getEntry(entry.getKey()).add(entry.getValue(), x);
        }
        
        if(extraTotals.size() > 0) {
            totalEntry.commit();
        }
    }


    /**
     * The first array for a key is kept as given, and later arrays are added into it element by
     * element. An array shorter than the stored one is ignored, and a longer one contributes only
     * its leading elements. Example: stored [3, 4] plus [1, 2] becomes [4, 6].
     */
    protected void mergeInto(Map<StatisticKey, int[]> extraTotals, StatisticKey key, int[] y) {
        int[] prev = extraTotals.get(key);
        if(prev == null) {
            extraTotals.put(key, y);
        }
        else if(y.length < prev.length) {
            return;
        }
        else {
            for(int i = 0; i < prev.length; i++) {
                prev[i] += y[i];
            }
        }
    }


    private StatisticKey toStatisticKey(MetricType type) {
        switch (type) {
            case MAIN_PEAK:
            case SECONDARY_PEAK:
                return SeriesKey.PEAK;

            case MAIN_ACTIVE:
            case SECONDARY_ACTIVE:
                return SeriesKey.ACTIVE;
        }

        // Reached for any type other than the four above; callers screen those types out through
        // selectMap first.
        throw new RuntimeException(type.toString());
    }


    private Map<String, StatisticsEntry> selectMap(MetricType type) {
        Map<String, StatisticsEntry> m;

        switch (type) {
            case MAIN_PEAK:
            case MAIN_ACTIVE:
                m = mainEntries;
                break;
            
            case SECONDARY_PEAK:
            case SECONDARY_ACTIVE:
                m = secondaryEntries;
                break;

            default:
                m = null;
        }

        return m;
    }

    private StatisticsEntry getOrCreateEntry(TelemetryArrayResponse.AdditionalTelemetryInfo info, Map<String, StatisticsEntry> m) {
        String description = info.getDescription();
        StatisticsEntry entry = m.get(description);
        if(entry == null) {
            entry = new StatisticsEntry(getHandler());
            // The reported maximum is integer-divided by 1024, so 3000 becomes 2; it is set only
            // when the entry is first created.
            entry.setMaxValue((int) (info.getMaxValue() / (1024)));
            m.put(description, entry);
        }
        return entry;
    }


    private int[] computeDelta(StatisticsEntry entry, TelemetryArrayResponse response) {
        Series y = entry.getEntry(SeriesKey.PEAK);
        Series v = entry.getEntry(SeriesKey.ACTIVE);

        SampleSeries sampleSeries = y.getSamples();
        SampleSeries sampleSeries2 = v.getSamples();

        // Peak and active arrive as separate infos, so while their sample counts differ no wait
        // can be derived yet and null is returned.
        if(sampleSeries.size() != sampleSeries2.size()) {
            return null;
        }

        Series w = entry.getEntry(SeriesKey.WAIT);

        int size = sampleSeries.size();
        // Number of wait samples already present; new deltas start at this index in the peak and
        // active series.
        int waitOffset = w.getSamples().size();

        int[] delta = new int[response.getTimestamps().length];

        if(delta.length <= 0) 
            return null;
            
        // fill the wait series with peak - active for the samples it does not cover yet
        for(int i = 0; i < delta.length && waitOffset + i < size; i++) {
            // Example: with 5 peak and active samples, 3 wait samples and 2 timestamps, delta
            // becomes peak minus active at indexes 3 and 4. Slots past the end of the peak data
            // stay 0.
            int d = sampleSeries.getValues()[waitOffset + i] - sampleSeries2.getValues()[waitOffset + i];
            delta[i] = d;
        }

        // The delta has one value per response timestamp, so the wait series grows by one full
        // batch.
        w.add(delta, response.getTimestamps());
        entry.commit();

        return delta;
    }


    public void writeTo(DataOutput data) throws IOException {
        writeChildren(data, mainEntries);
        writeChildren(data, secondaryEntries);
        totalEntry.writeTo(data);
        super.writeTo(data);
    }


    public boolean readFrom(DataInput data, int version) throws IOException {
        if(data == null) {
            return false;
        }

        // Data older than version 14 holds only the base state, which leaves the child maps and
        // the total as they were.
        if(version >= 14) {
            readChildren(mainEntries, data, version, StatisticsEntry.class);
            readChildren(secondaryEntries, data, version, StatisticsEntry.class);
            totalEntry.readFrom(data, version);
        }
        
        return super.readFrom(data, version);
    }


    public void copyFrom(Statistic source) {
        super.copyFrom(source);

        // Throws ClassCastException for a source of any other type.
        MemoryStatistics heapSource = (MemoryStatistics) source;

        copyChildren(mainEntries, heapSource.mainEntries, StatisticsEntry.class);
        copyChildren(secondaryEntries, heapSource.secondaryEntries, StatisticsEntry.class);

        totalEntry.copyFrom(heapSource.totalEntry);
    }
    
}
