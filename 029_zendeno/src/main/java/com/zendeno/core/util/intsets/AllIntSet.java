package com.zendeno.core.util.intsets;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

/**
 * Matcher over any indices, kept in a hash set that grows as indices are added.
 */
public class AllIntSet implements IntMatcher {

    private final IntOpenHashSet indices = new IntOpenHashSet();

    @Override
    public boolean contains(int index) {
        return indices.contains(index);
    }

    @Override
    public void add(int index) {
        indices.add(index);
    }
}
