/*
 * Implements the project's IntSet over a WordBitSet, whose 64-bit words live in an off-heap
 * LongArray. Values must therefore be non-negative, and close must be called to free that memory.
 * Queries and updates map onto get, set and clear, and the iterator walks the set bits upward with
 * nextSetBit.
 */
package com.zendeno.core.util.intset;

import it.unimi.dsi.fastutil.ints.IntIterator;

/**
 * Int set backed by a {@link WordBitSet}.
 */
public class WordBitSetIntSet implements IntSet, AutoCloseable {

    private final WordBitSet bits;

    public WordBitSetIntSet() {
        this.bits = new WordBitSet();
    }

    public WordBitSetIntSet(int maxBits) {
        // WordBitSet sizes its words as wordIndex(maxBits - 1) + 1: 100 gives 2 words, 0 gives
        // none, and a negative value throws NegativeArraySizeException.
        this.bits = new WordBitSet(maxBits);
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
    public IntIterator iterator() {
        return new IntIterator() {

            // Looks one element ahead: for bits {3, 70}, next starts at 3. nextInt returns 3 and
            // moves to 70, then returns 70 and moves to -1, which ends iteration.
            int next = advance(-1);

            private int advance(int fromIndex) {
                return bits.nextSetBit(fromIndex + 1);
            }

            @Override
            public boolean hasNext() {
                return next > -1;
            }

            @Override
            public int nextInt() {
                int last = next;
                next = advance(last);
                return last;
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * Counts the set bits, which is slow; a warning is printed on every call.
     *
     * @return the cardinality
     */
    @Override
    public int size() {
        // The warning goes to stderr on every call, and cardinality counts bits across every word
        // in use.
        System.err.println("WARNING: Slow cardinality operation on BitSet used");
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
        // Clearing a bit beyond the highest word in use does nothing; true is returned either way.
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
        // Returns true only when the bit was clear before.
        boolean notSet = !bits.get(value);
        if (notSet) {
            bits.set(value);
        }
        return notSet;
    }

    @Override
    public void close() {
        bits.close();
    }
}
