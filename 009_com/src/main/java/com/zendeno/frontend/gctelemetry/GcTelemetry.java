/*
 * Defines the GC series for the timeline. Each constant registers its chart group and series with
 * a TelemetryBuilder, extracts one int per phase list and series index, and chooses how the values
 * of one second are combined. computeSeries walks the sorted phase lists and the time-range keys
 * together, producing one value per key. GcProbes calls addTelemetry and computeSeries in enum
 * order and lays the series out one after another, so each constant's seriesCount must equal the
 * number of series its addTelemetry adds.
 */
package com.zendeno.frontend.gctelemetry;

import com.zendeno.agent.gc.data.HeapInfo;
import com.zendeno.agent.gc.data.MetaspaceInfo;
import com.zendeno.agent.probe.TelemetryBuilder;
import com.zendeno.agent.util.collections.primitive.IntIterator;
import com.zendeno.agent.util.collections.primitive.IntList;
import com.zendeno.api.agent.probe.Unit;
import com.zendeno.core.heap.PhaseList;
import com.zendeno.frontend.probes2.ProbeMessages;

import java.util.List;
import java.util.ListIterator;

/**
 * Enum for all telemetries that are related to GC
 */
public enum GcTelemetry {

    /**
     * Each phase list contributes getLongestPause() divided by 1000 and cast to int, and a second
     * keeps the maximum. Because max starts at 0 in computeSeries, a bucket is never below 0.
     */
    LONGEST_PAUSE(ProbeMessages.getString("longest.pause.telemetry.name"), 1) {
        @Override
        public void addTelemetry(TelemetryBuilder timelineTelemetry) {
            addPauseGroup(this, false, timelineTelemetry);
        }

        @Override
        protected int extractValue(PhaseList phaseList, int seriesIndex) {
            return (int) (phaseList.getLongestPause() / 1000);
        }

        @Override
        protected Aggregation aggregation() {
            return Aggregation.MAXIMUM;
        }
    },
    /**
     * Sums getTotalPause() divided by 1000 over all phase lists of a second; empty seconds give 0,
     * and the group is registered as summed.
     */
    SUM_OF_PAUSES(ProbeMessages.getString("sum.of.pauses.telemetry.name"), 1) {
        @Override
        public void addTelemetry(TelemetryBuilder timelineTelemetry) {
            addPauseGroup(this, true, timelineTelemetry);
        }

        @Override
        protected int extractValue(PhaseList phaseList, int seriesIndex) {
            return (int) (phaseList.getTotalPause() / 1000);
        }

        @Override
        protected Aggregation aggregation() {
            return Aggregation.SUM;
        }
    },
    /**
     * Series index 0 reads the snapshot before the collection and index 1 the one after. A null
     * snapshot yields 0 but still counts toward n, so it pulls its bucket's average down.
     */
    USED_HEAP(ProbeMessages.getString("used.heap.telemetry.name"), 2) {
        @Override
        public void addTelemetry(TelemetryBuilder timelineTelemetry) {
            addGcBytesGroup(this, timelineTelemetry);
        }

        @Override
        protected int extractValue(PhaseList phaseList, int seriesIndex) {
            HeapInfo value = seriesIndex == 0 ? phaseList.getHeapBefore() : phaseList.getHeapAfter();
            if (value != null) {
                // Integer division truncates: 2,500,999 used bytes become 2500.
                return toMillis(value.getUsed());
            } else {
                return 0;
            }
        }

        @Override
        protected Aggregation aggregation() {
            return Aggregation.AVERAGE_OR_MISSING;
        }
    },
    COMMITTED_HEAP(ProbeMessages.getString("committed.heap.telemetry.name"), 2) {
        @Override
        public void addTelemetry(TelemetryBuilder timelineTelemetry) {
            addGcBytesGroup(this, timelineTelemetry);
        }

        @Override
        protected int extractValue(PhaseList phaseList, int seriesIndex) {
            HeapInfo value = seriesIndex == 0 ? phaseList.getHeapBefore() : phaseList.getHeapAfter();
            if (value != null) {
                return toMillis(value.getCommitted());
            } else {
                return 0;
            }
        }

        @Override
        protected Aggregation aggregation() {
            return Aggregation.AVERAGE_OR_MISSING;
        }
    },
    /**
     * Same two-series shape as the heap constants, but reading the metaspace snapshots of the
     * phase list.
     */
    USED_METASPACE(ProbeMessages.getString("used.metaspace.telemetry.name"), 2) {
        @Override
        public void addTelemetry(TelemetryBuilder timelineTelemetry) {
            addGcBytesGroup(this, timelineTelemetry);
        }

        @Override
        protected int extractValue(PhaseList phaseList, int seriesIndex) {
            MetaspaceInfo value = seriesIndex == 0 ? phaseList.getMetaspaceBefore() : phaseList.getMetaspaceAfter();
            if (value != null) {
                return toMillis(value.getUsed());
            } else {
                return 0;
            }
        }

        @Override
        protected Aggregation aggregation() {
            return Aggregation.AVERAGE_OR_MISSING;
        }
    },
    COMMITTED_METASPACE(ProbeMessages.getString("committed.metaspace.telemetry.name"), 2) {
        @Override
        public void addTelemetry(TelemetryBuilder timelineTelemetry) {
            addGcBytesGroup(this, timelineTelemetry);
        }

        @Override
        protected int extractValue(PhaseList phaseList, int seriesIndex) {
            MetaspaceInfo value = seriesIndex == 0 ? phaseList.getMetaspaceBefore() : phaseList.getMetaspaceAfter();
            if (value != null) {
                return toMillis(value.getCommitted());
            } else {
                return 0;
            }
        }

        @Override
        protected Aggregation aggregation() {
            return Aggregation.AVERAGE_OR_MISSING;
        }
    };

    private static final int MILLIS_DIVISOR = 1000;

    /**
     * Adds the before series and then the after series, matching seriesIndex 0 and 1 in
     * extractValue. The two calls must stay in step with seriesCount 2, and both pass a factor of
     * 1000.0f.
     */
    private static void addGcBytesGroup(GcTelemetry telemetry, TelemetryBuilder timelineTelemetry) {
        timelineTelemetry.startTelemetryGroup(telemetry.getLabel());

        timelineTelemetry.addCustomTelemetry(ProbeMessages.getString("before.gc.label"), Unit.BYTES, 1000.0f, "", true);
        timelineTelemetry.addCustomTelemetry(ProbeMessages.getString("after.gc.label"), Unit.BYTES, 1000.0f, "", true);
    }

    /**
     * Truncating division by 1000; results beyond int range wrap on the cast.
     */
    private static int toMillis(long bytes) {
        return (int) (bytes / 1000);
    }

    private final String label;
    private final int seriesCount;

    /**
     * Registers one series under one group, both named by the constant's label. summed is passed
     * to the group, so SUM_OF_PAUSES is grouped as summed and LONGEST_PAUSE is not.
     */
    private static void addPauseGroup(GcTelemetry telemetry, boolean summed, TelemetryBuilder timelineTelemetry) {
        String label = telemetry.getLabel();
        timelineTelemetry.startTelemetryGroup(label, false, summed);
        timelineTelemetry.addCustomTelemetry(label, Unit.MICROSECONDS, 0, "", true);
    }

    /**
     * seriesCount decides how many slots GcProbes reserves for this constant and how many series
     * indices it passes to computeSeries.
     */
    GcTelemetry(String label, int seriesCount) {
        this.label = label;
        this.seriesCount = seriesCount;
    }

    /**
     * @return label to be shown in UI
     */
    public String getLabel() {
        return label;
    }

    /**
     * @return how many series does this telemetry have
     */
    public int getSeriesCount() {
        return seriesCount;
    }

    /**
     * registers the telemetry group and its series
     */
    public abstract void addTelemetry(TelemetryBuilder timelineTelemetry);

    protected abstract int extractValue(PhaseList phaseList, int seriesIndex);

    protected abstract Aggregation aggregation();

    /**
     * @return true if the values are summed up
     */
    public boolean isSummed() {
        // True only for SUM_OF_PAUSES, the one constant using Aggregation.SUM.
        return aggregation() == Aggregation.SUM;
    }

    /**
     * compute the values of one series for a given time range
     *
     * @param pauses     phase lists sorted by timestamp
     * @param timeRange  keys of the series
     * @param seriesIdx  which series to ask for
     * @return one value for each key of the time range
     */
    public IntList computeSeries(List<PhaseList> pauses, IntList timeRange, int seriesIdx) {
        // An empty time range yields an empty series, so the result always has exactly one value
        // per key.
        IntList series = new IntList();
        if (timeRange.isEmpty()) {
            return series;
        }

        IntIterator tI = timeRange.iterator();
        // One iterator is shared across all keys, so each phase list is read once in total rather
        // than once per key. This requires pauses sorted by timestamp, which buildSnapshot
        // provides.
        ListIterator<PhaseList> pauseI = pauses.listIterator();
        while (tI.hasNext()) {
            // Keys are seconds multiplied by TIME_UNIT; dividing turns them back into the bucket
            // second.
            int time = tI.next() / GcProbes.TIME_UNIT;
            int value = 0;
            if (pauseI.hasNext()) {
                int n = 0;
                int avgValue = 0;
                int max = 0;
                while (pauseI.hasNext()) {
                    PhaseList pause = pauseI.next();
                    int second = GcProbes.toSeconds(pause);
                    // Phase lists at or before the current second fall into this bucket, so any
                    // earlier than the first key are counted in the first bucket.
                    if (second > time) {
                        // re-add the next entry to be used in the next interval
                        pauseI.previous();
                        break;
                    }
                    n++;

                    int pauseValue = extractValue(pause, seriesIdx);
                    avgValue += pauseValue;
                    max = Math.max(max, pauseValue);
                }
                // No phase list fell in this second: average series report Integer.MIN_VALUE,
                // while sum and maximum report 0. Example: keys for seconds 10, 11 and 12, with
                // phase lists at seconds 10, 10 and 12 holding values 4, 8 and 6, give average 6,
                // MIN_VALUE, 6; sum 12, 0, 6; maximum 8, 0, 6.
                if (n == 0) {
                    value = (aggregation().isAverageOrMissing()) ? Integer.MIN_VALUE : 0;
                } else {
                    switch (aggregation()) {
                        case AVERAGE_OR_MISSING:
                            value = avgValue / n;
                            break;
                        case SUM:
                            value = avgValue;
                            break;
                        case MAXIMUM:
                            value = max;
                            break;
                    }
                }
            } else {
                // Once every phase list is used up, the remaining keys get the same empty value as
                // a bucket with n == 0.
                if (aggregation().isAverageOrMissing()) {
                    value = Integer.MIN_VALUE;
                } else {
                    value = 0;
                }
            }
            series.add(value);
        }
        return series;
    }

    /**
     * How the values of one second are combined; AVERAGE_OR_MISSING also selects Integer.MIN_VALUE
     * for empty seconds.
     */
    protected enum Aggregation {
        SUM, AVERAGE_OR_MISSING, MAXIMUM;

        public boolean isAverageOrMissing() {
            return this == AVERAGE_OR_MISSING;
        }
    }
}
