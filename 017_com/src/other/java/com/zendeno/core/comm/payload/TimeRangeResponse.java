/*
 * An item-list response that also carries a start time, end time and interval fixed at
 * construction. The sort criteria go to the superclass constructor, and nothing here reads from
 * the stream.
 */
package com.zendeno.core.comm.payload;

import com.zendeno.core.model.FilterCriterion;

import java.util.List;

public class TimeRangeResponse extends AbstractItemListResponse {
    private long startTime;
    private long endTime;
    private int interval;

    public TimeRangeResponse(List<FilterCriterion> sortColumnRecords, long startTime, long endTime, int interval) {
        super(sortColumnRecords);
        this.startTime = startTime;
        this.endTime = endTime;
        this.interval = interval;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public int getInterval() {
        return interval;
    }
}
