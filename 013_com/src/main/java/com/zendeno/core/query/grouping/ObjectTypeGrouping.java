package com.zendeno.core.query.grouping;

import com.zendeno.core.dump.grouping.GroupingType;
import com.zendeno.core.heap.ObjectKind;

/**
 * Grouping request for the given grouping type, narrowed by an object kind filter.
 */
public class ObjectTypeGrouping extends GroupingParameters {

    private ObjectKind filter;

    public ObjectTypeGrouping(int requestID, GroupingType type, ObjectKind filter) {
        super(requestID, type);
        this.filter = filter;
    }

    public ObjectKind getFilter() {
        return filter;
    }
}
