/*
 * Orders edges by five keys from the shared Graph2 arrays, each used only when all earlier keys
 * tie: left priority, left order, target node rank, right priority and right order.
 */
package app.layout.align2;

import app.linked.Edge;
import graph.transform.NumberUtil;
import java.util.Comparator;

/**
For ordering edges by left priority and order, target rank, then right priority and order.
*/

class EdgeOrder implements Comparator {

	private final Graph2 graph;

	EdgeOrder(Graph2 g) {
		this.graph = g;
	}

	public int compare(Object x, Object y) {
		Edge e = (Edge) x;
		Edge f = (Edge) y;
		// Priorities and orders are indexed by edge index, ranks by node index.
		int i = e.index();
		int j = f.index();
		int c = NumberUtil.compare(graph.leftPriority[i], graph.leftPriority[j]);
		if (c != 0) {
			return c;
		}
		int lorderi = graph.leftOrder[i];
		int lorderj = graph.leftOrder[j];
		// An order above zero counts as set and sorts before an unset one (zero or below); two set
		// values compare by value and two unset ones fall through, so left orders 3 and 0 give -1.
		if (lorderi > 0) {
			if (lorderj > 0) {
				return NumberUtil.compare(lorderi, lorderj);
			} else {
				return -1;
			}
		} else {
			if (lorderj > 0) {
				return 1;
			}
		}
		int u = e.target().getIndex();
		int v = graph.ranks[u];
		u = f.target().getIndex();
		int w = graph.ranks[u];
		c = NumberUtil.compare(v, w);
		if (c != 0) {
			return c;
		}
		c = NumberUtil.compare(graph.rightPriority[i], graph.rightPriority[j]);
		if (c != 0) {
			return c;
		}
		lorderi = graph.rightOrder[i];
		lorderj = graph.rightOrder[j];
		if (lorderi > 0) {
			if (lorderj > 0) {
				return NumberUtil.compare(lorderi, lorderj);
			} else {
				return -1;
			}
		} else {
			if (lorderj > 0) {
				return 1;
			}
		}
		return 0;
	}
}
