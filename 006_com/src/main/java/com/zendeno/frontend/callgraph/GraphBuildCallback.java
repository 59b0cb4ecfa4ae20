/*
 * Finishes a graph build: it focuses the chosen nodes, re-enables the record and add-nodes
 * actions, and switches the view to the graph card.
 */
package com.zendeno.frontend.callgraph;

class GraphBuildCallback implements Runnable {

    final GraphBuildThread task;

    GraphBuildCallback(final GraphBuildThread thread) {
        super();
        this.task = thread;
    }

    @Override
    public void run() {
        task.view.setNodes(task.nodes);
        task.view.graphAction.setEnabled(true);
        task.view.recordButton.setEnabled(true);
        // "graph" is the name under which CallGraphView2 adds its graph panel card.
        task.view.showCard("graph");
    }
}
