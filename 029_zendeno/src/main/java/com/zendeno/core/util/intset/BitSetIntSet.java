/*
 * Implements the project's IntSet over an on-heap java.util.BitSet, where each stored int is the
 * index of a set bit. Values must therefore be non-negative, and memory grows with the largest
 * value rather than with the count. Membership, insert and removal map straight onto BitSet get,
 * set and clear, and iteration walks the set bits in ascending order.
 */
package com.zendeno.core.util.intset;

import it.unimi.dsi.fastutil.ints.IntIterator;

import java.util.BitSet;

import org.jspecify.annotations.NonNull;

public class BitSetIntSet implements IntSet {

    private final BitSet bits;

    public BitSetIntSet() {
        this.bits = new BitSet();
    }

    /**
     * maxBits is only an initial size hint; setting a higher bit later still grows the BitSet.
     */
    public BitSetIntSet(int maxBits) {
        this.bits = new BitSet(maxBits);
    }

    @Override
    public boolean addAll(it.unimi.dsi.fastutil.ints.IntSet set) {
        for (IntIterator it = set.iterator(); it.hasNext(); ) {
            int next = it.nextInt();
            bits.set(next);
        }
        return true;
    }

    @Override
    public @NonNull IntIterator iterator() {
        return new IntIterator() {

            int next = 0;

            @Override
            public boolean hasNext() {
                // Once nextSetBit has returned -1 the iterator is exhausted; without this check
                // the next call would pass -1 to nextSetBit, which throws.
                if (next < 0) {
                    return false;
                }
                // Moves next onto the first set bit at or after it; repeated hasNext calls stay
                // put because a set bit finds itself.
                next = bits.nextSetBit(next);
                return next > -1;
            }

            @Override
            public int nextInt() {
                // Returns the bit located by hasNext and steps past it, so hasNext must run before
                // each nextInt.
                return next++;
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    @Override
    public int size() {
        return bits.cardinality();
    }

    @Override
    public void insert(int value) {
        bits.set(value);
    }

    @Override
    public void clear() {
        bits.clear();
    }

    @Override
    public boolean contains(int value) {
        return bits.get(value);
    }

    @Override
    public boolean containsAll(it.unimi.dsi.fastutil.ints.IntSet set) {
        for (IntIterator it = set.iterator(); it.hasNext(); ) {
            int next = it.nextInt();
            if (!bits.get(next)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isEmpty() {
        return bits.isEmpty();
    }

    @Override
    public boolean rem(int value) {
        bits.clear(value);
        return true;
    }

    @Override
    public boolean removeAll(it.unimi.dsi.fastutil.ints.IntSet set) {
        for (IntIterator it = set.iterator(); it.hasNext(); ) {
            int next = it.nextInt();
            bits.clear(next);
        }
        return true;
    }

    @Override
    public boolean add(int value) {
        // Reports true only when the bit was clear: add(5) twice returns true, then false.
        boolean notSet = !bits.get(value);
        if (notSet) {
            bits.set(value);
        }
        return notSet;
    }
}
