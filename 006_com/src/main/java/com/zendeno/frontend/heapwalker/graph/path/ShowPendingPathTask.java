/*
 * After a backend path is merged, refreshes action states, centers on the remembered target node,
 * then clears it.
 */
package com.zendeno.frontend.heapwalker.graph.path;

class ShowPendingPathTask implements Runnable {
    final ReferenceGraph owner;

    ShowPendingPathTask(ReferenceGraph referenceGraph) {
        this.owner = referenceGraph;
    }

    @Override
    public void run() {
        this.owner.onSelectionStateChanged(false);
        this.owner.centerOnNode(this.owner.pendingTarget);
        this.owner.pendingTarget = null;
    }
}
