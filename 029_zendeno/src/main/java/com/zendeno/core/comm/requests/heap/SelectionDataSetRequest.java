package com.zendeno.core.comm.requests.heap;

/**
 * Builds a set of the objects selected in a view of the set at the index; prepared by the analysis and passed on.
 */
public class SelectionDataSetRequest extends DataSetRequest {

    public SelectionDataSetRequest(int setIndex) {
        super(setIndex);
    }
}
