/*
 * Requests removal of objects reachable only through weak reference kinds. The grouping type is
 * fixed to REMOVE_WEAKLY_REFERENCED, and the object carries the set of reference kinds to treat as
 * weak.
 */
package com.zendeno.core.query.grouping;

import com.zendeno.core.dump.grouping.GroupingType;
import com.zendeno.core.heap2.ReferenceType2;

import java.util.EnumSet;

public class RemoveWeakRefInspection extends GroupingParameters {

    private EnumSet<ReferenceType2> weakReferenceTypes;

    public RemoveWeakRefInspection(int requestID, EnumSet<ReferenceType2> weakReferenceTypes) {
        super(requestID, GroupingType.REMOVE_WEAKLY_REFERENCED);
        this.weakReferenceTypes = weakReferenceTypes;
    }

    public EnumSet<ReferenceType2> getWeakReferenceTypes() {
        return weakReferenceTypes;
    }

    /**
     * Only the reference kinds appear in the string, not the request id or the grouping type.
     */
    @Override
    public String toString() {
        return "HeapDumpRemoveWeakRefInspectionParameters{" +
               "weakReferenceTypes=" + weakReferenceTypes +
               '}';
    }
}
