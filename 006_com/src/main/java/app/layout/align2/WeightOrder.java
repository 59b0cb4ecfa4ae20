/*
 * Sorts edges by right priority and right order, then by source node rank, then by left priority
 * and left order; unlike PriorityOrder and RankOrder, the target node's rank never enters the
 * comparison.
 */
package app.layout.align2;

import app.linked.Edge;
import graph.transform.NumberUtil;
import java.util.Comparator;

/**
For ordering edges by right priority and order, source rank, then left priority and order.
*/

class WeightOrder implements Comparator {

	private final Graph2 graph;

	WeightOrder(Graph2 g) {
		this.graph = g;
	}

	public int compare(Object x, Object y) {
		Edge e = (Edge) x;
		Edge f = (Edge) y;
		int i = e.index();
		int j = f.index();
		int c = NumberUtil.compare(graph.rightPriority[i], graph.rightPriority[j]);
		if (c != 0) {
			return c;
		}
		int rorderi = graph.rightOrder[i];
		int rorderj = graph.rightOrder[j];
		// Only orders above zero count; a positive right order beats zero or a negative one, and
		// when neither is positive the source ranks decide.
		if (rorderi > 0) {
			if (rorderj > 0) {
				return NumberUtil.compare(rorderi, rorderj);
			} else {
				return -1;
			}
		} else {
			if (rorderj > 0) {
				return 1;
			}
		}
		int u = e.source().getIndex();
		int v = graph.ranks[u];
		u = f.source().getIndex();
		int w = graph.ranks[u];
		c = NumberUtil.compare(v, w);
		if (c != 0) {
			return c;
		}
		c = NumberUtil.compare(graph.leftPriority[i], graph.leftPriority[j]);
		if (c != 0) {
			return c;
		}
		int lorderi = graph.leftOrder[i];
		int lorderj = graph.leftOrder[j];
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
