/*
 * Uses the same keys as EdgeSortComparator but in reverse priority, and takes node order from the
 * source node: level key, then last rank, then source order, then kind key, then first rank. The
 * rank rule is unchanged, so a positive rank precedes a non-positive one and two non-positive
 * ranks tie.
 */
package app.curve.segment;

import java.util.Comparator;

import app.linked.Edge;
import graph.transform.NumberUtil;

class EdgeSortComparatorAlt implements Comparator {

	final byte[] kindKeys;
	final byte[] levelKeys;
	final int[] firstRanks;
	final int[] lastRanks;
	final int[] nodeOrder;

	EdgeSortComparatorAlt(int[] nodeOrder, byte[] kindKeys, int[] firstRanks, byte[] levelKeys, int[] lastRanks) {
		this.nodeOrder = nodeOrder;
		this.kindKeys = kindKeys;
		this.levelKeys = levelKeys;
		this.firstRanks = firstRanks;
		this.lastRanks = lastRanks;
	}

	public int compare(Object o1, Object o2) {
		Edge e1 = (Edge) o1;
		Edge e2 = (Edge) o2;
		
		int ret = NumberUtil.compare(levelKeys[e1.index()], levelKeys[e2.index()]);
		if(ret != 0) {
			return ret;
		}
		int i1 = lastRanks[e1.index()];
		int i2 = lastRanks[e2.index()];
		
		// For example, last ranks 4 and 0 return -1 without looking at node order.
		if(i1 > 0) {
			if(i2 > 0) {
				return NumberUtil.compare(i1, i2);
			}

			return -1;
		}
		
		if(i2 > 0) {
			return 1;
		}
		// nodeOrder is indexed by the source node's index here.
		ret = NumberUtil.compare(nodeOrder[e1.source().index()], nodeOrder[e2.source().index()]);
		if(ret != 0) {
			return ret;
		}
		
		ret = NumberUtil.compare(kindKeys[e1.index()], kindKeys[e2.index()]);
		if(ret != 0) {
			return ret;
		}
		i1 = firstRanks[e1.index()];
		i2 = firstRanks[e2.index()];

		if(i1 > 0) {
			if(i2 > 0) {
				return NumberUtil.compare(i1, i2);
			}
			return -1;
		} else if(i2 > 0) {
			return 1;
		}
		
		return 0;
	}


}
