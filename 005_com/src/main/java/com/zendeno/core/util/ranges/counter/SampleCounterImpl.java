package com.zendeno.core.util.ranges.counter;

import it.unimi.dsi.fastutil.longs.LongRBTreeSet;
import it.unimi.dsi.fastutil.longs.LongSortedSet;

/**
 * A sorted set of class ids; starts empty.
 */
public class SampleCounterImpl implements SampleCounter {
    private final LongSortedSet ids = new LongRBTreeSet();

    public SampleCounterImpl() {
    }

    public SampleCounterImpl(long id) {
        ids.add(id);
    }

    @Override
    public void add(SampleCounter other) {
        ids.addAll(((SampleCounterImpl) other).ids);
    }
}
