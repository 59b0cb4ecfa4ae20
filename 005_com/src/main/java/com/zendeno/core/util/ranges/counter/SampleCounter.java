package com.zendeno.core.util.ranges.counter;

/**
 * The class ids a heap data item stands for: one id for a single class (IntRanges.fromId), the
 * union of its members' ids for a group (ItemGroup.getStats).
 */
public interface SampleCounter {

    /**
     * Adds all ids of the other counter to this one.
     */
    void add(SampleCounter other);
}
