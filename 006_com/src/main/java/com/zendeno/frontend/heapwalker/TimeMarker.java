package com.zendeno.frontend.heapwalker;

import com.zendeno.frontend.views.heapwalker.HeapWalkerView;

/**
 * One time point tied to the view.
 */
class TimeMarker {

    long time;
    final HeapWalkerView view;

    TimeMarker(HeapWalkerView view, long time) {
        this.view = view;
        this.time = time;
    }
}
