/*
 * A grouping request with a tab index and an object type filter. The tab index is stored as the
 * inherited count, so getCount returns it.
 */
package com.zendeno.core.query.grouping;

import com.zendeno.core.dump.grouping.GroupingType;
import com.zendeno.core.model.HeapObjectType;

public class ObjectGroupingParameters extends IndexedGroupingParameters {

    private HeapObjectType filter;

    public ObjectGroupingParameters(int requestID, GroupingType type, int tabIndex, HeapObjectType filter) {
        super(requestID, type, tabIndex);
        this.filter = filter;
    }

    public HeapObjectType getFilter() {
        return filter;
    }
}
