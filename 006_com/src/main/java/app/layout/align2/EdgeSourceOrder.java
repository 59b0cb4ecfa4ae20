package app.layout.align2;

import app.linked.Edge;
import graph.transform.NumberUtil;
import java.util.Comparator;

/**
For ordering edges by the truncated position of their source.
*/

class EdgeSourceOrder implements Comparator {

	private final Graph2 graph;

	EdgeSourceOrder(Graph2 g) {
		this.graph = g;
	}

	/**
	 * The cast truncates toward zero, so positions 2.3 and 2.9 compare equal and stay tied.
	 */
	public int compare(Object a, Object b) {
		return NumberUtil
			.compare(
				(int) graph.positions[((Edge) a).source().getIndex()],
				(int) graph.positions[((Edge) b).source().getIndex()]);
	}
}
