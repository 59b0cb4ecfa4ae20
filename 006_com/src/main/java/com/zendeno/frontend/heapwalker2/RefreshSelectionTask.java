/*
 * Runnable that re-runs the selection handling of the allocations view's active sub-view, with a
 * null event.
 */
package com.zendeno.frontend.heapwalker2;

class RefreshSelectionTask implements Runnable {
    final AllocationsView allocations;

    RefreshSelectionTask(AllocationsView allocationsView) {
        allocations = allocationsView;
    }

    @Override
    public void run() {
        allocations.activeView.valueChanged(null);
    }
}
