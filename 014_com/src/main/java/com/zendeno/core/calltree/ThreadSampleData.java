/*
 * Holds one thread's sampling histogram read from a stream: a thread id, a sample count, up to 23
 * time-bucket entries with per-state counts, and per-state totals of value, min and max. read
 * drops the entries whose time is SKIP_MARKER, sorts the rest by time, then reads the totals.
 * getStateSum, getStateAverage, getStateMedian, getStateDeviation and getStateRatio derive figures
 * from entries and totals, caching each on first call by replacing that state's totals with a
 * CachedStateStats copy. write is unsupported, so objects are only ever read.
 */
package com.zendeno.core.calltree;

import com.zendeno.agent.io.AgentDataInput;
import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.agent.io.AgentSerializable;
import com.zendeno.core.comm.message.ThreadStatus2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;

public class ThreadSampleData implements AgentSerializable {
    /**
     * Exactly this many entry records are read per thread, kept or skipped.
     */
    public static final int ENTRY_COUNT = 23;
    public static final int SKIP_MARKER = 1;

    private long threadId;
    private int sampleCount = 0;
    /**
     * Filled only when sampleCount is above 0, so the entry-based statistics need a positive
     * count.
     */
    private SampleEntry[] entries;
    private String name;

    /**
     * Holds five states, all read together only when sampleCount is above 0; for a missing state
     * getStateValue, getStateMin and getStateMax return 0.
     */
    private EnumMap<ThreadStatus2, StateTotals> totals = new EnumMap<>(ThreadStatus2.class);

    /**
     * Scratch entry that consumes the data of skipped entries.
     */
    private static SampleEntry discardEntry = new SampleEntry(0);

    @Override
    public void read(AgentDataInput in, int version) throws IOException {
        threadId = in.readId();
        sampleCount = in.readInt();

        // A count of 0 or less ends the record: no entries and no totals follow.
        if (sampleCount > 0) {
            ArrayList<SampleEntry> e = new ArrayList<SampleEntry>(ENTRY_COUNT);

            for (int i = 0; i < ENTRY_COUNT; i++) {
                SampleEntry entry;
                int time = in.readInt();
                // Each record's five counts are consumed even when skipped, keeping the stream
                // aligned for the next record.
                if (time != SKIP_MARKER) {
                    entry = new SampleEntry(time);
                    entry.read(in, version);
                    e.add(entry);
                } else {
                    // read and drop the data of a skipped entry
                    discardEntry.read(in, version);
                }
            }
            entries = e.toArray(new SampleEntry[e.size()]);
            // Sorting uses compareByTime on the raw int time.
            Arrays.sort(entries);

            // The order RUNNING, SLEEPING, BLOCKING, NET_IO, ALL is the stream layout.
            totals.put(ThreadStatus2.RUNNING, new StateTotals().readFrom(in));
            totals.put(ThreadStatus2.SLEEPING, new StateTotals().readFrom(in));
            totals.put(ThreadStatus2.BLOCKING, new StateTotals().readFrom(in));
            totals.put(ThreadStatus2.NET_IO, new StateTotals().readFrom(in));
            totals.put(ThreadStatus2.ALL, new StateTotals().readFrom(in));
        }
    }

    public long getThreadId() {
        return threadId;
    }

    public int getSampleCount() {
        return sampleCount;
    }

    public SampleEntry[] getEntries() {
        return entries;
    }

    /**
     * The first call swaps the plain totals for a CachedStateStats copy whose caches start at -1;
     * later calls reuse that copy.
     */
    private CachedStateStats cachedStats(ThreadStatus2 state) {
        StateTotals stats = totals.get(state);
        if (!(stats instanceof CachedStateStats)) {
            stats = new CachedStateStats(stats);
            totals.put(state, stats);
        }
        return (CachedStateStats)stats;
    }

    public long getStateValue(ThreadStatus2 state) {
        StateTotals stats = totals.get(state);
        return stats == null ? 0 : stats.getValue();
    }

    public long getStateSum(ThreadStatus2 state) {
        CachedStateStats cached = cachedStats(state);
        if (cached.cachedSum != -1) return cached.cachedSum;
        long sum = 0;
        // Sum of the state's count over the kept entries; -1 means not yet computed.
        for (SampleEntry entry : entries) {
            sum += entry.getCount(state);
        }
        return cached.cachedSum = sum;
    }

    public long getStateAverage(ThreadStatus2 state) {
        CachedStateStats cached = cachedStats(state);
        if (cached.cachedAverage != -1) return cached.cachedAverage;
        long value = getStateValue(state);
        long sum = getStateSum(state);
        // Integer division with a zero sum replaced by 1: value 1000 and sum 8 give 125.
        return cached.cachedAverage = value / (sum == 0 ? 1 : sum);
    }

    public long getStateMedian(ThreadStatus2 state) {
        CachedStateStats cached = cachedStats(state);
        if (cached.cachedMedian != -1) return cached.cachedMedian;

        // Entries are scanned in time order until the running count reaches half the sum: counts
        // 2, 3, 5 give sum 10 and half 5, reached at the second entry, whose time is taken.
        long sum = getStateSum(state);
        long sumSoFar = 0;
        long half = sum / 2;
        // Preset so a scan that never breaks, such as over no entries, yields 0 before clamping.
        cached.cachedMedian = 0;

        for (SampleEntry entry : entries) {
            long time = entry.getTime();
            // we take the middle of the interval as representative
            if (time != 0) time += sampleCount / 2;
            sumSoFar += entry.getCount(state);
            if (sumSoFar >= half) {
                cached.cachedMedian = time;
                break;
            }
        }

        // The result is clamped into the min and max totals of the state.
        if (cached.cachedMedian < getStateMin(state)) {
            cached.cachedMedian = getStateMin(state);
        } else if (cached.cachedMedian > getStateMax(state)) {
            cached.cachedMedian = getStateMax(state);
        }

        return cached.cachedMedian;
    }

    public long getStateMin(ThreadStatus2 state) {
        StateTotals stats = totals.get(state);
        return stats == null ? 0 : stats.getMin();
    }

    public long getStateMax(ThreadStatus2 state) {
        StateTotals stats = totals.get(state);
        return stats == null ? 0 : stats.getMax();
    }

    public long getStateDeviation(ThreadStatus2 state) {
        CachedStateStats cached = cachedStats(state);
        if (cached.cachedDeviation != -1) return cached.cachedDeviation;

        // Square root of the count-weighted squared distance from the average, divided by the sum:
        // two entries of count 1 at adjusted times 10 and 30 with average 20 give sigma 200, 200 /
        // 2 = 100 and a deviation of 10.
        long average = getStateAverage(state);
        long sum = getStateSum(state);
        long sigma = 0;

        for (SampleEntry entry : entries) {
            long time = entry.getTime();
            // we take the middle of the interval as representative
            if (time != 0) time += sampleCount / 2;
            long v = (time - average);
            sigma += entry.getCount(state) * v * v;
        }
        return cached.cachedDeviation = (long)Math.sqrt(sigma / (sum == 0 ? 1 : sum));
    }

    public double getStateRatio(ThreadStatus2 state) {
        CachedStateStats cached = cachedStats(state);
        if (cached.cachedRatio != -1.0) return cached.cachedRatio;
        long median = getStateMedian(state);
        // (max - median) / median in floating point, with a zero median replaced by 1: max 300 and
        // median 100 give 2.0.
        return cached.cachedRatio = 1.0 * (getStateMax(state) - median) / (median == 0 ? 1 : median);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void write(AgentDataOutput out, int version) throws IOException {
        throw new UnsupportedOperationException();
    }

    public boolean isConsistent() {
        // Every entry time must lie between 0 and the ALL max; a count of 1000 or more must also
        // be at most twice that max, so 5000 needs a max of at least 2500.
        for (SampleEntry entry : entries) {
            if (entry.getTime() < 0 || entry.getTime() > getStateMax(ThreadStatus2.ALL))
                return false;
        }
        return sampleCount < 1000 || sampleCount <= getStateMax(ThreadStatus2.ALL) * 2;
    }

    /**
     * Negative ints are shifted up by 2 * Integer.MAX_VALUE, so -1 becomes 4294967293; other
     * values pass unchanged.
     */
    private static long toUnsigned(int value) {
        if (value < 0) {
            return value + Integer.MAX_VALUE * 2L;
        }
        return value;
    }

    /**
     * Time is given at construction by ThreadSampleData.read, which first reads it from the
     * stream; this read then fills only the five counts.
     */
    public static class SampleEntry implements AgentSerializable, Comparable {
        private int time;
        private int runnableCount;
        private int waitingCount;
        private int blockedCount;
        private int netioCount;
        private int totalCount;

        public SampleEntry(int time) {
            this.time = time;
        }

        @Override
        public void read(AgentDataInput in, int version) throws IOException {
            runnableCount = in.readInt();
            waitingCount = in.readInt();
            blockedCount = in.readInt();
            netioCount = in.readInt();
            totalCount = in.readInt();
        }

        @Override
        public void write(AgentDataOutput out, int version) throws IOException {
            throw new UnsupportedOperationException();
        }

        public long getTime() {
            return toUnsigned(time);
        }

        public int getRunnable() {
            return runnableCount;
        }

        public int getWaiting() {
            return waitingCount;
        }

        public int getBlocked() {
            return blockedCount;
        }

        public int getNetIo() {
            return netioCount;
        }

        public int getTotal() {
            return totalCount;
        }

        /**
         * ALL gives the total, the four other named states their own count, and any other state
         * throws IllegalArgumentException.
         */
        public int getCount(ThreadStatus2 state) {
            switch (state) {
                case ALL:
                    return getTotal();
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
        
        /**
         * Compares the raw signed int times, not the values getTime returns.
         */
        public int compareByTime(SampleEntry other) {
            return time - other.time;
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

        @Override
        public int compareTo(Object o) {
            return compareByTime((SampleEntry)o);
        }
    }

    /**
     * All fields stay -1 until readFrom; min and max go through toUnsigned when read back.
     */
    private static class StateTotals {
        protected long value = -1;
        protected int min = -1;
        protected int max = -1;

        public StateTotals readFrom(AgentDataInput in) throws IOException {
            value = in.readLong();
            min = in.readInt();
            max = in.readInt();
            return this;
        }

        public long getMin() {
            return toUnsigned(min);
        }

        public long getMax() {
            return toUnsigned(max);
        }

        public long getValue() {
            return value;
        }
    }

    /**
     * Copies another totals object's value, min and max and adds cache slots, all at -1 until
     * computed.
     */
    private static class CachedStateStats extends StateTotals {
        private long cachedSum = -1;
        private long cachedAverage = -1;
        private long cachedMedian = -1;
        private long cachedDeviation = -1;
        private double cachedRatio = -1;

        public CachedStateStats(StateTotals other) {
            value = other.value;
            min = other.min;
            max = other.max;
        }
    }
}
