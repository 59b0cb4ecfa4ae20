/*
 * Count, sum, maximum and integer average of long samples. Accumulator gathers them from arrays
 * and can be reset, snapshotted, restored and serialized as three longs. CompositeStats combines
 * several LoadStats on demand without copying their values.
 */
package com.zendeno.core.profile;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public interface LoadStats
{
    public long getCount();
    public long getSum();
    public long getMax();
    public long getAverage();

    /**
     * Mutable and unsynchronized; max starts at 0, so samples that are all negative leave it at 0.
     */
    public static class Accumulator implements LoadStats
    {
        private long count;
        private long sum;
        private long max;

        public Accumulator()
        {
        }

        private Accumulator(long count, long sum, long max)
        {
            this.count = count;
            this.sum = sum;
            this.max = max;
        }

        /**
         * Each array element counts as one sample; an empty array changes nothing.
         */
        public void add(long values[])
        {
            for (long value : values)
            {
                count++;
                sum += value;
                max = Math.max(max, value);
            }
        }

        @Override
        public long getCount()
        {
            return count;
        }

        @Override
        public long getSum()
        {
            return sum;
        }

        @Override
        public long getMax()
        {
            return max;
        }

        @Override
        public long getAverage()
        {
            // Integer division truncates, e.g. sum 7 over count 2 gives 3.
            if ( count == 0 ) return 0;
            else              return sum / count;
        }

        /**
         * Reset counter, sum and max value.
         */
        public void reset()
        {
            count = sum = max = 0;
        }

        /**
         * Returns a snapshot of the current state.
         */
        public Accumulator snapshot()
        {
            return new Accumulator(count, sum, max);
        }

        /**
         * A null snapshot leaves the current values unchanged.
         */
        public void restore(Accumulator snapshot)
        {
            if ( snapshot != null )
            {
                count = snapshot.count;
                sum = snapshot.sum;
                max = snapshot.max;
            }
        }


        /**
         * Writes count, sum and max in that order; read must consume them in the same order.
         */
        public void write(DataOutput output)
            throws IOException
        {
            output.writeLong(count);
            output.writeLong(sum);
            output.writeLong(max);
        }

        public void read(DataInput input)
            throws IOException
        {
            count = input.readLong();
            sum   = input.readLong();
            max   = input.readLong();
        }
    }

    /**
     * Every getter walks all parts on each call, so results follow later changes to the parts.
     */
    public static class CompositeStats implements LoadStats
    {
        private final LoadStats parts[];

        public CompositeStats(LoadStats ... parts)
        {
            this.parts = parts;
        }

        @Override
        public long getCount()
        {
            return Arrays.stream(parts).mapToLong(LoadStats::getCount).sum();
        }

        @Override
        public long getSum()
        {
            return Arrays.stream(parts).mapToLong(LoadStats::getSum).sum();
        }

        @Override
        public long getMax()
        {
            // With no parts the maximum is 0.
            return Arrays.stream(parts).mapToLong(LoadStats::getMax).max().orElse(0L);
        }

        @Override
        public long getAverage()
        {
            // Weighted by count rather than averaging the parts' averages: parts with count 1 sum
            // 10 and count 3 sum 2 give 12 / 4 = 3, not 5.
            long count = getCount();
            if ( count == 0 ) return 0;

            long sum = getSum();

            return sum / count;
        }
    }
}
