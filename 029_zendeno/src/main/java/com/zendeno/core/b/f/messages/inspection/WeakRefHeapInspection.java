/*
 * Scoped inspection that always uses the WEAKLY_REFERENCED grouping. Callers supply the probe id,
 * the referenced-objects scope and the set of reference types to consider.
 */
package com.zendeno.core.b.f.messages.inspection;

import com.zendeno.core.dump.grouping.GroupingType;
import com.zendeno.core.messages.parameters.ReferencedObjectsType;
import com.zendeno.core.heap2.ReferenceType2;

import java.util.EnumSet;

public class WeakRefHeapInspection extends ScopedInspection {
    private EnumSet<ReferenceType2> weakTypes;

    public WeakRefHeapInspection(int probeId, EnumSet<ReferenceType2> weakTypes, ReferencedObjectsType scope) {
        super(probeId, GroupingType.WEAKLY_REFERENCED, scope);

        this.weakTypes = weakTypes;
    }

    public EnumSet<ReferenceType2> getWeakTypes() {
        return weakTypes;
    }

    /**
     * The string form shows only the reference types, not the probe id or the scope.
     */
    @Override
    public String toString() {
        return "HeapDumpWeakRefInspectionParameters{" +
                "weakReferenceTypes=" + weakTypes +
                '}';
    }
}
