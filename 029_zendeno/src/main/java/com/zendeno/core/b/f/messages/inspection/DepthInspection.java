package com.zendeno.core.b.f.messages.inspection;

import com.zendeno.core.dump.grouping.GroupingType;

/**
 * Inspection parameters with a minimum size that objects must reach to be reported.
 */
public class DepthInspection extends BaseInspection {
    private final int minSize;

    public DepthInspection(int probeId, GroupingType type, int minSize) {
        super(probeId, type);
        this.minSize = minSize;
    }

    public int getMinSize() {
        return minSize;
    }
}
