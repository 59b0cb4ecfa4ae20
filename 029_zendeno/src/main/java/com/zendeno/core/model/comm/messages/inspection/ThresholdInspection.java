package com.zendeno.core.model.comm.messages.inspection;

import com.zendeno.core.dump.grouping.GroupingType;

/**
 * Inspection parameters with a threshold: a minimum length, or a percentage of null entries or
 * collisions.
 */
public class ThresholdInspection extends Inspection {
    private final int threshold;

    public ThresholdInspection(int setNumber, GroupingType kind, int threshold) {
        super(setNumber, kind);
        this.threshold = threshold;
    }

    public int getThreshold() {
        return threshold;
    }
}
