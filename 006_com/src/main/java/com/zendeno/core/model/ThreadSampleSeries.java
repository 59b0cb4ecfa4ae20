/*
 * Decodes a per-thread sample series and derives statistics for each ThreadState. read takes a
 * time and a sample count. When the count is positive it reads exactly ENTRY_COUNT slots, keeps
 * those not flagged with NULL_MARKER and sorts them by time. It then reads SampleStats for
 * RUNNING, SLEEPING, BLOCKING, NET_IO and ALL, in that order. Total, mean, median, standard
 * deviation and relative spread are computed on demand and cached by swapping the state's
 * SampleStats for a CachedSampleStats. Min, max and time in state come directly from the stats
 * that were read, or 0 when a state has none.
 */
package com.zendeno.core.model;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.agent.serial.DataWriter;
import com.zendeno.agent.serial.Message;
import com.zendeno.core.comm.command.ThreadState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;

public class ThreadSampleSeries implements Message {

    public static final int ENTRY_COUNT = 23;

    public static final int NULL_MARKER = 1;

    /**
     * Shared scratch entry that only absorbs the counts of flagged slots, keeping the stream
     * aligned. Its values are not used anywhere else.
     */
    private static SampleEntry nullEntry = new SampleEntry(0);

    private long time;
    private int sampleCount = 0;
    private SampleEntry[] entries;
    private String name;

    private EnumMap statsByState = new EnumMap(ThreadState.class);


    @Override
    public void read(DataReader in, int protocolVersion) throws IOException {
        time = in.readCompactLong();
        sampleCount = in.readInt();
        // With zero samples nothing more is read, so entries stays null and statsByState stays
        // empty.
        if (sampleCount > 0) {
            ArrayList sampleEntries = new ArrayList(ENTRY_COUNT);
            for (int i = 0; i < ENTRY_COUNT; ++i) {
                int time = in.readInt();
                // A slot whose leading int equals NULL_MARKER still carries five counts, which
                // must be consumed.
                if (time != NULL_MARKER) {
                    SampleEntry entry = new SampleEntry(time);
                    entry.read(in, protocolVersion);
                    sampleEntries.add(entry);
                } else
                    nullEntry.read(in, protocolVersion);
            }
            entries = (SampleEntry[]) sampleEntries.toArray(new SampleEntry[sampleEntries.size()]);
            // Sorts through SampleEntry.compareTo, by raw time.
            Arrays.sort(entries);

            statsByState.put(ThreadState.RUNNING, new SampleStats().readFrom(in));
            statsByState.put(ThreadState.SLEEPING, new SampleStats().readFrom(in));
            statsByState.put(ThreadState.BLOCKING, new SampleStats().readFrom(in));
            statsByState.put(ThreadState.NET_IO, new SampleStats().readFrom(in));
            statsByState.put(ThreadState.ALL, new SampleStats().readFrom(in));
        }
    }


    public long getTime() {
        return time;
    }

    public int getSampleCount() {
        return sampleCount;
    }

    public SampleEntry[] getEntries() {
        return entries;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }


// convenience methods for statistics

    private CachedSampleStats cacheFor(ThreadState threadState) {
        // On first use, replaces the state's SampleStats with a CachedSampleStats that keeps its
        // time and min/max. Later calls reuse that same cache object.
        SampleStats sampleStats = (SampleStats) statsByState.get(threadState);
        if (!(sampleStats instanceof CachedSampleStats)) {
            sampleStats = new CachedSampleStats(sampleStats);
            statsByState.put(threadState, sampleStats);
        }
        return (CachedSampleStats) sampleStats;
    }

    public long getTimeIn(ThreadState threadState) {
        SampleStats sampleStats = (SampleStats) statsByState.get(threadState);
        return sampleStats == null ? 0L : sampleStats.getTime();
    }


    /**
     * Sums countFor over all entries; for example, counts 2, 3 and 5 give 10.
     */
    public long getTotal(ThreadState threadState) {
        CachedSampleStats cachedSampleStats = cacheFor(threadState);
        if (cachedSampleStats.cachedTotal != -1) return cachedSampleStats.cachedTotal;

        long total = 0L;
        SampleEntry[] sampleEntries = entries;
        for (SampleEntry entry : sampleEntries)
            total += entry.countFor(threadState);
        return cachedSampleStats.cachedTotal = total;
    }

    public long getMean(ThreadState threadState) {
        CachedSampleStats cachedSampleStats = cacheFor(threadState);
        if (cachedSampleStats.cachedMean != -1) return cachedSampleStats.cachedMean;

        long timeIn = getTimeIn(threadState);
        long total = getTotal(threadState);

        // Integer division of time in state by the total count, with a zero total treated as 1;
        // for example, time 100 and total 8 give 12.
        return (cachedSampleStats.cachedMean = timeIn / (total == 0L ? 1L : total));
    }

    public long getMedian(ThreadState threadState) {
        CachedSampleStats cachedSampleStats = cacheFor(threadState);
        if (cachedSampleStats.cachedMedian != -1) return cachedSampleStats.cachedMedian;

        // Walks the sorted entries and accumulates counts until half the total is reached. For
        // example, counts 2, 3 and 5 give middle 5, which is reached at the second entry.
        long middle = getTotal(threadState) / 2L;
        long countSoFar = 0L;
        cachedSampleStats.cachedMedian = 0L;

        for (SampleEntry entry : entries) {
            // With sampleCount 10, an entry at time 4 counts as 9, while time 0 stays 0.
            long time = entry.getTime();
            if (time != 0L) time += sampleCount / 2; // non-zero times are offset by half the sample count
            countSoFar += entry.countFor(threadState);
            if (countSoFar >= middle) {
                cachedSampleStats.cachedMedian = time;
                break;
            }
        }

        // The result is clamped into the min..max range read for the state.
        if(cachedSampleStats.cachedMedian < getMin(threadState)) {
            cachedSampleStats.cachedMedian = getMin(threadState);
        } else if(cachedSampleStats.cachedMedian > getMax(threadState)) {
            cachedSampleStats.cachedMedian = getMax(threadState);
        }

        return cachedSampleStats.cachedMedian;
    }


    public long getMin(ThreadState threadState) {
        SampleStats sampleStats = (SampleStats) statsByState.get(threadState);
        return sampleStats == null ? 0L : sampleStats.getMin();
    }

    public long getMax(ThreadState threadState) {
        SampleStats sampleStats = (SampleStats) statsByState.get(threadState);
        return sampleStats == null ? 0L : sampleStats.getMax();
    }

    /**
     * Sums each entry's count times the squared distance of its offset time from the mean, divides
     * by the total and takes the integer square root. For example, one entry at offset time 10
     * with count 4 and mean 6 gives 64/4 = 16, so the result is 4.
     */
    public long getStdDev(ThreadState threadState) {
        CachedSampleStats cachedSampleStats = cacheFor(threadState);
        if (cachedSampleStats.cachedStdDev != -1) return cachedSampleStats.cachedStdDev;

        long mean = getMean(threadState);
        long total = getTotal(threadState);

        long var = 0L;
        for (SampleEntry entry : entries) {
            long time = entry.getTime();
            if (time != 0L) time += sampleCount / 2; // non-zero times are offset by half the sample count
            long x = time - mean;
            var += entry.countFor(threadState) * x * x;
        }

        var /= (total == 0L ? 1L : total);
        return (cachedSampleStats.cachedStdDev = (long) Math.sqrt(var));
    }


    public double getRelativeSpread(ThreadState threadState) {
        CachedSampleStats cachedSampleStats = cacheFor(threadState);
        if (cachedSampleStats.cachedSpread != -1) return cachedSampleStats.cachedSpread;

        long median = getMedian(threadState);
        // Computes (max - median) / median in double arithmetic, with a zero median divided by 1;
        // for example, max 30 and median 20 give 0.5.
        double spread = 1.0 * (getMax(threadState) - median) / (median == 0L ? 1L: median);
        return (cachedSampleStats.cachedSpread = spread);
    }

    @Override
    public void write(DataWriter out, int protocolVersion) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * False if any entry's widened time falls outside 0..max for ALL. Series with fewer than 1000
     * samples pass the count check; larger ones need sampleCount to be at most twice that max.
     */
    public boolean isValid() {
        for (SampleEntry entry : entries)
            if (entry.getTime() < 0 || entry.getTime() > getMax(ThreadState.ALL))
                return false;
        return sampleCount < 1000 || sampleCount <= getMax(ThreadState.ALL) * 2;
    }

    /**
     * Negative ints are raised by a fixed offset, so -2 becomes 4294967292. Zero and positive
     * values come back unchanged.
     */
    static long toUnsigned(int i) {
        return i < 0 ? 4294967294L + i : i;
    }

}
