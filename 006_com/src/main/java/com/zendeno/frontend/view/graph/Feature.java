package com.zendeno.frontend.view.graph;

import app.layout3.Graph;
import app.layout3.SelectionEvent;
import app.layout3.SelectionListener;
import app.linked.Node3;

/**
 * Lets a graph view follow the nodes that become active in its graph: an activated node becomes
 * the view's selected node (in a multiple-selection view it is added to the selection).
 */
class Feature implements SelectionListener {

	private final GraphView view;

	Feature(GraphView view) {
		this.view = view;
	}

	public void objectChanged(SelectionEvent e) {
		if (!(e.getSubject() instanceof Node3)) {
			return;
		}
		Node3 node = (Node3) e.getSubject();
		Graph graph = e.getGraph();
		// A node removed meanwhile has no realizer in the graph any more.
		if (node.getGraph() != graph) {
			return;
		}
		if (graph.getNodeRealizer(node).isActive()) {
			view.updateSelection(node, true, view.getMode() == GraphView.MODE_MULTIPLE, true);
		}
	}
}
