/*
 * Compares nodes by their entries in the shared positions array, without the int truncation the
 * edge comparators apply to positions.
 */
package app.layout.align2;

import app.linked.Node3;
import graph.transform.NumberUtil;
import java.util.Comparator;

/**
For ordering nodes by position.
*/

class NodeOrder implements Comparator {

	private final Graph2 graph;

	NodeOrder(Graph2 graph) {
		this.graph = graph;
	}

	public int compare(Object x, Object y) {
		return NumberUtil
			.compare(
				graph.positions[((Node3) x).getIndex()],
				graph.positions[((Node3) y).getIndex()]);
	}
}
