package com.zendeno.core.stats;

import com.zendeno.core.telemetry.Copyable;
import com.zendeno.core.telemetry.StatisticsContext;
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
 * {@link GcStatisticsView} that also keeps separate GC statistics for each
 * named GC activity entry.
 */
public class ProbeGcStatistics extends GcStatisticsView {

    // Keyed by the entry name
    private Map<String, GcStatisticsView> probeStatistics = new TreeMap<>();

    /**
     * Constructor
     * 
     * @param context
     *            a statistics context object
     */
    public ProbeGcStatistics(StatisticsContext context) {
        super(context);
    }

    public Map<String, GcStatisticsView> getProbeStatistics() {
        return probeStatistics;
    }

    /** {@inheritDoc} */
    @Override
    public void reset() {
        super.reset();

        probeStatistics.clear();
    }

    /** {@inheritDoc} */
    @Override
    protected void recordSample(SeriesWriter series) {
        // Times are fetched before the entries check, so the GC category is read even when a
        // sample has no entries.
        int[] times = series.timesFor(SeriesWriter.Category.GC);

        List<SeriesWriter.Entry> entries = series.getEntries();
        if (entries == null) {
            return;
        }

        int n = entries.size();
        // Only the current GC line is ever accumulated, hence the capacity of one.
        Map<Line, int[]> sums = new HashMap<>(1);
        GcLine line = currentGcLine();

        // Each GC activity entry is recorded into its own statistics and summed
        // into this one
        for (int i = 0; i < n; i++) {
            SeriesWriter.Entry entry = entries.get(i);
            // Entries of other kinds share the value rows but are skipped; the row index still
            // tracks the entry index.
            if (entry.getKind() != SampleKind.GC_ACTIVITY) {
                continue;
            }

            int[] data = series.getValueRows().get(i);
            GcStatisticsView gcStatistics = probeFor(entry);
            // Each entry's values go into that entry's own statistics first, then into the sum for
            // this view.
            gcStatistics.lineFor(line).record(data, times);
            gcStatistics.refresh();

            accumulate(sums, line, data);
        }

        // If no GC activity entry was present the sum is absent and null is recorded for this
        // view.
        lineFor(line).record(sums.get(line), times);
    }

    /**
     * Returns the {@link GcStatisticsView} for the name of the given series
     * writer entry, creating it if necessary.
     * 
     * @param entry
     *            a GC activity entry
     * @return the GC statistics for the entry name
     */
    private GcStatisticsView probeFor(SeriesWriter.Entry entry) {
        String name = entry.getName();
        // Entries with the same name share one view, so repeated names across samples extend the
        // same series.
        return probeStatistics.computeIfAbsent(name, k -> new GcStatisticsView(getContext()));
    }

    /** {@inheritDoc} */
    @Override
    public void write(DataOutput out) throws IOException {
        // The per-entry map is written before the base state; read must consume them in the same
        // order.
        writeMap(out, probeStatistics);

        super.write(out);
    }

    /** {@inheritDoc} */
    @Override
    public boolean read(DataInput in, int version) throws IOException {
        if (in == null) {
            return false;
        }

        readMap(probeStatistics, in, version, GcStatisticsView.class);

        return super.read(in, version);
    }

    /** {@inheritDoc} */
    @Override
    public void copyFrom(Copyable from) {
        super.copyFrom(from);

        // The cast fails with ClassCastException if the source is not a ProbeGcStatistics.
        ProbeGcStatistics other = (ProbeGcStatistics) from;
        copyMap(probeStatistics, other.probeStatistics, GcStatisticsView.class);
    }
}
