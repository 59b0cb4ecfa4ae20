/*
 * Groups sizes into 1-2-5 buckets per power of ten and labels each bucket with its range. toBucket
 * maps a size to its bucket's lower bound, and labelFor asks getOrCreateBucket for the matching
 * upper bound. For example, 347 goes to bucket 200, labelled "200-499".
 */
package com.zendeno.core.e.report;

import com.zendeno.core.analysis.HeapAnalysis;

public class MagnitudeRangeGrouping extends BinnedDataSet
{
    public MagnitudeRangeGrouping(long threshold, HeapAnalysis heap)
    {
        super(threshold, heap);
    }

    @Override
    protected String labelFor(String category, Long bucket)
    {
        // Bucket 0 holds only size 0, and bucket 1 holds only size 1 because 2 already starts a
        // new bucket, so neither gets a range label.
        if (bucket == 0)
            return bucket + " " + category + "s";
        else
        if (bucket == 1)
            return bucket + " " + category;
        else
            return bucket + "-" + getOrCreateBucket(bucket) + " " + category + "s";
    }

    @Override
    protected long toBucket(long size)
    {
        if (size == 0)
            return 0;

        // Size 347 gives magnitude 100 and leading digit 3, which falls in the 2-to-4 band, so the
        // bucket is 200.
        long magnitude = magnitudeOf(size);
        int digit = (int)(size / magnitude);
        if (digit >= 5)
            return 5 * magnitude;
        else
        if (digit >= 2)
            return 2 * magnitude;
        else
            return magnitude;
    }

    /**
     * Returns the last value of the bucket that starts at size: 200 gives 499, 500 gives 999 and 1
     * gives 1.
     */
    private long getOrCreateBucket(long size)
    {
        if (size == 0)
            return 0;

        long magnitude = magnitudeOf(size);
        int digit = (int)(size / magnitude);
        if (digit >= 5)
        {
            return 10 * magnitude - 1;
        }
        else
        if (digit >= 2)
        {
            return 5 * magnitude - 1;
        }
        else
        {
            return 2 * magnitude - 1;
        }
    }

    /**
     * Returns the largest power of ten that is not above size, for example 1000 for 4711.
     */
    private static long magnitudeOf(long size)
    {
        long magnitude = 1;
        long x = size;
        while (x >= 10)
        {
            x /= 10;
            magnitude *= 10;
        }
        return magnitude;
    }

}
