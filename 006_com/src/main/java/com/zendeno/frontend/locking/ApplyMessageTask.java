/*
 * Replaces a current locking graph's monitor list with the items of one received message, then
 * rebuilds the graph.
 */
package com.zendeno.frontend.locking;

import com.zendeno.core.comm.response.MonitorCollection;

class ApplyMessageTask
    implements Runnable
{
    final MonitorCollection message;
    final CurrentLockingGraph graph;

    ApplyMessageTask(CurrentLockingGraph graph, MonitorCollection message)
    {
        this.graph = graph;
        this.message = message;
    }

    @Override
    public void run() {
        // Holding the graph's lock keeps the list swap and the rebuild together for other code
        // that locks on it.
        synchronized (this.graph.lock) {
            this.graph.monitors = this.message.getItems();
            this.graph.rebuildGraph();
        }
    }
}
