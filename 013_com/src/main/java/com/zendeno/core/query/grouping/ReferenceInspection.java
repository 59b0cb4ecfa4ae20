/*
 * The base for reference inspection requests: it adds a ReferencedObjectsType choice to the
 * request id and grouping type.
 */
package com.zendeno.core.query.grouping;

import com.zendeno.core.dump.grouping.GroupingType;

public class ReferenceInspection extends GroupingParameters {

    private ReferencedObjectsType referencedType;

    public ReferenceInspection(int requestID, GroupingType type,
                               ReferencedObjectsType referencedObjectsType) {
        super(requestID, type);
        this.referencedType = referencedObjectsType;
    }

    public ReferencedObjectsType getReferencedType() {
        return referencedType;
    }

    /**
     * The string shows only the referenced type; the request id and the grouping type are left
     * out.
     */
    @Override
    public String toString() {
        return "HeapDumpReferenceInspectionParameters{" +
               "referencedObjectsType=" + referencedType +
               '}';
    }
}
