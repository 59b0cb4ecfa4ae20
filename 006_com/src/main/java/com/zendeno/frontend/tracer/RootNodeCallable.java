/*
 * Wraps the tracer view's buildTraceState in a Callable, so the trace state can be computed
 * wherever a Callable is accepted.
 */
package com.zendeno.frontend.tracer;

import java.util.concurrent.Callable;

/**
 * Returns the current selection state of the tracer view.
 */
class RootNodeCallable implements Callable<SelectionState> {
    final TracerView owner;

    RootNodeCallable(TracerView owner) {
        this.owner = owner;
    }

    public SelectionState resolveRootNode() {
        return owner.buildTraceState();
    }

    @Override
    public SelectionState call() throws Exception {
        // Only delegates, so call and resolveRootNode return the same state.
        return resolveRootNode();
    }

}
