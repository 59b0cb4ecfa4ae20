/*
 * Swaps an edge's endpoints with a saved pair, so one stop serves as both undo and redo.
 */
package app.layout3;

import app.linked.Edge;
import app.linked.Node3;

class EdgeEndpointsEdit extends AbstractEdit {
	Edge edge;
	Node3 oldSource, oldTarget;
	app.linked.Graph graph;

	EdgeEndpointsEdit(app.linked.Graph graph, Edge edge) {
		this.graph = graph;
		this.edge = edge;
		oldSource = edge.source();
		oldTarget = edge.target();
	}

	public void stop() {
		// The current endpoints are read before setEndpoints so that the next call swaps them
		// back. For example, with A->B saved and C->D current, stop sets A->B and saves C->D.
		Node3 tempS = edge.source(), tempT = edge.target();
		graph.setEndpoints(edge, oldSource, oldTarget);
		oldSource = tempS;
		oldTarget = tempT;
	}

	public void release() {
		stop();
	}
}
