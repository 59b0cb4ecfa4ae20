/*
 * A grouping request that pairs a caller-chosen grouping type with one heap object type to filter
 * on.
 */
package com.zendeno.core.query.grouping;

import com.zendeno.core.dump.grouping.GroupingType;
import com.zendeno.core.model.HeapObjectType;

public class ObjectTypeGrouping extends GroupingParameters {

    private HeapObjectType filter;

    /**
     * The filter is stored as given.
     */
    public ObjectTypeGrouping(int requestID, GroupingType type, HeapObjectType filter) {
        super(requestID, type);
        this.filter = filter;
    }

    public HeapObjectType getFilter() {
        return filter;
    }
}
