/*
 * Keeps one GcStatisticsSeries per named GC activity source, sorted by name, and charts their
 * point-by-point sum in its own line. Each update feeds every GC_ACTIVITY entry to its named
 * series under the current key and fires that series' change. It also adds the arrays together
 * with addCounts, and the sum goes to this series' own entry. The name map is saved before the
 * inherited state, read back in that order, and deep-copied by copyFrom.
 */
package com.zendeno.core.d.telemetry;

import com.zendeno.core.stats.Line;
import com.zendeno.core.snapshot.TelemetryData;
import com.zendeno.core.snapshot.TelemetryData.AdditionalInfo;
import com.zendeno.core.model.MemoryMetric;
import com.zendeno.core.profile.AbstractDataSet;
import com.zendeno.core.model.ModelListener;
import com.zendeno.core.profile.SessionSeries;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class GcPoolSeries extends GcStatisticsSeries {

    /**
     * A TreeMap keeps names sorted, which is also the order writeSeriesMap saves them in.
     */
    private Map<String, GcStatisticsSeries> seriesByName = new TreeMap();

    public GcPoolSeries(ModelListener metaProvider) {
        super(metaProvider);
    }

    public Map<String, GcStatisticsSeries> getSeriesByName() {
        return seriesByName;
    }

    @Override
    public void reset() {
        super.reset();
        seriesByName.clear();
    }

    // each GC activity value goes to its own series and is summed up into this one
    @Override
    protected void update(TelemetryData telemetryData) {
        int[] samples = telemetryData.getSamples(TelemetryData.Category.GC);
        java.util.List<TelemetryData.AdditionalInfo> infos = telemetryData.getAdditionalInfo();
        if (infos == null)
            return;
        int n = infos.size();
        // Only the current key is ever used, so this map holds at most one array.
        Map<Line, int[]> counts = new HashMap(1);
        GcKey currentKey = currentKey();
        for (int i = 0; i < n; i++) {
            AdditionalInfo info = infos.get(i);
            if (info.getType()== MemoryMetric.GC_ACTIVITY) {
                // The extra int series lines up with the additional infos by index.
                int[] extra = telemetryData.getExtraIntSeries().get(i);
                GcStatisticsSeries series = seriesFor(info);
                SessionSeries entry = series.getEntry(currentKey);
                entry.add(extra, samples);
                series.fireDataChanged();
                addCounts(counts, currentKey, extra);
            }
        }
        SessionSeries entry = getEntry(currentKey);
        entry.add(counts.get(currentKey), samples);
    }

    private GcStatisticsSeries seriesFor(AdditionalInfo info) {
        String name = info.getName();
        // A new per-name series is created on first sight of a name and shares this series' owner.
        return seriesByName.computeIfAbsent(name, key -> new GcStatisticsSeries(getOwner()));
    }

    @Override
    public void write(DataOutput out) throws IOException {
        writeSeriesMap(out, seriesByName);
        super.write(out);
    }

    @Override
    public boolean read(DataInput in, int version) throws IOException {
        if (in==null)
            return false;
        // Same order as write: the name map first, then the inherited state. readSeriesMap clears
        // the map before filling it.
        readSeriesMap(seriesByName, in, version, GcStatisticsSeries.class);
        return super.read(in, version);
    }

    @Override
    public void copyFrom(AbstractDataSet other) {
        super.copyFrom(other);
        GcPoolSeries series = (GcPoolSeries) other;
        // Each named series is rebuilt as a new instance and filled through its own copyFrom.
        copySeriesMap(seriesByName, series.seriesByName, GcStatisticsSeries.class);
    }
}
