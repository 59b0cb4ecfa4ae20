package com.zendeno.core.analysis.request.heap;

import com.zendeno.agent.io.ObjectReadable;
import it.unimi.dsi.fastutil.ints.IntCollection;

/**
 * The request for a set of the objects that the given objects retain, and its totals.
 */
public class RetainedStatsRequest implements ObjectReadable {
    private final int datasetId;
    private final IntCollection objectIds;

    public RetainedStatsRequest(int datasetId, IntCollection objectIds) {
        this.datasetId = datasetId;
        this.objectIds = objectIds;
    }
}
