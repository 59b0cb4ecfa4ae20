package com.zendeno.core.util.intset;

import it.unimi.dsi.fastutil.longs.LongArraySet;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

public abstract class LongSetFactory {

    public static LongSet createWideSet(int estimatedWindowSize) {
        // Only a window size of exactly 8 selects the small array set; every other value gives a
        // hash set.
        if (estimatedWindowSize == 8) return new LongArraySet();
        return new LongOpenHashSet();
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
            return new HashIntSet(expectedCountEstimate);
        }
        return new HashIntSet();
    }
}
