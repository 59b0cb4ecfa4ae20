package com.zendeno.core.util.intset;

import com.zendeno.agent.collections.longs.HistogramSink;
import it.unimi.dsi.fastutil.longs.LongSet;

public abstract class LongSetFactory {

    public static LongSet createWideSet(int estimatedWindowSize) {
        // Only a window size of exactly 8 selects HistogramSink; every other value gives a
        // DefaultLongSet.
        if (estimatedWindowSize == 8) return new HistogramSink();
        return new DefaultLongSet();
    }

    public static IntSet createIntSet(int expectedCountEstimate, int maxSize) {
        if (expectedCountEstimate == 0) {
            return new BitSetIntSet();
        }
        // Integer division: with maxSize 1000 the bound is 20, so an estimate of 21 picks the bit
        // set. Below a maxSize of 50 the bound is 0, and any positive estimate picks it.
        if (expectedCountEstimate > maxSize / 50) {
            return new BitSetIntSet();
        }
        if (expectedCountEstimate > 10) {
            return new ArrayIntSet(expectedCountEstimate);
        }
        return new ArrayIntSet();
    }
}
