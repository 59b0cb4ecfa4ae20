/*
 * Wraps one node and its graph: stop deletes the node from the graph and release inserts it again.
 */
package app.layout3;

import app.linked.Node3;

class NodeRemoveEdit extends AbstractEdit {
	Node3 node;
	app.linked.Graph graph;
	
	NodeRemoveEdit(app.linked.Graph graph, Node3 node) {
		this.node = node;
		this.graph = graph;
	}
	public void stop() {
		graph.deleteNode(node);
	}
	public void release() {
		graph.insertNode(node);
	}
}
