package com.zendeno.core.comm.requests.heap;

/**
 * Builds a set from the allocation times of the objects in the set at the index.
 */
public class ChronoDataSetRequest extends DataSetRequest {

    public ChronoDataSetRequest(int setIndex) {
        super(setIndex);
    }
}
