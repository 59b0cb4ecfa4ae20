/*
 * Wraps one edge and its graph: stop deletes the edge from the graph and release inserts it again.
 */
package app.layout3;

import app.linked.Edge;

class EdgeRemoveEdit extends AbstractEdit {
	Edge edge;
	app.linked.Graph graph;
	
	
	EdgeRemoveEdit(app.linked.Graph graph, Edge edge) {
		this.edge = edge;
		this.graph = graph;
	}
	
	public void stop() {
		graph.deleteEdge(edge);
	}
	
	public void release() {
		graph.insertEdge(edge);
	}
}
