/*
 * Named time span tied to a heap walker view. Start and end are public and mutable, and nothing
 * here checks their order, so callers are responsible for it.
 */
package com.zendeno.frontend.heapwalker;

import com.zendeno.frontend.views.heapwalker.HeapWalkerView;

public class TimeRange {

    public long startTime;
    public long endTime;
    public String name;
    final HeapWalkerView view;

    public TimeRange(HeapWalkerView view, long startTime, long endTime, String name) {
        this.view = view;
        this.startTime = startTime;
        this.endTime = endTime;
        this.name = name;
    }
}
