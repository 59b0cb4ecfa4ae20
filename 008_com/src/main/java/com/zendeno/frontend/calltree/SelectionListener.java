package com.zendeno.frontend.calltree;

import com.zendeno.frontend.window.common.threads.ExpansionState;

/**
 * Receives thread selection, aggregation and status changes from a ThreadSelector.
 */
public interface SelectionListener {
    void onThreadSelected(ExpansionState selection);
    void onAggregationChanged();
    void onStatusChanged();
}
