/*
 * Holds a timing distribution read from a stream: a start time, a sample count, up to 23 buckets
 * pairing a raw time with per-thread-state counts, and five summary blocks of total, minimum and
 * maximum. Buckets are sorted by raw time, and the statistics (total, median, mean, standard
 * deviation, relative spread) are derived from them on demand. Each result is cached per thread
 * state in a CachedMetrics that replaces the plain block in the map on first use, with -1 meaning
 * not yet computed.
 */
package com.zendeno.core.data;

import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.Streamable;
import com.zendeno.core.comm.message.ThreadState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import java.util.EnumMap;

public class MetricSet implements Streamable
{
    /**
     * readFrom always reads exactly this many entries; each starts with an int raw time, and one
     * equal to SPECIAL_TYPE is consumed but not kept.
     */
    public static final int  SLOT_COUNT   = 23;
    public static final int  SPECIAL_TYPE = 1;
    /**
     * Shared by all instances only to absorb the counts of the special entry; each read overwrites
     * it and nothing reads it back.
     */
    private static Sample    sentinel     = new Sample(0);
    private long             startTime;
    private int              sampleCount;
    private Sample[]         samples;
    private String           label;
    /**
     * Empty until readFrom sees a positive sample count; then it holds one block per state, in the
     * stream order RUNNING, SLEEPING, BLOCKING, NET_IO, ALL.
     */
    private EnumMap<ThreadState, Metrics> metrics;


    public MetricSet()
    {
        sampleCount = 0;
        metrics = new EnumMap<ThreadState, Metrics>(ThreadState.class);
    }


    public void readFrom(DataReader in) throws IOException
    {
        startTime = in.readTimestamp();
        sampleCount = in.readInt();
        // With a count of 0 nothing more is read, samples stays null and metrics stays empty, so
        // the statistics methods expect a set read with a positive count.
        if(sampleCount > 0)
        {
            ArrayList holes = new ArrayList(23);
            for(int i = 0; i < 23; i++)
            {
                int type = in.readInt();
                if(type != 1)
                {
                    Sample s = new Sample(type);
                    s.readFrom(in);
                    holes.add(s);
                }
                else
                {
                    sentinel.readFrom(in);
                }
            }

            samples = (Sample[])holes.toArray(new Sample[holes.size()]);
            // Sorts ascending by raw time, the order getMedian relies on when accumulating.
            Arrays.sort(samples);
            metrics.put(ThreadState.RUNNING, (new Metrics()).readFrom(in));
            metrics.put(ThreadState.SLEEPING, (new Metrics()).readFrom(in));
            metrics.put(ThreadState.BLOCKING, (new Metrics()).readFrom(in));
            metrics.put(ThreadState.NET_IO, (new Metrics()).readFrom(in));
            metrics.put(ThreadState.ALL, (new Metrics()).readFrom(in));
        }
    }


    public long getStartTime()
    {
        return startTime;
    }


    public int getSampleCount()
    {
        return sampleCount;
    }


    public Sample[] getSamples()
    {
        return samples;
    }


    /**
     * Swaps the plain block for a caching copy on first use and stores it back, so later calls
     * find the same caches.
     */
    private CachedMetrics toMutable(ThreadState state)
    {
        Metrics m = (Metrics)metrics.get(state);
        if(!(m instanceof CachedMetrics))
        {
            m = new CachedMetrics(m);
            metrics.put(state, m);
        }
        return (CachedMetrics)m;
    }


    public long getTotal(ThreadState state)
    {
        CachedMetrics m = toMutable(state);
        if(m.getCachedTotal(m) != -1L)
            return m.getCachedTotal(m);
        // Sums the per-bucket count for the state, e.g. buckets holding 3, 4 and 5 give 12.
        long total = 0L;
        Sample sampleArray[];
        int j = (sampleArray = samples).length;
        for(int i = 0; i < j; i++)
        {
            Sample sample = sampleArray[i];
            total += sample.getMetric(state);
        }

        return m.setCachedTotal(m, total);
    }


    public long getSum(ThreadState state)
    {
        Metrics m = (Metrics)metrics.get(state);
        return m != null ? m.getTotal()
                        : 0L;
    }


    public long getMinimum(ThreadState state)
    {
        Metrics m = (Metrics)metrics.get(state);
        return m != null ? m.getMinimum()
                        : 0L;
    }


    public long getMaximum(ThreadState state)
    {
        Metrics m = (Metrics)metrics.get(state);
        return m != null ? m.getMaximum()
                        : 0L;
    }


    public long getMedian(ThreadState state)
    {
        CachedMetrics m = toMutable(state);
        if(m.getCachedMedian(m) != -1L)
            return m.getCachedMedian(m);
        // Walks buckets in time order until the running count reaches half the total. E.g. counts
        // 3, 4, 5 at times 10, 20, 30: total 12, half 6, running count 3 then 7, so time 20 is
        // chosen, and with sampleCount 12 the added sampleCount / 2 gives 26.
        long total = getTotal(state);
        long halfTotal = total == 0L ? total
                        : total / 2L;
        long found = 0L;
        long time = 0L;
        // Preset to 0 so a walk that never reaches half leaves 0, which the clamp below raises to
        // the minimum.
        m.setCachedMedian(m, 0L);
        Sample sampleArray[];
        int j = (sampleArray = samples).length;
        for(int i = 0; i < j; i++)
        {
            Sample sample = sampleArray[i];
            time = sample.getTime();
            if(time != 0L)
                time += sampleCount / 2;
            found += sample.getMetric(state);
            if(found >= halfTotal)
            {
                m.setCachedMedian(m, time);
                break;
            }
        }

        // Clamps the result into the streamed minimum to maximum range.
        if(m.getCachedMedian(m) < getMinimum(state))
            m.setCachedMedian(m, getMinimum(state));
        else
        if(m.getCachedMedian(m) > getMaximum(state))
            m.setCachedMedian(m, getMaximum(state));
        return m.getCachedMedian(m);
    }


    public long getMean(ThreadState state)
    {
        CachedMetrics m = toMutable(state);
        if(m.getCachedMean(m) != -1L)
        {
            return m.getCachedMean(m);
        } else
        {
            long sum = getSum(state);
            long total = getTotal(state);
            // Divides the streamed sum by the bucket total, using 1 when that total is 0; e.g. sum
            // 500 over total 10 gives 50.
            long mean = sum / (total != 0L ? total
                            : 1L);
            return m.setCachedMean(m, mean);
        }
    }


    public long getStdDev(ThreadState state)
    {
        CachedMetrics m = toMutable(state);
        if(m.getCachedStdDev(m) != -1L)
            return m.getCachedStdDev(m);
        // Count-weighted variance around the mean, using the same shifted bucket times as
        // getMedian, then integer division and a truncated square root. E.g. mean 20 with one
        // count each at shifted times 10 and 30 gives sqrsum 200, total 2, result 10.
        long mean = getMean(state);
        long total = getTotal(state);
        long sqrsum = 0L;
        long time = 0L;
        Sample sampleArray[];
        int j = (sampleArray = samples).length;
        for(int i = 0; i < j; i++)
        {
            Sample sample = sampleArray[i];
            time = sample.getTime();
            if(time != 0L)
                time += sampleCount / 2;
            long diff = time - mean;
            sqrsum += sample.getMetric(state) * diff * diff;
        }

        long stdDev = (long)Math.sqrt(sqrsum / (total != 0L ? total
                        : 1L));
        return m.setCachedStdDev(m, stdDev);
    }


    public double getRelativeSpread(ThreadState state)
    {
        CachedMetrics m = toMutable(state);
        if(m.getCachedSpread(m) != -1.0D)
            return m.getCachedSpread(m);
        long med = getMedian(state);
        // (maximum - median) / median, with a median of 0 treated as 1; maximum 150 and median 100
        // give 0.5.
        double spread = (double)(getMaximum(state) - med) / (double)(med != 0L ? med
                        : 1L);
        return m.setCachedSpread(m, spread);
    }


    public String getLabel()
    {
        return label;
    }


    public void setLabel(String label)
    {
        this.label = label;
    }


    public void writeTo(DataWriter out) throws IOException
    {
        throw new UnsupportedOperationException();
    }


    public boolean isValid()
    {
        // Every bucket time must lie between 0 and the ALL maximum, and with 1000 or more samples
        // the count must not exceed twice that maximum.
        Sample sampleArray[];
        int j = (sampleArray = samples).length;
        for(int i = 0; i < j; i++)
        {
            Sample sample = sampleArray[i];
            if(sample.getTime() < 0L || sample.getTime() > getMaximum(ThreadState.ALL))
                return false;
        }

        if(sampleCount >= 1000 && (long)sampleCount > getMaximum(ThreadState.ALL) * 2L)
            return false;
        else
            return true;
    }


    private static long intToUnsigned(int i)
    {
        // Non-negative ints pass through unchanged; a negative int is added to 0xfffffffeL, so -2
        // becomes 0xfffffffcL, a positive long.
        return (long)(i >= 0 ? i
                        : 0xfffffffeL + i);
    }


    static long toUnsigned(int i)
    {
        return intToUnsigned(i);
    }

    /**
     * Summary block for one thread state as streamed: a long total plus raw int minimum and
     * maximum, all -1 until read.
     */
    private static class Metrics
    {
        long total;
        protected int minRaw;
        protected int maxRaw;


        public Metrics()
        {
            total = -1L;
            minRaw = -1;
            maxRaw = -1;
        }


        public Metrics readFrom(DataReader in) throws IOException
        {
            total = in.readLong();
            minRaw = in.readInt();
            maxRaw = in.readInt();
            return this;
        }


        public long getMinimum()
        {
            return toUnsigned(minRaw);
        }


        public long getMaximum()
        {
            return toUnsigned(maxRaw);
        }


        public long getTotal()
        {
            return total;
        }

    }

    /**
     * Copy of a Metrics block with five cached statistics, each -1 until first computed.
     */
    private static class CachedMetrics extends Metrics
    {
        private long   cachedTotal;
        private long   cachedMean;
        private long   cachedMedian;
        private long   cachedStdDev;
        private double cachedSpread;

        static long getCachedTotal(CachedMetrics inst)
        {
            return inst.cachedTotal;
        }

        /**
         * Each setter returns the stored value, letting callers assign and return in one
         * statement.
         */
        static long setCachedTotal(CachedMetrics inst, long param)
        {
            return inst.cachedTotal = param;
        }

        static long getCachedMean(CachedMetrics inst)
        {
            return inst.cachedMean;
        }

        static long setCachedMean(CachedMetrics inst, long param)
        {
            return inst.cachedMean = param;
        }

        static long getCachedMedian(CachedMetrics inst)
        {
            return inst.cachedMedian;
        }

        static long setCachedMedian(CachedMetrics inst, long param)
        {
            return inst.cachedMedian = param;
        }

        static long getCachedStdDev(CachedMetrics inst)
        {
            return inst.cachedStdDev;
        }

        static long setCachedStdDev(CachedMetrics inst, long param)
        {
            return inst.cachedStdDev = param;
        }

        static double getCachedSpread(CachedMetrics inst)
        {
            return inst.cachedSpread;
        }

        static double setCachedSpread(CachedMetrics inst, double param)
        {
            return inst.cachedSpread = param;
        }


        public CachedMetrics(Metrics m)
        {
            cachedTotal = -1L;
            cachedMean = -1L;
            cachedMedian = -1L;
            cachedStdDev = -1L;
            cachedSpread = -1D;
            total = m.total;
            minRaw = m.minRaw;
            maxRaw = m.maxRaw;
        }
    }

    /**
     * One bucket: the raw time comes from the constructor, and readFrom fills the five counts in
     * the order running, sleeping, blocking, NET_IO, all.
     */
    public static class Sample implements Streamable, Comparable
    {
        private int rawTime;
        private int running;
        private int sleeping;
        private int blocking;
        private int netIo;
        private int all;


        public Sample(int rawTime)
        {
            this.rawTime = rawTime;
        }


        public void readFrom(DataReader in) throws IOException
        {
            running = in.readInt();
            sleeping = in.readInt();
            blocking = in.readInt();
            netIo = in.readInt();
            all = in.readInt();
        }


        public void writeTo(DataWriter out) throws IOException
        {
            throw new UnsupportedOperationException();
        }


        public long getTime()
        {
            return toUnsigned(rawTime);
        }


        public int getRunning()
        {
            return running;
        }


        public int getSleeping()
        {
            return sleeping;
        }


        public int getAll()
        {
            return all;
        }


        public int getBlocking()
        {
            return blocking;
        }


        public int getNetIo()
        {
            return netIo;
        }


        public int getMetric(ThreadState which)
        {
            switch(StateSlots.slot[which.ordinal()])
            {
            case 1:
                return all;

            case 2:
                return running;

            case 3:
                return sleeping;

            case 4:
                return blocking;

            case 5:
                return netIo;
            }
            // States not assigned in StateSlots keep slot 0, match no case and end here with
            // IllegalArgumentException.
            throw new IllegalArgumentException(which.toString());
        }


        public int compareRaw(Sample s)
        {
            // Difference of raw times, so samples sort in ascending raw time.
            return rawTime - s.rawTime;
        }


        public String toString()
        {
            return String.valueOf(rawTime);
        }


        public int compareTo(Object o)
        {
            return compareRaw((Sample)o);
        }
    }

    // Maps each thread state to its case in Sample.getMetric
    private static class StateSlots
    {
        static final int[] slot = new int[ThreadState.values().length];

        static
        {
            slot[ThreadState.ALL.ordinal()] = 1;
            slot[ThreadState.RUNNING.ordinal()] = 2;
            slot[ThreadState.SLEEPING.ordinal()] = 3;
            slot[ThreadState.BLOCKING.ordinal()] = 4;
            slot[ThreadState.NET_IO.ordinal()] = 5;
        }
    }

}
