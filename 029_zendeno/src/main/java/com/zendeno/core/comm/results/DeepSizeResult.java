package com.zendeno.core.comm.results;

import com.zendeno.core.data.FailedData;

/**
 * The deep size of an object set and the number of objects it counts. Running out of memory while
 * computing it gives a result marked as out of memory rather than an error.
 */
public class DeepSizeResult extends FailedData {
    private int setIndex;
    private long deepSize;
    private long count;
    private boolean outOfMemory;

    public DeepSizeResult(int setIndex, long deepSize, long count) {
        this.setIndex = setIndex;
        this.deepSize = deepSize;
        this.count = count;
    }

    public DeepSizeResult(int setIndex, boolean outOfMemory) {
        this.setIndex = setIndex;
        this.outOfMemory = outOfMemory;
    }

    public DeepSizeResult(Throwable error) {
        super(error);
    }

    public int getSetIndex() {
        return setIndex;
    }

    public long getDeepSize() {
        return deepSize;
    }

    public long getCount() {
        return count;
    }

    public boolean isOutOfMemory() {
        return outOfMemory;
    }
}
