/*
 * Defines the six GC chart metrics, each of which registers its telemetry group and reads a
 * per-collection value that it folds into per-second buckets. Pause metrics have one series in
 * microseconds. Heap and metaspace metrics have two: index 0 reads the summary before the
 * collection and index 1 reads the summary after it. aggregateSeries walks a time range and a
 * start-time-sorted record list together, consuming each record once. Each metric's Aggregation
 * decides whether a bucket holds a sum, an integer average or a maximum, and whether an empty
 * bucket becomes Integer.MIN_VALUE or 0.
 */
package com.zendeno.frontend.telemetry;

import com.zendeno.agent.gc.records.HeapSummary;
import com.zendeno.agent.gc.records.MetaspaceSummary;
import com.zendeno.agent.probe.ProbeConfig;
import com.zendeno.agent.util.collections.ints.BucketCursor;
import com.zendeno.agent.util.collections.ints.HistogramBuckets;
import com.zendeno.api.agent.probe.Unit;
import com.zendeno.core.heap2.GarbageCollection;
import com.zendeno.frontend.probes2.ProbeMessages;

import java.util.List;
import java.util.ListIterator;

public enum GcTelemetryMetric {

    LONGEST_PAUSE(
        ProbeMessages.getString("longest.pause.telemetry.name"), 1) {
        @Override
        public void registerTelemetry(ProbeConfig args) {
            addPauseTelemetry(this, false, args);
        }

        @Override
        protected int extractValue(GarbageCollection gc, int seriesIndex) {
            // Converts nanoseconds to truncated microseconds, matching the MICROSECONDS unit
            // registered for pause groups.
            return (int) (gc.getLongestPauseNanos() / 1000L);
        }

        @Override
        protected Aggregation getAggregation() {
            return Aggregation.MAXIMUM;
        }
    },

    SUM_OF_PAUSES(ProbeMessages.getString("sum.of.pauses.telemetry.name"), 1) {
        @Override
        public void registerTelemetry(ProbeConfig args) {
            addPauseTelemetry(this, true, args);
        }

        @Override
        protected int extractValue(GarbageCollection gc, int seriesIndex) {
            return (int) (gc.getSumOfPausesNanos() / 1000L);
        }

        @Override
        protected Aggregation getAggregation() {
            return Aggregation.SUM;
        }
    },

    USED_HEAP(ProbeMessages.getString("used.heap.telemetry.name"), 2) {
        @Override
        public void registerTelemetry(ProbeConfig args) {
            addGcTelemetry(this, args);
        }

        @Override
        protected int extractValue(GarbageCollection gc, int seriesIndex) {
            HeapSummary heapSummary =
                seriesIndex == 0 ?
                    gc.getHeapSummaryBefore() :
                    gc.getHeapSummaryAfter();
            // A missing summary reads as 0 rather than as a gap, so it still counts toward the
            // bucket average: 4000 and a null summary in one second average to 2000.
            return
                heapSummary == null ?
                    0 :
                    scaleDown(heapSummary.getUsed());
        }

        @Override
        protected Aggregation getAggregation() {
            return Aggregation.AVERAGE_OR_MISSING;
        }
    },

    COMMITTED_HEAP(ProbeMessages.getString("committed.heap.telemetry.name"), 2) {
        @Override
        public void registerTelemetry(ProbeConfig args) {
            addGcTelemetry(this, args);
        }

        @Override
        protected int extractValue(GarbageCollection gc, int seriesIndex) {
            HeapSummary heapSummary =
                seriesIndex == 0 ?
                    gc.getHeapSummaryBefore() :
                    gc.getHeapSummaryAfter();
            return
                heapSummary == null ?
                    0 :
                    scaleDown(heapSummary.getCommitted());
        }

        @Override
        protected Aggregation getAggregation() {
            return Aggregation.AVERAGE_OR_MISSING;
        }
    },

    USED_METASPACE(ProbeMessages.getString("used.metaspace.telemetry.name"), 2) {
        @Override
        public void registerTelemetry(ProbeConfig args) {
            addGcTelemetry(this, args);
        }

        @Override
        protected int extractValue(GarbageCollection gc, int seriesIndex) {
            MetaspaceSummary metaspaceSummary =
                seriesIndex == 0 ?
                    gc.getMetaspaceSummaryBefore() :
                    gc.getMetaspaceSummaryAfter();
            return
                metaspaceSummary == null ?
                    0 :
                    scaleDown(metaspaceSummary.getUsed());
        }

        @Override
        protected Aggregation getAggregation() {
            return Aggregation.AVERAGE_OR_MISSING;
        }
    },

    COMMITTED_METASPACE(
        ProbeMessages.getString("committed.metaspace.telemetry.name"), 2)
    {
        @Override
        public void registerTelemetry(ProbeConfig args) {
            addGcTelemetry(this, args);
        }

        @Override
        protected int extractValue(GarbageCollection gc, int seriesIndex) {
            MetaspaceSummary metaspaceSummary =
                seriesIndex == 0 ?
                    gc.getMetaspaceSummaryBefore() :
                    gc.getMetaspaceSummaryAfter();
            return
                metaspaceSummary == null ?
                    0 :
                    scaleDown(metaspaceSummary.getCommitted());
        }

        @Override
        protected Aggregation getAggregation() {
            return Aggregation.AVERAGE_OR_MISSING;
        }
    };

    /**
     * Bytes are stored divided by this factor, the same value as the 1000.0F passed when heap and
     * metaspace series are registered; 2,500,000 used bytes are stored as 2500.
     */
    private static final int SCALE_DIVISOR = 1000;

    private static void addGcTelemetry(GcTelemetryMetric metric,
                                       ProbeConfig args)
    {
        args.startTelemetryGroup(metric.getTelemetryName());
        // "Before" is added first and "after" second, so registration order maps to seriesIndex 0
        // and 1 in extractValue.
        args.addCustomTelemetry(ProbeMessages.getString("before.gc.label"), Unit.BYTES,
            1000.0F, "", true);
        args.addCustomTelemetry(ProbeMessages.getString("after.gc.label"), Unit.BYTES,
            1000.0F, "", true);
    }

    private static int scaleDown(long value) {
        // Uses integer division, so remainders below 1000 bytes are dropped before the cast to
        // int.
        return (int) (value / SCALE_DIVISOR);
    }

    private static void addPauseTelemetry(GcTelemetryMetric metric,
                                          boolean isSum,
                                          ProbeConfig args)
    {
        String metricName = metric.getTelemetryName();
        // isSum is true only for SUM_OF_PAUSES, the one metric whose aggregation is SUM.
        args.startTelemetryGroup(metricName, false, isSum);
        args.addCustomTelemetry(metricName, Unit.MICROSECONDS, 0, "", true);
    }

    private final String telemetryName;
    private final int groupSize;

    GcTelemetryMetric(String telemetryName, int groupSize) {
        this.telemetryName = telemetryName;
        this.groupSize = groupSize;
    }

    public String getTelemetryName() {
        return telemetryName;
    }

    public int getGroupSize() {
        return groupSize;
    }

    public abstract void registerTelemetry(ProbeConfig args);

    protected abstract int extractValue(GarbageCollection gc, int seriesIndex);

    protected abstract Aggregation getAggregation();

    public boolean isSum() {
        return getAggregation() == Aggregation.SUM;
    }

    /**
     * Returns one value per bucket of timeRange, in bucket order, or an empty result when the
     * range is empty.
     */
    public HistogramBuckets aggregateSeries(List<GarbageCollection> collections,
                                            HistogramBuckets timeRange,
                                            int seriesIndex)
    {
        HistogramBuckets histogramBuckets = new HistogramBuckets();
        if (timeRange.isEmpty()) {
            return histogramBuckets;
        }
        BucketCursor timestampCursor = timeRange.cursor();
        ListIterator<GarbageCollection> gcIterator = collections.listIterator();
        while (timestampCursor.hasNext()) {
            // Dividing the key back to seconds lets it be compared with the whole seconds from
            // toMillis.
            int currentSecond = timestampCursor.current() / GcProbeBuilder.TIME_DIVISOR;
            int aggregatedValue = 0;
            if (gcIterator.hasNext()) {
                int collectionCount = 0;
                int maxValue = 0;
                // Consumes every record up to the current second, including any earlier than the
                // first bucket, which all land in that bucket.
                while (gcIterator.hasNext()) {
                    GarbageCollection collection = gcIterator.next();
                    if (GcProbeBuilder.toMillis(collection) > currentSecond) {
                        // The first record past this second is pushed back so that the next bucket
                        // starts with it.
                        gcIterator.previous();
                        break;
                    }
                    int value = extractValue(collection, seriesIndex);
                    aggregatedValue += value;
                    maxValue = Math.max(maxValue, value);
                    collectionCount++;
                }
                // A bucket with no records becomes Integer.MIN_VALUE for averaged series, which
                // marks a gap, and 0 for sums and maxima.
                if (collectionCount == 0) {
                    aggregatedValue =
                        getAggregation().allowsMissing() ?
                            Integer.MIN_VALUE :
                            0;
                }
                else {
                    switch (getAggregation()) {
                        case SUM:
                            // nothing to do
                            break;
                        case AVERAGE_OR_MISSING:
                            // Integer average: 2500 and 3500 in the same second give 3000, while 1
                            // and 2 give 1.
                            aggregatedValue /= collectionCount;
                            break;
                        case MAXIMUM:
                            // maxValue starts at 0, so a bucket whose values are all negative
                            // reports 0.
                            aggregatedValue = maxValue;
                    }
                }

            }
            else if (getAggregation().allowsMissing()) {
                aggregatedValue = Integer.MIN_VALUE;
            }
            histogramBuckets.add(aggregatedValue);
        }
        return histogramBuckets;
    }

    protected enum Aggregation {
        SUM,
        AVERAGE_OR_MISSING,
        MAXIMUM;

        /**
         * Only averaged series mark empty buckets as missing.
         */
        public boolean allowsMissing() {
            return this == AVERAGE_OR_MISSING;
        }
    }

}
