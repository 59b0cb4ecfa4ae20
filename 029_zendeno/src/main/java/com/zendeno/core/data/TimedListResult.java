package com.zendeno.core.data;

import com.zendeno.core.heap2.HeapItem;

import java.util.List;

/**
 * A list of heap items together with the period of time it covers.
 */
public class TimedListResult extends ResultWithItems {

    private long startTime;

    private long endTime;

    private int count;


    /**
     * Times are stored just as passed; nothing checks that start is before end.
     */
    public TimedListResult(List<HeapItem> allocations, long startTime, long endTime, int count) {
        super(allocations);
        this.startTime = startTime;
        this.endTime = endTime;
        this.count = count;
    }


    /**
     * The failure form has an empty item list, and its times and count are zero.
     */
    public TimedListResult(Throwable ex) {
        super(ex);
    }


    /**
     * Returns the start time for this list of heap items.
     *
     * @return the start time for this list
     */
    public long getStartTime() {
        return startTime;
    }


    /**
     * Returns the end time for this list of heap items.
     *
     * @return the end time for this list
     */
    public long getEndTime() {
        return endTime;
    }


    public int getCount() {
        return count;
    }
}
