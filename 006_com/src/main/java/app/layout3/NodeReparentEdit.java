/*
 * Moves a node list between two graphs. Stop moves the nodes from their current owner into graph,
 * then stores that owner so the next call moves them back. An empty list does nothing.
 */
package app.layout3;

import app.linked.ElementList;

class NodeReparentEdit extends AbstractEdit {
	ElementList nodes;
	app.linked.Graph graph;

	NodeReparentEdit(app.linked.Graph graph, ElementList nodes) {
		this.graph = graph;
		this.nodes = nodes;
	}

	public void stop() {
		app.linked.Graph parent;
		if (nodes.size() > 0) {
			parent = nodes.first().owner();
			parent.reparentNodes(nodes, graph);
			graph = parent;
		}
	}

	public void release() {
		stop();
	}
}
