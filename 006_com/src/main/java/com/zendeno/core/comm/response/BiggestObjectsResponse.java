package com.zendeno.core.comm.response;

import java.util.List;

/**
 * The biggest objects of a data set, as the heap analysis ranks them by retained size.
 */
public class BiggestObjectsResponse extends ProfilingData {
    private List objects;
    private int remainingCount;
    private long remainingTotalSize;
    private long remainingMaxSize;

    public BiggestObjectsResponse(List objects) {
        this.objects = objects;
    }

    public List getObjects() {
        return objects;
    }

    /**
     * The objects below the cutoff that the list leaves out; the analysis reports none, so the
     * view adds no summary node.
     */
    public int getRemainingCount() {
        return remainingCount;
    }

    public long getRemainingTotalSize() {
        return remainingTotalSize;
    }

    public long getRemainingMaxSize() {
        return remainingMaxSize;
    }

    @Override
    public boolean isBlocking() {
        return false;
    }

    @Override
    public boolean isCacheable() {
        return false;
    }
}
