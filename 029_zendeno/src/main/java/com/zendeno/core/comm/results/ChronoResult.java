package com.zendeno.core.comm.results;

import com.zendeno.core.data.FailedData;

/**
 * The answer to an allocation-time request: for the set at the index, the distinct allocation
 * times in ascending order with the number of objects at each, and the number of objects
 * without a time. When it failed, only the error.
 */
public class ChronoResult extends FailedData {
    private int setIndex;
    private int[] times;
    private int[] counts;
    private int untimedCount;

    public ChronoResult(int setIndex, int[] times, int[] counts, int untimedCount) {
        this.setIndex = setIndex;
        this.times = times;
        this.counts = counts;
        this.untimedCount = untimedCount;
    }

    public ChronoResult(Throwable error) {
        super(error);
    }

    public int getSetIndex() {
        return setIndex;
    }

    public int[] getTimes() {
        return times;
    }

    public int[] getCounts() {
        return counts;
    }

    public int getUntimedCount() {
        return untimedCount;
    }
}
