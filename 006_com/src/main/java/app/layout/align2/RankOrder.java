/*
 * Sorts edges first by the rank of their source node, then breaks ties with left priority and left
 * order, and only then with the target node's rank, right priority and right order.
 */
package app.layout.align2;

import app.linked.Edge;
import graph.transform.NumberUtil;
import java.util.Comparator;

/**
For ordering edges by source rank, left priority and order, then target rank, right priority and order.
*/

class RankOrder implements Comparator {

	private final Graph2 graph;

	RankOrder(Graph2 g) {
		this.graph = g;
	}

	public int compare(Object x, Object y) {
		Edge e = (Edge) x;
		Edge f = (Edge) y;
		int u = e.source().getIndex();
		int v = graph.ranks[u];
		u = f.source().getIndex();
		int w = graph.ranks[u];
		int c = NumberUtil.compare(v, w);
		if (c != 0) {
			return c;
		}
		int i = e.index();
		int j = f.index();
		c = NumberUtil.compare(graph.leftPriority[i], graph.leftPriority[j]);
		if (c != 0) {
			return c;
		}
		int lorderi = graph.leftOrder[i];
		int lorderj = graph.leftOrder[j];
		// A left order above zero puts the edge ahead of one whose order is zero or below;
		// positive orders 2 and 5 give the result of comparing 2 with 5, and two non-positive ones
		// fall through to target rank.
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
		u = e.target().getIndex();
		v = graph.ranks[u];
		u = f.target().getIndex();
		w = graph.ranks[u];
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
		// Returning 0 means all six keys matched, so this comparator alone does not separate such
		// edges.
		return 0;
	}
}
