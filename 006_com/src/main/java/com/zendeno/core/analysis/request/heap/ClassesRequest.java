package com.zendeno.core.analysis.request.heap;

import com.zendeno.agent.io.ObjectReadable;

/**
 * The request for the classes of a set of a heap dump's objects, with their instance counts and
 * sizes.
 */
public class ClassesRequest implements ObjectReadable {
    private final int datasetId;
    private final boolean retained;

    public ClassesRequest(int datasetId, boolean retained) {
        this.datasetId = datasetId;
        this.retained = retained;
    }

    public int getDatasetId() {
        return datasetId;
    }

    public boolean isRetained() {
        return retained;
    }
}
