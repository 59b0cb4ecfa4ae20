/*
 * Runs findPath for the captured selection later on the Swing event queue; prepareLayout queues it
 * for FindPathAction.
 */
package com.zendeno.frontend.heapwalker.graph.path;

import java.util.LinkedHashSet;

class ShowPathTask implements Runnable {
    final LinkedHashSet selection;
    final ReferenceGraph owner;

    ShowPathTask(ReferenceGraph referenceGraph, LinkedHashSet set) {
        this.owner = referenceGraph;
        this.selection = set;
    }

    @Override
    public void run() {
        this.owner.findPath(this.selection);
    }
}
