/*
 * Requests an inspection of weakly referenced objects. The grouping type is fixed to
 * WEAKLY_REFERENCED, and the object combines the set of weak reference kinds with the
 * referenced-objects choice.
 */
package com.zendeno.core.query.grouping;

import com.zendeno.core.dump.grouping.GroupingType;
import com.zendeno.core.heap2.ReferenceType2;

import java.util.EnumSet;

public class WeakRefInspection extends ReferenceInspection {

    private EnumSet<ReferenceType2> weakReferenceTypes;

    public WeakRefInspection(int requestID, EnumSet<ReferenceType2> weakReferenceTypes,
                             ReferencedObjectsType referencedObjectsType) {
        super(requestID, GroupingType.WEAKLY_REFERENCED, referencedObjectsType);
        this.weakReferenceTypes = weakReferenceTypes;
    }

    public EnumSet<ReferenceType2> getWeakReferenceTypes() {
        return weakReferenceTypes;
    }

    /**
     * This overrides the parent string, which means the referenced-objects choice is left out here
     * and only the weak reference kinds are printed.
     */
    @Override
    public String toString() {
        return "HeapDumpWeakRefInspectionParameters{" +
               "weakReferenceTypes=" + weakReferenceTypes +
               '}';
    }
}
