package com.zendeno.core.query.grouping;

import com.zendeno.core.dump.grouping.GroupingType;
import com.zendeno.core.heap.WeakReferenceType;

import java.util.EnumSet;

/**
 * Grouping request that removes weakly referenced objects, with its type always
 * REMOVE_WEAKLY_REFERENCED.
 */
public class RemoveWeakRefInspection extends GroupingParameters {

    private EnumSet<WeakReferenceType> weakReferenceTypes;

    /**
     * The enum set is stored as given, so later changes the caller makes to it also show here.
     */
    public RemoveWeakRefInspection(int requestID, EnumSet<WeakReferenceType> weakReferenceTypes) {
        super(requestID, GroupingType.REMOVE_WEAKLY_REFERENCED);
        this.weakReferenceTypes = weakReferenceTypes;
    }

    public EnumSet<WeakReferenceType> getWeakReferenceTypes() {
        return weakReferenceTypes;
    }

    @Override
    public String toString() {
        return "HeapDumpRemoveWeakRefInspectionParameters{" +
               "weakReferenceTypes=" + weakReferenceTypes +
               '}';
    }
}
