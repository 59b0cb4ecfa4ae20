/*
 * Runnable that makes its ThreadSelectorModel fire a selection-change event, with this runnable as
 * the event source.
 */
package com.zendeno.frontend.threads.selector;

class ModelChangedRunnable implements Runnable {
    final ThreadSelectorModel model;
    ModelChangedRunnable(ThreadSelectorModel model) {
        this.model = model;
    }
    @Override
    public void run() {
        model.fireModelChanged(this);
    }
}
