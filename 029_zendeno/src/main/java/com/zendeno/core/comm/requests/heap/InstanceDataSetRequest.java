package com.zendeno.core.comm.requests.heap;

/**
 * Builds a set of the instances selected in the set at the index; prepared by the analysis and passed on.
 */
public class InstanceDataSetRequest extends DataSetRequest {

    public InstanceDataSetRequest(int setIndex) {
        super(setIndex);
    }
}
