/*
 * Turns a batch of garbage-collection records into one telemetry probe snapshot. Records are
 * sorted by start time, and a per-second bucket range is derived from them and from the previous
 * and current sample positions. Each GcTelemetryMetric then fills its series over that range.
 * registerTelemetry and buildProbeData both walk GcTelemetryMetric.values() in declaration order,
 * so the registered telemetry groups and the built series line up by position.
 */
package com.zendeno.frontend.telemetry;

import com.zendeno.agent.probe.ProbeConfig;
import com.zendeno.agent.util.collections.ints.HistogramBuckets;
import com.zendeno.core.snapshot.ProbeTelemetryData;
import com.zendeno.core.heap2.GarbageCollection;
import com.zendeno.frontend.chart.TimeChart;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

public class GcProbeBuilder {

    /**
     * Bucket keys are whole seconds multiplied by this factor, so dividing a key by it recovers
     * the second.
     */
    public static final int TIME_DIVISOR = (int) TimeChart.TIME_SCALE;

    /**
     * Gives one series per entry of each metric's group, which is ten for the six constants
     * declared.
     */
    private static final int TOTAL_SERIES_COUNT =
        Arrays.stream(GcTelemetryMetric.values())
              .mapToInt(GcTelemetryMetric::getGroupSize)
              .sum();

    private static final Comparator<GarbageCollection> BY_TIMESTAMP =
        Comparator.comparing(GarbageCollection::getStartTimeMicros);

    public static void registerTelemetry(ProbeConfig args) {
        args.telemetry(true);
        for (GcTelemetryMetric metric : GcTelemetryMetric.values()) {
            metric.registerTelemetry(args);
        }
    }

    /**
     * Divides microseconds by one million, so the result is whole seconds: a start of 12,345,678
     * µs gives 12.
     */
    public static int toMillis(GarbageCollection gc) {
        return (int) (gc.getStartTimeMicros() / 1000000L);
    }

    public static ProbeTelemetryData.SingleProbeData buildProbeData(
        Collection<GarbageCollection> collections, int startTime, int newTime)
    {
        // Records with a zero start time are dropped. The ascending sort is required because
        // aggregateSeries consumes the list in a single forward pass.
        List<GarbageCollection> sortedCollections =
            collections.stream()
                       .filter(c -> c.getStartTimeMicros() != 0L)
                       .sorted(BY_TIMESTAMP)
                       .collect(Collectors.toList());
        HistogramBuckets timeRange =
            computeTimeRange(sortedCollections, startTime, newTime);
        HistogramBuckets[] series = new HistogramBuckets[TOTAL_SERIES_COUNT];
        int index = 0;
        for (GcTelemetryMetric metric : GcTelemetryMetric.values()) {
            int groupSize = metric.getGroupSize();
            for (int i = 0; i < groupSize; i++) {
                series[index++] =
                    metric.aggregateSeries(sortedCollections, timeRange, i);
            }
        }
        return
            new ProbeTelemetryData.SingleProbeData(
                "builtin.GCProbe", 0, series, timeRange);
    }

    private static HistogramBuckets computeTimeRange(
        Collection<GarbageCollection> collections, int startTime, int newTime)
    {
        // When startTime is Integer.MIN_VALUE, the upper bound starts unset and newTime is
        // ignored. Otherwise the range reaches at least newTime, and the lower bound only drops
        // below startTime through the records. Example: startTime 10, newTime 12 and records at 11
        // s and 14 s give seconds 10 to 14, which is five buckets.
        int maxTimestamp = startTime == Integer.MIN_VALUE ? Integer.MIN_VALUE : newTime;
        int minTimestamp = startTime;
        for (GarbageCollection collection : collections) {
            int timestamp = toMillis(collection);
            maxTimestamp = Math.max(maxTimestamp, timestamp);
            minTimestamp = Math.min(minTimestamp, timestamp);
        }
        HistogramBuckets histogramBuckets = new HistogramBuckets();
        // The range is empty only when the upper bound stays unset, which means no newTime and no
        // records.
        if (maxTimestamp > Integer.MIN_VALUE) {
            for (int i = minTimestamp; i <= maxTimestamp; i++) {
                histogramBuckets.add(i * TIME_DIVISOR);
            }
        }
        return histogramBuckets;
    }
}
