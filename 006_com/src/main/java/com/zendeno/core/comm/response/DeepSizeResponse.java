package com.zendeno.core.comm.response;

/**
 * The deep size and the retained size of a data set. When the calculation ran out of memory,
 * only that is reported.
 */
public class DeepSizeResponse extends ProfilingData {
    private int setId;
    private long deepSize;
    private long retainedSize;
    private boolean outOfMemory;

    public DeepSizeResponse(int setId, long deepSize, long retainedSize) {
        this.setId = setId;
        this.deepSize = deepSize;
        this.retainedSize = retainedSize;
    }

    public DeepSizeResponse(int setId, boolean outOfMemory) {
        this.setId = setId;
        this.outOfMemory = outOfMemory;
    }

    public boolean isOutOfMemory() {
        return outOfMemory;
    }

    public long getDeepSize() {
        return deepSize;
    }

    public long getRetainedSize() {
        return retainedSize;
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
