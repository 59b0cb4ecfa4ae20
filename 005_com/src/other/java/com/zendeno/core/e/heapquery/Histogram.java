/*
 * Counts positive int values and turns the counts into a list of DataPoints, which a SeriesBuilder
 * receives together with a bucket width. create picks the implementation from the expected number
 * of values. A TreeHistogram keeps an exact count for each distinct value and reports width 0. A
 * ThreadLocalHistogram groups values into fixed-width buckets and can hand out per-thread
 * ArrayHistogram recorders through forThread. Callers record values and then call build, which
 * runs collect and getBucketWidth. Every record method ignores values of zero or below.
 */
package com.zendeno.core.e.heapquery;

import com.zendeno.core.profile.DataPoint;
import com.zendeno.core.profile.SeriesData;
import com.zendeno.core.engine.support.EventCounter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public abstract class Histogram<T extends SeriesData>
{
    /**
     * Serves both as the threshold in create and as the length of every bucket array, so bucket
     * indices run from 0 to 9999.
     */
    private static final int MAX_BUCKETS = 10000;

    protected final int minValue;
    protected final int maxValue;

    /**
     * The base version returns this instance, so callers can call forThread on any histogram; only
     * ThreadLocalHistogram returns a separate recorder.
     */
    public Histogram<T> forThread()
    {
        return this;
    }

    public abstract void record(int value);

    /**
     * count only selects the implementation: 10000 still gives a TreeHistogram, while 10001 gives
     * a ThreadLocalHistogram.
     */
    public static <T extends SeriesData> Histogram<T> create(long count, int minValue, int maxValue)
    {
        if (count > MAX_BUCKETS)
        {
            return new ThreadLocalHistogram<>(minValue, maxValue);
        }
        else
        {
            return new TreeHistogram<>(minValue, maxValue);
        }
    }

    /**
     * Private, so only the nested classes can extend Histogram.
     */
    private Histogram(int minValue, int maxValue)
    {
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    protected abstract void collect(List<DataPoint> points);

    protected abstract int getBucketWidth();

    /**
     * Both implementations add points in ascending order of value, so the builder receives sorted
     * points.
     */
    public T build(SeriesData.SeriesBuilder<T> builder)
    {
        List<DataPoint> points = new ArrayList<>();
        collect(points);
        return builder.build(points, getBucketWidth());
    }

    /**
     * Per-thread recorder created by ThreadLocalHistogram.forThread with the parent's width; the
     * parent's collect reads its buckets array directly, so it is never built on its own.
     */
    private static class ArrayHistogram<T extends SeriesData> extends Histogram<T>
    {
        private final int bucketWidth;
        private final int[] buckets;

        public ArrayHistogram(int minValue, int maxValue, int bucketWidth)
        {
            super(minValue, maxValue);
            this.bucketWidth = bucketWidth;
            this.buckets = new int[MAX_BUCKETS];
        }

        @Override
        public void record(int value)
        {
            if (value > 0)
            {
                // The index is shifted up by one, and anything past the end is clamped into the
                // last slot. For example, with minValue 0 and width 3, the value 7 goes to 7/3+1 =
                // 3.
                int bucket = (value - minValue) / bucketWidth + 1;
                if (bucket >= buckets.length)
                {
                    bucket = buckets.length - 1;
                }
                // The update takes no lock; forThread hands out one instance for each thread id.
                buckets[bucket]++;
            }
        }

        @Override
        protected void collect(List<DataPoint> points)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        protected int getBucketWidth()
        {
            return bucketWidth;
        }
    }

    /**
     * Bucketed histogram whose own array and the arrays of its per-thread recorders share one
     * width, so index i means the same range in all of them.
     */
    private static class ThreadLocalHistogram<T extends SeriesData> extends Histogram<T>
    {
        private final int bucketWidth;
        private final int[] buckets;
        private final Map<Long, ArrayHistogram<T>> threadHistograms;

        public ThreadLocalHistogram(int minValue, int maxValue)
        {
            super(minValue, maxValue);
            // The width is chosen so the range fits the array. For example, min 0 and max 25000
            // give 25000/10000+1 = 3, and min equal to max gives width 1.
            bucketWidth = (maxValue - minValue) / MAX_BUCKETS + 1;
            buckets = new int[MAX_BUCKETS];
            // Synchronized because forThread may be called from several threads at once.
            threadHistograms = Collections.synchronizedMap(new HashMap<>());
        }

        @Override
        public Histogram<T> forThread()
        {
            // Keyed by thread id, so repeated calls from the same thread return the same recorder.
            return threadHistograms.computeIfAbsent(Thread.currentThread().getId(), id -> new ArrayHistogram<>(minValue, maxValue, bucketWidth));
        }

        @Override
        public void record(int value)
        {
            if (value > 0)
            {
                // Same indexing as ArrayHistogram.record, but writes into this instance's own
                // array.
                int bucket = (value - minValue) / bucketWidth + 1;
                if (bucket >= buckets.length)
                {
                    bucket = buckets.length - 1;
                }
                buckets[bucket]++;
            }
        }

        @Override
        protected void collect(List<DataPoint> points)
        {
            // merge the per-thread buckets into this histogram
            threadHistograms.values().forEach(hist ->
            {
                int[] threadBuckets = hist.buckets;
                for (int i = 0; i < buckets.length; i++)
                {
                    // Thread arrays have the same length as this one, so they are added index by
                    // index into this histogram's buckets.
                    buckets[i] += threadBuckets[i];
                }
            });
            for (int i = 0; i < MAX_BUCKETS; i++)
            {
                if (buckets[i] > 0)
                {
                    // Only non-empty buckets become points. The x value is minValue + i * width,
                    // so with min 0 and width 3, index 3 yields x 9.
                    points.add(new DataPoint(minValue + i * bucketWidth, buckets[i]));
                }
            }
        }

        @Override
        protected int getBucketWidth()
        {
            return bucketWidth;
        }
    }

    private static class TreeHistogram<T extends SeriesData> extends Histogram<T>
    {
        /**
         * A TreeMap keeps keys sorted, which makes collect emit points in ascending value order.
         */
        private SortedMap<Integer, EventCounter> counts = new TreeMap<>();

        public TreeHistogram(int minValue, int maxValue)
        {
            super(minValue, maxValue);
        }

        @Override
        public synchronized void record(int value)
        {
            if (value > 0)
            {
                // The counter starts at 0 and its count field is incremented in place.
                counts.computeIfAbsent(value, v -> new EventCounter(0L)).count++;
            }
        }

        @Override
        protected void collect(List<DataPoint> points)
        {
            for (Map.Entry<Integer, EventCounter> entry : counts.entrySet())
            {
                // The long count is narrowed to int for the DataPoint.
                points.add(new DataPoint(entry.getKey(), (int) entry.getValue().count));
            }
        }

        @Override
        protected int getBucketWidth()
        {
            // Width 0 tells the builder that each point is an exact value rather than a bucket.
            return 0;
        }
    }
}
