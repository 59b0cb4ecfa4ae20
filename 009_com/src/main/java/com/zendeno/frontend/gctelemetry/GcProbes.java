package com.zendeno.frontend.gctelemetry;

import com.zendeno.agent.probe.TelemetryBuilder;
import com.zendeno.agent.util.collections.primitive.IntList;
import com.zendeno.core.heap.PhaseList;
import com.zendeno.core.session.events.TelemetryUpdate;
import com.zendeno.frontend.chart.model.time.TimeScale;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * wrapper for gc probe telemetry
 */
public class GcProbes {

    public static final int TIME_UNIT = (int) TimeScale.SECOND;
    /**
     * Every array index maps to one series in the order of GcTelemetry.values(), so reordering
     * constants changes the meaning of the series slots.
     */
    private static final int SERIES_TOTAL = Arrays.stream(GcTelemetry.values()).mapToInt(GcTelemetry::getSeriesCount).sum();
    private static final Comparator<PhaseList> TIMESTAMP_ORDER = Comparator.comparing(PhaseList::getTimestamp);

    /**
     * enables telemetry and registers the groups of all GC telemetries
     */
    public static void enableTelemetry(TelemetryBuilder timelineTelemetry) {
        timelineTelemetry.telemetry(true);
        for (com.zendeno.frontend.gctelemetry.GcTelemetry gcTelemetry : GcTelemetry.values()) {
            gcTelemetry.addTelemetry(timelineTelemetry);
        }
    }

    /**
     * Converts the timestamp of a phase list to seconds for aggregation
     */
    public static int toSeconds(PhaseList phaseList) {
        // Dividing by 1,000,000 turns a timestamp of 3,500,000 into second 3.
        return (int) (phaseList.getTimestamp() / 1000000);
    }

    /**
     * build gc telemetry series from a collection of phase lists.
     *
     * @param pauses          the phase lists to aggregate, entries without timestamp are skipped
     * @param existingAverage the first bucket to include (in seconds)
     * @param existingStart   the last bucket to include (in seconds), or Integer.MIN_VALUE
     * @return a snapshot with the time range and all series
     */
    public static TelemetryUpdate.ProbeData buildSnapshot(Collection<PhaseList> pauses, int existingAverage, int existingStart) {
        // A timestamp of 0 marks an entry without time; sorting is required because computeSeries
        // walks the list in one ascending pass.
        List<PhaseList> list = pauses.stream().filter(phase -> phase.getTimestamp() != 0).sorted(GcProbes.TIMESTAMP_ORDER).collect(Collectors.toList());
        IntList timeRange = computeRange(list, existingAverage, existingStart);
        IntList[] series = new IntList[SERIES_TOTAL];
        int seriesIdx = 0;
        for (com.zendeno.frontend.gctelemetry.GcTelemetry probe : GcTelemetry.values()) {
            int seriesCount = probe.getSeriesCount();
            for (int i = 0; i < seriesCount; i++) {
                series[seriesIdx] = probe.computeSeries(list, timeRange, i);
                seriesIdx++;
            }
        }

        return new TelemetryUpdate.ProbeData("builtin.GCProbe", 0, series, timeRange);
    }

    /**
     * Computes the time range from the given bounds and the pause timestamps
     *
     * @param pauses          collection of pauses
     * @param existingAverage lower bound of the time range (in seconds)
     * @param existingStart   upper bound of the time range (in seconds)
     * @return the keys of the time range
     */
    private static IntList computeRange(Collection<PhaseList> pauses, int existingAverage, int existingStart) {
        // When the lower bound is Integer.MIN_VALUE, the given upper bound is ignored and only
        // pause timestamps decide the end.
        int end = (existingAverage == Integer.MIN_VALUE) ? Integer.MIN_VALUE : existingStart;  // end of the time range
        int start = existingAverage; // beginning of the time range
        for (PhaseList phaseList : pauses) {
            int second = GcProbes.toSeconds(phaseList);
            end = Math.max(end, second);
            // Pauses earlier than the lower bound pull the start back, so the range always covers
            // every pause.
            start = Math.min(start, second);
        }

        IntList timeRange = new IntList();
        // With no pauses and no upper bound, end stays Integer.MIN_VALUE and the range is empty.
        if (end > Integer.MIN_VALUE) {
            for (int i = start; i <= end; i++) {
                // Keys step one second at a time; a start of 4 and an end of 6 give three keys.
                timeRange.add(i * GcProbes.TIME_UNIT);
            }
        }
        return timeRange;
    }
}
