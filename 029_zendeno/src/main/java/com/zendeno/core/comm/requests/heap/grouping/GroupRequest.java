package com.zendeno.core.comm.requests.heap.grouping;

import com.zendeno.core.comm.requests.heap.DataSetRequest;

/**
 * Groups the objects of the set at the index; the group analyzer of the analysis answers it.
 */
public class GroupRequest extends DataSetRequest {

    public GroupRequest(int setIndex) {
        super(setIndex);
    }
}
