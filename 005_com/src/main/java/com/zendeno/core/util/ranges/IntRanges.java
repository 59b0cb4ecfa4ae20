package com.zendeno.core.util.ranges;

import com.zendeno.core.util.ranges.counter.SampleCounter;
import com.zendeno.core.util.ranges.counter.SampleCounterImpl;

/**
 * Factories for id counters.
 */
public final class IntRanges {

    private IntRanges() {
    }

    /**
     * A counter holding the one given id.
     */
    public static SampleCounter fromId(long id) {
        return new SampleCounterImpl(id);
    }
}
