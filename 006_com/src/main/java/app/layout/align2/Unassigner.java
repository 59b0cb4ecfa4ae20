package app.layout.align2;

import graph.centrality.DepthFirstSearch;
import app.linked.Node3;

/**
Removes each node reached by the search from its layer.
*/

class Unassigner extends DepthFirstSearch {

	private final Graph2 graph;

	Unassigner(Graph2 g) {
		graph = g;
	}

	/**
	 * Assumes layerIndex holds a valid layer for every node the search reaches.
	 */
	protected void visit(Node3 v, int parent) {
		int i = graph.layerIndex.getInt(v);
		graph.layers[i].remove(v);
	}
}
