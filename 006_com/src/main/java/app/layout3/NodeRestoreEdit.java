/*
 * Wraps one node and its graph: stop inserts the node into the graph and release deletes it.
 */
package app.layout3;

import app.linked.Node3;

class NodeRestoreEdit extends AbstractEdit {
	Node3 node;
	app.linked.Graph graph;
	
	NodeRestoreEdit(app.linked.Graph graph, Node3 node) {
		this.node = node;
		this.graph = graph;
	}
	public void stop() {
		graph.insertNode(node);
	}
	public void release() {
		graph.deleteNode(node);
	}
}
