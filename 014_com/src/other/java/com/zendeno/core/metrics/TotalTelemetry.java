/*
 * Extends a custom telemetry with an extra total line that holds the element-wise sum of all other
 * lines. The total series is built first and skipped by lookup and labeling. Each per-line
 * addValues also adds into totals, which applyData resets before the superclass pass and appends
 * after it.
 */
package com.zendeno.core.metrics;

import com.zendeno.api.agent.probe.Unit;
import com.zendeno.core.telemetry.ClassLoadObserver;
import com.zendeno.core.metrics2.MetricSeries;
import com.zendeno.core.snapshot.ProfilingData2;

import java.io.DataInput;
import java.io.IOException;
import java.util.List;

public class TotalTelemetry extends CustomTelemetry {
    private long[] totals;

    public static TotalTelemetry readTotal(ClassLoadObserver classLoadObserver, DataInput in, int version)
            throws IOException {
        TotalTelemetry result = new TotalTelemetry(classLoadObserver);
        result.read(in, version);

        return result;
    }

    public TotalTelemetry(ClassLoadObserver classLoadObserver, String name, Unit unit, int ignoredDigits,
            List<String> names) {
        super(classLoadObserver, name, unit, ignoredDigits, names);
    }

    public TotalTelemetry(ClassLoadObserver classLoadObserver) {
        super(classLoadObserver);
    }

    @Override
    protected void createSeries() {
        // Index -1 selects SeriesLabel's default color.
        addTotalSeries(new MetricSeries(this, new SeriesLabel(-1, "Total")));

        super.createSeries();
    }

    @Override
    protected boolean isSkipped(MetricSeries series) {
        return getTotalSeries() == series;
    }

    @Override
    protected void applyData(ProfilingData2 profilingData) {
        // Reset so sums never carry over between snapshots. totals stays null when no line had
        // values, and then nothing is added to the total.
        totals = null;
        super.applyData(profilingData);
        if (totals != null) {
            getTotalSeries().addValues(totals, profilingData.getThreadIds());
        }
    }

    @Override
    protected void addValues(long[] values, MetricSeries series, ProfilingData2 profilingData) {
        super.addValues(values, series, profilingData);

        if (totals == null) {
            // Sized by the first array found; lines [1, 2] and [3, 4] give totals [4, 6].
            totals = new long[values.length];
        }

        for (int i = 0; i < values.length; i++) {
            totals[i] += values[i];
        }
    }
}
