/*
 * Pairs a point in time with the heap walker view it belongs to; the time is public and can be
 * changed in place.
 */
package com.zendeno.frontend.heapwalker;

import com.zendeno.frontend.views.heapwalker.HeapWalkerView;

public class TimeMarker {

    public long time;
    final HeapWalkerView view;

    public TimeMarker(HeapWalkerView view, long time) {
        this.view = view;
        this.time = time;
    }
}
