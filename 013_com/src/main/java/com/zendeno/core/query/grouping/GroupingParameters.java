/*
 * The base for every grouping request: it pairs a request id, kept by HeapRequest, with the
 * GroupingType that the subclasses choose.
 */
package com.zendeno.core.query.grouping;

import com.zendeno.core.dump.grouping.GroupingType;
import com.zendeno.core.query.HeapRequest;

public class GroupingParameters extends HeapRequest {

    private GroupingType type;

    public GroupingParameters(int requestID, GroupingType type) {
        super(requestID);
        this.type = type;
    }

    public GroupingType getType() {
        return type;
    }
}
