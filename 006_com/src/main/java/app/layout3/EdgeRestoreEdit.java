/*
 * Wraps one edge and its graph: stop inserts the edge into the graph and release deletes it.
 */
package app.layout3;

import app.linked.Edge;

class EdgeRestoreEdit extends AbstractEdit {
	Edge edge;
	app.linked.Graph graph;
	
	EdgeRestoreEdit(app.linked.Graph graph, Edge edge) {
		this.edge = edge;
		this.graph = graph;
	}
	
	public void stop() {
		graph.insertEdge(edge);
	}
	
	public void release() {
		graph.deleteEdge(edge);
	}
}
