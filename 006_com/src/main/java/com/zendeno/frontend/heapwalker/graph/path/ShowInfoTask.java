/*
 * Shows the non-fatal out-of-memory notice; onPathResult queues it when the backend path search
 * ran out of memory.
 */
package com.zendeno.frontend.heapwalker.graph.path;

import com.zendeno.frontend.FrontendUtil;

class ShowInfoTask implements Runnable {
    final ReferenceGraph owner;

    ShowInfoTask(ReferenceGraph referenceGraph) {
        this.owner = referenceGraph;
    }

    @Override
    public void run() {
        FrontendUtil.showOutOfMemoryErrorNonFatal();
    }
}
