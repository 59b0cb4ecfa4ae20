/*
 * A grouping request that adds an integer count to the request id and grouping type.
 */
package com.zendeno.core.query.grouping;

import com.zendeno.core.dump.grouping.GroupingType;

public class IndexedGroupingParameters extends GroupingParameters {

    private int count;

    /**
     * The count is stored unchanged and is not checked against any range.
     */
    public IndexedGroupingParameters(int requestID, GroupingType type, int count) {
        super(requestID, type);
        this.count = count;
    }

    public int getCount() {
        return count;
    }
}
