/*
 * Deserializes one thread-state histogram: a timestamp, a sample count and, when that count is
 * positive, a fixed block of 23 time slots followed by five summary records. Slots whose time
 * equals SKIP_MARKER are consumed but not kept, and the rest are sorted by time. The derived
 * getters compute count, average, median, deviation and skew from the kept entries plus the
 * summaries on first use, and memoize them by swapping each state's StatsBase for a CachedStats.
 * Writing is unsupported.
 */
package com.zendeno.core.model;

import com.zendeno.agent.util.ProfilerDataInput;
import com.zendeno.core.comm.message.ThreadState;
import com.zendeno.core.comm.CommMessage;
import com.zendeno.core.comm.ResponseVisitor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;

public class ThreadStateSeries implements ResponseVisitor {
    public static final int SKIP_MARKER = 1;
    /**
     * Number of slot records that follow the header whenever the sample count is positive, whether
     * or not each slot is kept.
     */
    public static final int SAMPLE_COUNT = 23;

    // entries marked with SKIP_MARKER are read into this instance and dropped
    private static Entry discardEntry = new Entry(0);

    private long timestamp;
    /**
     * Stays 0, and entries stays null, when the stream carries no samples; the derived statistics
     * getters need read to have filled both entries and stateStats.
     */
    private int sampleCount = 0;
    private Entry[] entries;
    private String label;
    /**
     * After a read, holds one summary each for RUNNING, SLEEPING, BLOCKING, NET_IO and ALL; a
     * value becomes a CachedStats the first time a derived statistic is asked for.
     */
    private EnumMap<ThreadState, StatsBase> stateStats = new EnumMap<ThreadState, StatsBase>(ThreadState.class);

    /**
     * Raw per-state summary as sent on the stream; -1 in each field means nothing has been read
     * yet.
     */
    private static class StatsBase {
        long totalTime = -1;
        protected int minValue = -1;
        protected int maxValue = -1;

        /**
         * Reads a long total and then two int bounds, in that order, and returns itself so read
         * can store it in one expression.
         */
        public StatsBase readFrom(ProfilerDataInput sdi) throws IOException {
            totalTime = sdi.readLong();
            minValue = sdi.readInt();
            maxValue = sdi.readInt();
            return this;
        }

        public long getMinValue() {
            return toUnsigned(minValue);
        }

        public long getMaxValue() {
            return toUnsigned(maxValue);
        }

        public long getTotalTime() {
            return totalTime;
        }
    }

    /**
     * Widens the stored ints for times and bounds to long; non-negative inputs come back
     * unchanged.
     */
    private static long toUnsigned(int i) {
        return i < 0 ? i + 0xFFFFFFFEL: i;
    }

    /**
     * Carries the copied raw summary plus memoized derived values, where -1 marks a value not yet
     * computed.
     */
    private static class CachedStats extends StatsBase {
        private long cachedCount = -1;
        private long cachedAverage = -1;
        private long cachedMedian = -1;
        private long cachedStdDev = -1;
        private double cachedSkew = -1;

        public CachedStats(StatsBase stats) {
            totalTime = stats.totalTime;
            minValue = stats.minValue;
            maxValue = stats.maxValue;
        }
    }

    public static class Entry implements ResponseVisitor, Comparable<Entry> {
        private int time;
        private int runnableCount;
        private int waitingCount;
        private int blockedCount;
        private int netioCount;
        private int totalCount;

        public Entry(int time) {
            this.time = time;
        }

        @Override
        public void read(ProfilerDataInput sdi) throws IOException {
            runnableCount = sdi.readInt();
            waitingCount = sdi.readInt();
            blockedCount = sdi.readInt();
            netioCount = sdi.readInt();
            totalCount = sdi.readInt();
        }

        @Override
        public void write(CommMessage sdo) throws IOException {
            throw new UnsupportedOperationException();
        }

        public long getTime() {
            return toUnsigned(time);
        }

        public int getRunnableCount() {
            return runnableCount;
        }

        public int getWaitingCount() {
            return waitingCount;
        }

        public int getBlockedCount() {
            return blockedCount;
        }

        public int getNetIoCount() {
            return netioCount;
        }

        public int getEntryTotal() {
            return totalCount;
        }

        /**
         * ALL returns the separately read total rather than a sum of the other counters; any state
         * not listed throws IllegalArgumentException.
         */
        public int getCount(ThreadState state) {
            switch (state) {
                case ALL:
                    return totalCount;
                case RUNNING:
                    return runnableCount;
                case SLEEPING:
                    return waitingCount;
                case BLOCKING:
                    return blockedCount;
                case NET_IO:
                    return netioCount;
                default:
                    throw new IllegalArgumentException(state.toString());
            }
        }

        @Override
        public int compareTo(Entry o) {
            return time - o.time;
        }

        @Override
        public String toString() {
            return "Entry{" +
                    "time=" + time +
                    ", runnableCount=" + runnableCount +
                    ", waitingCount=" + waitingCount +
                    ", blockedCount=" + blockedCount +
                    ", netioCount=" + netioCount +
                    ", totalCount=" + totalCount +
                    '}';
        }
    }

    @Override
    public void read(ProfilerDataInput sdi) throws IOException {
        this.timestamp = sdi.readLong();
        this.sampleCount = sdi.readInt();
        if (sampleCount > 0) {
            ArrayList<Entry> entries = new ArrayList<Entry>(SAMPLE_COUNT);
            for (int i = 0; i < SAMPLE_COUNT; i++) {
                int time = sdi.readInt();
                // A skipped slot's five counts must still be read, otherwise the following slots
                // and summaries would be read from the wrong position.
                if (time != SKIP_MARKER) {
                    Entry e = new Entry(time);
                    e.read(sdi);
                    entries.add(e);
                } else {
                    discardEntry.read(sdi);
                }
            }
            this.entries = entries.toArray(new Entry[entries.size()]);
            Arrays.sort(this.entries);

            // The five summaries follow the slot block in this fixed order.
            stateStats.put(ThreadState.RUNNING, new StatsBase().readFrom(sdi));
            stateStats.put(ThreadState.SLEEPING, new StatsBase().readFrom(sdi));
            stateStats.put(ThreadState.BLOCKING, new StatsBase().readFrom(sdi));
            stateStats.put(ThreadState.NET_IO, new StatsBase().readFrom(sdi));
            stateStats.put(ThreadState.ALL, new StatsBase().readFrom(sdi));
        }
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getSampleCount() {
        return sampleCount;
    }

    public Entry[] getEntries() {
        return entries;
    }

    /**
     * Upgrades the stored summary to a CachedStats in place, so later calls for the same state
     * reuse its memoized values.
     */
    private CachedStats getCachedStats(ThreadState state) {
        StatsBase stats = stateStats.get(state);
        if (!(stats instanceof CachedStats)) {
            stats = new CachedStats(stats);
            stateStats.put(state, stats);
        }
        return (CachedStats)stats;
    }

    public long getStateTime(ThreadState state) {
        StatsBase stats = stateStats.get(state);
        return stats == null ? 0 : stats.getTotalTime();
    }

    public long getTotalCount(ThreadState state) {
        CachedStats stats = getCachedStats(state);
        // Sums this state's counter across all kept entries; for example RUNNING counts of 4, 3
        // and 5 give 12.
        if (stats.cachedCount != -1) return stats.cachedCount;
        long count = 0;
        for (Entry e : entries) {
            count += e.getCount(state);
        }
        stats.cachedCount = count;
        return count;
    }

    public long getAverage(ThreadState state) {
        CachedStats stats = getCachedStats(state);
        if (stats.cachedAverage != -1) return stats.cachedAverage;
        long sum = getStateTime(state);
        long count = getTotalCount(state);
        // A zero count is treated as 1 so the division cannot fail; for example a state time of
        // 900 over a count of 30 gives an average of 30.
        count = count == 0 ? 1 : count;
        long average = sum / count;
        stats.cachedAverage = average;
        return average;
    }

    public long getMedian(ThreadState state) {
        CachedStats stats = getCachedStats(state);
        if (stats.cachedMedian != -1) return stats.cachedMedian;
        // Walks entries in ascending time until the running count reaches half the total; that
        // entry's time, moved up by half the sample count unless it is 0, becomes the median
        // before being clamped to the summary bounds. For example, counts 4, 3, 5 at times 0, 10,
        // 20 with sampleCount 4: half is 6, the running count reaches 7 at time 10, giving 12.
        long totalCount = getTotalCount(state);
        long currentCount = 0;
        totalCount /= 2;
        stats.cachedMedian = 0;
        for (Entry e : entries) {
            long t = e.getTime();
            if (t != 0) t += sampleCount/2;
            currentCount += e.getCount(state);
            if (currentCount >= totalCount) {
                stats.cachedMedian = t;
                break;
            }
        }
        if (stats.cachedMedian < getMinValue(state)) {
            stats.cachedMedian = getMinValue(state);
        } else if (stats.cachedMedian > getMaxValue(state)) {
            stats.cachedMedian = getMaxValue(state);
        }
        return stats.cachedMedian;
    }

    public long getMinValue(ThreadState state) {
        StatsBase stats = stateStats.get(state);
        return stats == null ? 0 : stats.getMinValue();
    }

    public long getMaxValue(ThreadState state) {
        StatsBase stats = stateStats.get(state);
        return stats == null ? 0 : stats.getMaxValue();
    }

    public long getStdDev(ThreadState state) {
        CachedStats stats = getCachedStats(state);
        if (stats.cachedStdDev != -1) return stats.cachedStdDev;
        // Population deviation weighted by each entry's count, on the same shifted times as the
        // median, in integer arithmetic; for example average 10, time 8 with count 2 and time 14
        // with count 1 give (4*2 + 16*1) / 3 = 8, whose root truncates to 2.
        long average = getAverage(state);
        long totalCount = getTotalCount(state);
        long sum = 0;
        for (Entry e : entries) {
            long t = e.getTime();
            if (t != 0) t += sampleCount/2;
            long d = t - average;
            sum += d * d * e.getCount(state);
        }
        long sum2 = sum / (totalCount == 0 ? 1 : totalCount);
        long stdDev = (long)Math.sqrt(sum2);
        stats.cachedStdDev = stdDev;
        return stdDev;
    }

    public double getSkew(ThreadState state) {
        CachedStats stats = getCachedStats(state);
        if (stats.cachedSkew != -1) return stats.cachedSkew;
        // Distance from median to maximum divided by the median, with a zero median treated as 1;
        // for example maximum 30 and median 10 give 2.0.
        long median = getMedian(state);
        return (stats.cachedSkew = ((double)(getMaxValue(state) - median)) / (double)(median == 0 ? 1 : median));
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public void write(CommMessage sdo) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * Requires each entry time to lie between 0 and the ALL maximum, and a sample count of 1000 or
     * more to be at most twice that maximum; a maximum of 400 accepts up to 800 samples.
     */
    public boolean isValid() {
        for (Entry e : entries) {
            if (e.getTime() < 0 || e.getTime() > getMaxValue(ThreadState.ALL)) return false;
        }
        return sampleCount < 1000 || sampleCount <= getMaxValue(ThreadState.ALL) * 2;
    }
}
