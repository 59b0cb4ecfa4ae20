package com.zendeno.core.duplicate;

import com.zendeno.core.engine.AbstractHeapAnalysis;

/**
 * Buckets the collision percentages of hash maps into the same ten-wide ranges.
 */
public class CollisionCollector extends SparseArrayFinder {

    public CollisionCollector(long threshold, AbstractHeapAnalysis heap, boolean percentSuffix) {
        super(threshold, heap, percentSuffix);
    }
}
