/*
 * GC activity per collector plus a summed series. For each GC_ACTIVITY entry in a status message,
 * it finds or creates a GcStatistic keyed by the entry name, appends the entry's values there, and
 * adds them into a running sum that becomes this object's own ACTIVITY series. save and load
 * handle the collector map before the superclass data, copyFrom after it, and reset clears the
 * map.
 */
package com.zendeno.core.stats;

import com.zendeno.core.graph.AbstractOverheadPage;
import com.zendeno.core.model2.SessionOwner;
import com.zendeno.core.graph.SeriesData;
import com.zendeno.core.comm.response.SessionStatusMessage;
import com.zendeno.core.comm.response.TelemetryInfo;
import com.zendeno.core.model.TelemetryType;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class GcCollectorStatistic extends GcStatistic {

    /**
     * Maps each collector name to its GcStatistic, sorted by name and filled lazily by
     * getCollector.
     */
    private Map collectors = new TreeMap();

    public GcCollectorStatistic(SessionOwner overhead) {
        super(overhead);
    }

    public Map getCollectors() {
        return collectors;
    }

    @Override
    public void reset() {
        super.reset();
        collectors.clear();
    }

    @Override
    protected void applyResponse(SessionStatusMessage message) {
        int[] timestamps = message.getTimestamps();
        List entries = message.getSessionUnits();
        if ( entries == null) return;
        int len = entries.size();
        // Holds the sum across collectors. Example: collectors with {2, 3} and {1, 4} give {3, 7}.
        Map cumulated = new HashMap( 1);

        for (int i = 0; i < len; i++) {
            TelemetryInfo entry = (TelemetryInfo) entries.get( i);
            if ( entry.getProbeInfo() != TelemetryType.GC_ACTIVITY) continue;
            int values[] = (int[]) message.getExtraValues().get(i);
            GcStatistic collector = getCollector( entry);
            ((SeriesData) collector.getSeriesData( GcSeries.ACTIVITY)).addValues(values, timestamps);
            // Each collector needs its own update, because only this object's onResponse runs.
            collector.update();
            addValues(cumulated, GcSeries.ACTIVITY, values);
        }
        ((SeriesData) getSeriesData( GcSeries.ACTIVITY)).addValues((int[]) cumulated.get( GcSeries.ACTIVITY), timestamps);
    }

    private GcStatistic getCollector( TelemetryInfo entry) {
        String name = entry.getName();
        // The first entry with a new name creates its collector, and later messages reuse it. Two
        // entries with the same name add into one collector.
        GcStatistic collector = (GcStatistic) collectors.get( name);
        if (collector == null) {
            collector = new GcStatistic( getFeature());
            collectors.put( name, collector);
        }
        return collector;
    }

    @Override
    public void save(DataOutput dataOutput) throws IOException {
        writeMap( dataOutput, collectors);
        super.save( dataOutput);
    }

    @Override
    public boolean load( DataInput dataInput, int version) throws IOException {
        if ( dataInput == null) return false;
        // Collectors are read before the superclass data, mirroring save. readMap clears the map
        // first, so collectors from before the load do not survive.
        readMap( collectors, dataInput, version, GcStatistic.class);
        return super.load( dataInput, version);
    }

    @Override
    public void copyFrom(AbstractOverheadPage overheadPage) {
        super.copyFrom(overheadPage);
        GcCollectorStatistic copy = (GcCollectorStatistic) overheadPage;
        // Each collector is copied into a fresh GcStatistic instead of being shared with the
        // source.
        copyMap( collectors, copy.collectors, GcStatistic.class);
    }
}
