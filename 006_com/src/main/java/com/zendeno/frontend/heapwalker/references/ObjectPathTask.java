/*
 * Runs the blocking GC-root path computation for one item, and reloads the view when it finishes
 * without being interrupted.
 */
package com.zendeno.frontend.heapwalker.references;

import com.zendeno.core.model.HeapItemDump;

class ObjectPathTask implements Runnable {
    final HeapItemDump item;
    final AbstractReferenceView view;
    
    ObjectPathTask(AbstractReferenceView view, HeapItemDump item) {
        this.view = view;
        this.item = item;
    }
    
    @Override
    public void run() {
        if (view.computePath(item)) {
            view.reload();
        }
    }
}
