/*
 * Accepts a Node3 when the graph reports it selected; other objects throw ClassCastException.
 */
package app.layout3;

import app.linked.Node3;
import graph.transform.ObjectFilter;

class SelectedNodeFilter implements ObjectFilter {
	
	private final Graph graph;

	SelectedNodeFilter( Graph graph) {
		this.graph = graph;
	}

	public boolean accept(Object obj) {
		return graph.isNodeSelected((Node3)obj);
	}
}
