/*
 * Groups counts into 1-2-5 buckets per power of ten. keyOf maps a value to its bucket's lower
 * bound. labelFor turns that bound into a range label, and bucketFor supplies the upper end, for
 * example key 20 gives "20-49 names".
 */
package com.zendeno.core.analysis2;

import com.zendeno.core.analysis.HeapAnalysis;

public class CountGrouping extends BucketedGrouping {

    public CountGrouping(long visibleCount, HeapAnalysis analysis) {
        super(visibleCount, analysis);
    }

    @Override
    protected String labelFor(String name, Long maxExclusive) {
        if (maxExclusive == 0) {
            return maxExclusive + " " + name + "s";
        }
        if (maxExclusive == 1) {
            return maxExclusive + " " + name;
        }
        return maxExclusive + "-" + bucketFor(maxExclusive) + " " + name + "s";
    }

    @Override
    protected long keyOf(long value) {
        if (value == 0) {
            return 0L;
        }
        long max = magnitude(value);
        int  factor = (int)(value / max);

        if (factor >= 5) {
            return max * 5;
        }
        if (factor >= 2) {
            return max * 2;
        }
        return max;
    }

    private long bucketFor(long maxExclusive) {
        if (maxExclusive == 0) {
            return 0L;
        }
        long magnitude = magnitude(maxExclusive);
        int  factor = (int)(maxExclusive / magnitude);

        if (factor >= 5) {
            return magnitude * 10 - 1;
        }
        if (factor >= 2) {
            return magnitude * 5 - 1;
        }
        return magnitude * 2 - 1;
    }

    /**
     * Returns the largest power of ten not above the value, found by dividing by ten until one
     * digit remains. 37 gives 10, and any value below 10 gives 1.
     */
    private static long magnitude(long value) {
        for (long i = value, m = 1;; i /= 10, m *= 10) {
            if (i < 10) {
                return m;
            }
        }
    }
}
