/*
 * Callbacks that the thread selector fires on thread, status and aggregation changes.
 */
package com.zendeno.frontend.calltree;

import com.zendeno.frontend.d.b.thread.ThreadSelection;

public interface SelectionListener {
    void onThreadSelected(ThreadSelection selection);
    void onAggregationChanged();
    void onStatusChanged();
}
