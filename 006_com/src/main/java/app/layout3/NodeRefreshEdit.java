/*
 * Both directions only ask the graph to refresh the edge, so undo and redo behave the same.
 */
package app.layout3;

import app.linked.Edge;

class NodeRefreshEdit extends AbstractEdit {
	Edge edge;
	app.linked.Graph graph;
	
	NodeRefreshEdit(app.linked.Graph graph, Edge edge) {
		this.edge = edge;
		this.graph = graph;
	}
	
	public void stop() {
		graph.refreshEdge(edge);
	}
	
	public void release() {
		graph.refreshEdge(edge);
	}
}
