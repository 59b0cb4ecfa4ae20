package com.zendeno.core.util.collection.primitive;

import com.zendeno.core.util.collections.intervals.Intervals;

/**
 * The time stamps of a time series as a growing int list.
 */
public class IntIntervals extends Intervals {

    public IntIntervals(int capacity, double growthFactor) {
        // The underlying int list grows by itself; only the initial capacity is taken.
        ensureCapacity(capacity);
    }

    public IntIntervals(int[] times) {
        addElements(0, times);
    }
}
