/*
 * A reference inspection limited to a given set of object ids. It combines the referenced-objects
 * choice from its parent with the object set.
 */
package com.zendeno.core.query.grouping;

import com.zendeno.core.dump.grouping.GroupingType;
import com.zendeno.core.dump.ObjectId;

import java.util.Set;

public class ReferenceSetInspection extends ReferenceInspection {

    private final Set<ObjectId> objects;

    /**
     * The set is held by reference, so changes the caller makes later show through getObjects.
     */
    public ReferenceSetInspection(int requestID, GroupingType type, ReferencedObjectsType referencedObjectsType,
                                  Set<ObjectId> objects) {
        super(requestID, type, referencedObjectsType);
        this.objects = objects;
    }

    public Set<ObjectId> getObjects() {
        return objects;
    }
}
