/*
 * Collects garbage-collection activity from telemetry responses, both per collector and combined.
 * accumulate walks the response's additional infos. For each GC-typed one it adds the matching
 * extra series to a child entry named by the info's description, and sums that series into a
 * running total. After the loop the total is added to this object's own GC series. The child map
 * is written before the base state, and readFrom and copyFrom restore it alongside the base state.
 */
package com.zendeno.core.metrics;

import com.zendeno.core.telemetry.ChartHost;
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

public class GcStatistics extends GcEntry {

    /**
     * Child entries keyed by collector description; the TreeMap keeps the names in sorted order,
     * and reset empties it.
     */
    private Map<String, GcEntry> gcByName = new TreeMap<String, GcEntry>();


    public GcStatistics(ChartHost eventHandler) {
        super(eventHandler);
    }


    public Map<String, GcEntry> getGcByName() {
        return gcByName;
    }


    public void reset() {
        super.reset();
        gcByName.clear();
    }


    protected void accumulate(TelemetryArrayResponse response) {
        int[] x = response.getTimestamps();

        List<TelemetryArrayResponse.AdditionalTelemetryInfo> additionalInfos = response.getAdditionalInfos();
        if(additionalInfos == null) {
            return;
        }

        int n = additionalInfos.size();
        Map<StatisticKey, int[]> extraTotals = new HashMap<StatisticKey, int[]>(1);
        
        for(int i = 0; i < n; i++) {
            TelemetryArrayResponse.AdditionalTelemetryInfo info = additionalInfos.get(i);

            MetricType type = info.getType();
            if(type != MetricType.GC) {
                continue;
            }

            // The extra series is looked up with the same index as the info list, so the two lists
            // must line up entry for entry.
            int[] y = response.getExtraSeries().get(i);

            GcEntry entry = getOrCreateGc(info);
            Series gcSeries = entry.getEntry(GcSeriesKey.GC);
            gcSeries.add(y, x);
            entry.commit();

            // Builds the combined series for this batch; with two collectors, each sample of the
            // total is the sum of both collectors' samples.
            mergeInto(extraTotals, GcSeriesKey.GC, y);
        }

        getEntry(GcSeriesKey.GC).add(extraTotals.get(GcSeriesKey.GC), x);
    }


    private GcEntry getOrCreateGc(TelemetryArrayResponse.AdditionalTelemetryInfo info) {
        String description = info.getDescription();
        GcEntry entry = gcByName.get(description);
        if(entry == null) {
            entry = new GcEntry(getHandler());
            gcByName.put(description, entry);
        }
        return entry;
    }


    public void writeTo(DataOutput data) throws IOException {
        writeChildren(data, gcByName);
        super.writeTo(data);
    }


    public boolean readFrom(DataInput data, int version) throws IOException {
        if(data == null) {
            return false;
        }

        // Children are read before the base state, in the same order writeTo wrote them.
        readChildren(gcByName, data, version, GcEntry.class);
        
        return super.readFrom(data, version);
    }


    public void copyFrom(Statistic source) {
        super.copyFrom(source);

        // The cast throws ClassCastException if source is not a GcStatistics.
        GcStatistics gcSource = (GcStatistics) source;

        copyChildren(gcByName, gcSource.gcByName, GcEntry.class);
    }
    
}
