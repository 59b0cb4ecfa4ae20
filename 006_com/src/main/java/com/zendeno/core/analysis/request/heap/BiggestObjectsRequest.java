package com.zendeno.core.analysis.request.heap;

import com.zendeno.agent.io.ObjectReadable;

/**
 * The request for the objects of a set that retain the most memory.
 */
public class BiggestObjectsRequest implements ObjectReadable {
    private final int datasetId;
    private final boolean collecting;
    private final boolean recursive;

    public BiggestObjectsRequest(int datasetId, boolean collecting, boolean recursive) {
        this.datasetId = datasetId;
        this.collecting = collecting;
        this.recursive = recursive;
    }
}
