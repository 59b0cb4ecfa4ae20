/*
 * Refreshes action states from the current selection, then redraws the canvas; refreshLater runs
 * it on the Swing thread.
 */
package com.zendeno.frontend.heapwalker.graph.path;

class RebuildTask implements Runnable {
    final ReferenceGraph owner;

    RebuildTask(ReferenceGraph referenceGraph) {
        this.owner = referenceGraph;
    }

    @Override
    public void run() {
        this.owner.onSelectionStateChanged(false);
        this.owner.canvas.updateView();
    }
}
