package app.layout.align2;

import app.linked.Edge;
import graph.transform.NumberUtil;
import java.util.Comparator;

/**
For ordering edges by the truncated position of their target.
*/

class EdgeTargetOrder implements Comparator {

	private final Graph2 graph;

	EdgeTargetOrder(Graph2 g) {
		this.graph = g;
	}

	/**
	 * The cast truncates toward zero, so positions 4.1 and 4.8 tie while 4.8 and 5.0 do not.
	 */
	public int compare(Object a, Object b) {
		return NumberUtil
			.compare(
				(int) graph.positions[((Edge) a).target().getIndex()],
				(int) graph.positions[((Edge) b).target().getIndex()]);
	}
}
