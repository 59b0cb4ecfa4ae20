package com.zendeno.core.comm.requests.heap;

/**
 * Evaluates an object query over the set at the index; the result is a new set.
 */
public class QueryRequest extends DataSetRequest {

    public QueryRequest(int setIndex) {
        super(setIndex);
    }
}
