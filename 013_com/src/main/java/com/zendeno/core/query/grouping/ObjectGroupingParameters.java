package com.zendeno.core.query.grouping;

import com.zendeno.core.dump.grouping.GroupingType;
import com.zendeno.core.heap.ObjectKind;

/**
 * Indexed grouping that also carries an object kind filter, and the index goes to the count field.
 */
public class ObjectGroupingParameters extends IndexedGroupingParameters {

    private ObjectKind filter;

    public ObjectGroupingParameters(int requestID, GroupingType type, int tabIndex, ObjectKind filter) {
        super(requestID, type, tabIndex);
        this.filter = filter;
    }

    public ObjectKind getFilter() {
        return filter;
    }
}
