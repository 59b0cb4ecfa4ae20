package com.zendeno.frontend.heapwalker;

import com.zendeno.frontend.views.heapwalker.HeapWalkerView;

/**
 * Named start and end time pair. The code does not check their order.
 */
class TimeRange {

    long startTime;
    long endTime;
    String name;
    final HeapWalkerView view;

    TimeRange(HeapWalkerView view, long startTime, long endTime, String name) {
        this.view = view;
        this.startTime = startTime;
        this.endTime = endTime;
        this.name = name;
    }
}
