/*
 * Compares two edges by one coordinate of the bounds the layered graph reports for them; forward
 * chooses left over right bounds and firstPart chooses start over end.
 */
package app.layout.align2;

import app.linked.Edge;
import graph.transform.NumberUtil;
import java.util.Comparator;

/**
For ordering edges in reverse by the start or end of their left or right bounds.
*/

class BoundsOrder implements Comparator {

	/**
	 * Both flags are read on every call, so changing them between sorts changes the key.
	 */
	boolean forward;
	boolean firstPart;
	private final Graph2 graph;

	BoundsOrder(Graph2 g, boolean forward, boolean firstPart) {
		this.graph = g;
		this.forward = forward;
		this.firstPart = firstPart;
	}

	public int compare(Object x, Object y) {
		// The operands are swapped, so the larger coordinate sorts first; starts 5 and 2 give the
		// result of comparing 2 with 5.
		Edge a = (Edge) y;
		Edge b = (Edge) x;
		if (forward) {
			if (firstPart) {
				return NumberUtil.compare(
					graph.layeredGraph.leftBounds(a).start,
					graph.layeredGraph.leftBounds(b).start);
			} else {
				return NumberUtil.compare(
					graph.layeredGraph.leftBounds(a).end,
					graph.layeredGraph.leftBounds(b).end);
			}
		} else {
			if (firstPart) {
				return NumberUtil.compare(
					graph.layeredGraph.rightBounds(a).start,
					graph.layeredGraph.rightBounds(b).start);
			} else {
				return NumberUtil.compare(
					graph.layeredGraph.rightBounds(a).end,
					graph.layeredGraph.rightBounds(b).end);
			}
		}
	}
}
