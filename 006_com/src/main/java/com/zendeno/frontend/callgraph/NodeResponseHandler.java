/*
 * Handles a stats reply for requestNode on the event thread. It stores the reply as the view's
 * response and rebuilds the graph around the requested node, using the thread options captured
 * when the request was sent.
 */
package com.zendeno.frontend.callgraph;

import com.zendeno.core.comm.event.ResponseEvent;
import com.zendeno.core.comm.response.AllocationStats;
import com.zendeno.core.model.CallGraphNode;

class NodeResponseHandler implements Runnable {

    final ResponseEvent event;
    final CallGraphView2 view;

    NodeResponseHandler(CallGraphView2 owner, ResponseEvent event) {
        view = owner;
        this.event = event;
    }

    @Override
    public void run() {
        view.response = (AllocationStats)event.getResponse();
        CallGraphNode node = (CallGraphNode)view.response.getStatsByKey().get(view.nodeId);

        // If the requested id is not in the reply, an empty array is passed, so the graph is built
        // with no node focused.
        CallGraphNode[] nodes = node != null ? new CallGraphNode[] { node } : new CallGraphNode[0];

        view.graphPanel.clearTooltip();
        view.buildGraph(nodes, view.graphSource, view.selectedKey, view.selectedNode);
    }
}
