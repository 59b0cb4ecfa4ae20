/*
 * Deferred step of ReferenceGraphTab.reload that runs the graph's refreshLater after the relayout.
 */
package com.zendeno.frontend.heapwalker.graph.path;

class RefreshTask implements Runnable {
    final ReferenceGraphTab tab;

    RefreshTask(ReferenceGraphTab tab) {
        this.tab = tab;
    }

    @Override
    public void run() {
        tab.getGraph().refreshLater();
    }
}
