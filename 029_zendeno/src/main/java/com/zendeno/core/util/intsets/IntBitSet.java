package com.zendeno.core.util.intsets;

import java.util.BitSet;

/**
 * Matcher over the indices 0 to size - 1, one bit per index.
 */
public class IntBitSet implements IntMatcher {

    private final BitSet bits;

    public IntBitSet(int size) {
        bits = new BitSet(size);
    }

    @Override
    public boolean contains(int index) {
        return bits.get(index);
    }

    @Override
    public void add(int index) {
        bits.set(index);
    }
}
