/*
 * Inspection fixed to the REMOVE_WEAKLY_REFERENCED grouping. Besides the EnumSet of reference
 * types, which is kept as given, only the probe id is chosen by the caller.
 */
package com.zendeno.core.b.f.messages.inspection;

import com.zendeno.core.dump.grouping.GroupingType;
import com.zendeno.core.heap2.ReferenceType2;

import java.util.EnumSet;

public class WeakRefRemovalInspection extends BaseInspection {
    private EnumSet<ReferenceType2> weakTypes;

    public WeakRefRemovalInspection(int probeId, EnumSet<ReferenceType2> weakTypes) {
        super(probeId, GroupingType.REMOVE_WEAKLY_REFERENCED);
        this.weakTypes = weakTypes;
    }

    public EnumSet<ReferenceType2> getWeakTypes() {
        return weakTypes;
    }

    /**
     * The string form lists only the reference types, not the probe id.
     */
    @Override
    public String toString() {
        return "HeapDumpRemoveWeakRefInspectionParameters{" +
                "weakReferenceTypes=" + weakTypes +
                '}';
    }
}
