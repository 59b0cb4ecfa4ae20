package com.zendeno.core.util.intset;

import it.unimi.dsi.fastutil.ints.IntIterator;

/**
 * A set of ints kept outside the Java heap or in bit sets; {@link LongSetFactory#createIntSet} picks the
 * implementation. Bulk operations take the agent's int sets.
 */
public interface IntSet {

    int size();

    boolean isEmpty();

    void clear();

    boolean contains(int value);

    boolean add(int value);

    /**
     * Adds the value without reporting whether it was new.
     */
    void insert(int value);

    boolean rem(int value);

    IntIterator iterator();

    boolean addAll(it.unimi.dsi.fastutil.ints.IntSet set);

    boolean containsAll(it.unimi.dsi.fastutil.ints.IntSet set);

    boolean removeAll(it.unimi.dsi.fastutil.ints.IntSet set);

    default boolean retainAll(it.unimi.dsi.fastutil.ints.IntSet set) {
        boolean changed = false;
        for (IntIterator it = iterator(); it.hasNext(); ) {
            if (!set.contains(it.nextInt())) {
                it.remove();
                changed = true;
            }
        }
        return changed;
    }

    default int[] toIntArray() {
        return toArray(new int[size()]);
    }

    default int[] toArray(int[] into) {
        if (into == null || into.length < size()) {
            into = new int[size()];
        }
        int i = 0;
        for (IntIterator it = iterator(); it.hasNext(); ) {
            into[i++] = it.nextInt();
        }
        return into;
    }
}
