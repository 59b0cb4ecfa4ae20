/*
 * Depth-limited inspection parameters: the probe id, grouping type and depth go to
 * DepthInspection, while a HeapItemType reference is kept here and returned unchanged.
 */
package com.zendeno.core.b.f.messages.inspection;

import com.zendeno.core.dump.grouping.GroupingType;
import com.zendeno.core.heap2.HeapItemType;

public class DepthReferenceInspection extends DepthInspection {
    private HeapItemType reference;

    public DepthReferenceInspection(int probeId, GroupingType type, int depth, HeapItemType reference) {
        super(probeId, type, depth);

        this.reference = reference;
    }

    public HeapItemType getReference() {
        return reference;
    }
}
