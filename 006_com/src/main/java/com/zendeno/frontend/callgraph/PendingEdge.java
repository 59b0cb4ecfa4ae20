package com.zendeno.frontend.callgraph;

import app.linked.Node3;
import com.zendeno.core.model.CallGraphNode;
import com.zendeno.core.model.ReferenceEdge;

/**
 * A call edge CallGraphView held back because its neighbour is below the threshold: the edge,
 * the neighbour's statistics, the drawn node it belongs to, and whether it came from the callee
 * pass (incoming) or the caller pass.
 */
class PendingEdge {
	final ReferenceEdge edge;
	final CallGraphNode target;
	final Node3 node;
	final boolean incoming;

	PendingEdge(ReferenceEdge edge, CallGraphNode target, Node3 node, boolean incoming) {
		this.edge = edge;
		this.target = target;
		this.node = node;
		this.incoming = incoming;
	}
}
