package com.zendeno.core.query.grouping;

import com.zendeno.core.dump.grouping.GroupingType;
import com.zendeno.core.dump.ObjectId;

import java.util.Set;

/**
 * A grouping request limited to a given set of object ids. The caller chooses the grouping type.
 */
public class ObjectSetInspection extends GroupingParameters {

    private final Set<ObjectId> objects;

    /**
     * The set is held by reference, so changes the caller makes later are visible through
     * getObjects.
     */
    public ObjectSetInspection(int requestID, GroupingType type, Set<ObjectId> objects) {
        super(requestID, type);
        this.objects = objects;
    }

    public Set<ObjectId> getObjects() {
        return objects;
    }
}
