/*
 * Splits garbage collector activity by collector while also keeping the combined activity. Each
 * snapshot's GC activity entries are routed by telemetry name to a per-collector GcStatistics,
 * which is created on first sight and kept in name order. The same entries are summed element-wise
 * into this metric's own activity series. The collector map is serialized before the superclass
 * state and copied after it.
 */
package com.zendeno.core.metrics;

import com.zendeno.core.calltree.ProbeType;
import com.zendeno.core.telemetry.ClassLoadObserver;
import com.zendeno.core.metrics2.MetricState;
import com.zendeno.core.snapshot.ProfilingData2;
import com.zendeno.core.snapshot.ProfilingData2.TelemetryInfo;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class GcCollectorStatistics extends GcStatistics {

    private Map<String, GcStatistics> collectors = new TreeMap<>();

    public GcCollectorStatistics(ClassLoadObserver classLoadObserver) {
        super(classLoadObserver);
    }

    public Map<String, GcStatistics> getCollectors() {
        return collectors;
    }

    @Override
    public void reset() {
        super.reset();
        collectors.clear();
    }

    @Override
    protected void applyData(ProfilingData2 profilingData) {
        final int[] threadIds = profilingData.getThreadIds();
        final List<TelemetryInfo> telemetryInfos = profilingData.getTelemetryInfos();
        if (telemetryInfos == null) {
            return;
        }

        final int size = telemetryInfos.size();

        Map<Series, int[]> values4Metrics = new HashMap<Series, int[]>(1);

        // Counter arrays are indexed in parallel with the descriptors.
        for (int i = 0; i < size; i++) {
            final TelemetryInfo info = telemetryInfos.get(i);
            if (info.getTelemetryType() == ProbeType.GC_ACTIVITY) {
                final int[] gcValues = (int[]) profilingData.getCounterSeries().get(i);

                final GcStatistics collectorMetric = findCollector(info);
                collectorMetric.getSeries(GcKind.ACTIVITY).addValues(gcValues, threadIds);
                // Each collector's listeners are notified here as soon as its series has the new
                // values.
                collectorMetric.notifyListeners();

                // Two collectors with [10, 20] and [5, 5] give a combined [15, 25].
                accumulate(values4Metrics, GcKind.ACTIVITY, gcValues);
            }
        }

        getSeries(GcKind.ACTIVITY).addValues(values4Metrics.get(GcKind.ACTIVITY), threadIds);
    }

    private GcStatistics findCollector(TelemetryInfo info) {
        final String collectorName = info.getTelemetryName();
        // A new collector shares this metric's context, and the TreeMap keeps collectors sorted by
        // name.
        return collectors.computeIfAbsent(collectorName, name -> new GcStatistics(getContext()));
    }

    @Override
    public void write(DataOutput out) throws IOException {
        writeMap(out, collectors);

        super.write(out);
    }

    @Override
    public boolean read(DataInput in, int version) throws IOException {
        if (in == null) {
            return false;
        }

        // readMap clears the map first, so entries loaded earlier are dropped.
        readMap(collectors, in, version, GcStatistics.class);

        return super.read(in, version);
    }

    @Override
    public void copyFrom(MetricState source) {
        // Unlike write and read, this copies the superclass state first; copyMap then rebuilds
        // each collector as a new instance.
        super.copyFrom(source);

        final GcCollectorStatistics sourceMetric = (GcCollectorStatistics) source;
        copyMap(collectors, sourceMetric.collectors, GcStatistics.class);
    }
}
