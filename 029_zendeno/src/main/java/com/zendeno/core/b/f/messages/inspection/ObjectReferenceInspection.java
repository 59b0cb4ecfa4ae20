/*
 * Inspection parameters that add a HeapItemType reference to the probe id and grouping type held
 * by BaseInspection; the reference is only stored and returned.
 */
package com.zendeno.core.b.f.messages.inspection;

import com.zendeno.core.dump.grouping.GroupingType;
import com.zendeno.core.heap2.HeapItemType;

public class ObjectReferenceInspection extends BaseInspection {
    private HeapItemType reference;

    public ObjectReferenceInspection(int probeId, GroupingType type, HeapItemType reference) {
        super(probeId, type);

        this.reference = reference;
    }

    public HeapItemType getReference() {
        return reference;
    }
}
