/*
 * Orders edges by keys stored in parallel arrays indexed by edge index, with nodeOrder indexed by
 * the target node. The priority is kind key, then first rank, then target order, then level key,
 * then last rank. Ranks count only when positive: a positive rank sorts before a non-positive one,
 * two positive ranks compare by value, and two non-positive ranks tie.
 */
package app.curve.segment;

import java.util.Comparator;

import app.linked.Edge;
import graph.transform.NumberUtil;

final class EdgeSortComparator implements Comparator {

	final byte[] kindKeys;
	final byte[] levelKeys;
	final int[] firstRanks;
	final int[] lastRanks;
	final int[] nodeOrder;

	EdgeSortComparator(int[] nodeOrder, byte[] kindKeys, int[] firstRanks, byte[] levelKeys, int[] lastRanks) {
		this.nodeOrder = nodeOrder;
		this.kindKeys = kindKeys;
		this.levelKeys = levelKeys;
		this.firstRanks = firstRanks;
		this.lastRanks = lastRanks;
	}

	public int compare(Object o1, Object o2) {
		Edge e1 = (Edge) o1;
		Edge e2 = (Edge) o2;
		
		int kind = NumberUtil.compare(kindKeys[e1.index()], kindKeys[e2.index()]);
		if(kind != 0) {
			return kind;
		}
		
		int i1 = firstRanks[e1.index()];
		int i2 = firstRanks[e2.index()];
		// For example, ranks 3 and 0 return -1, ranks 0 and -2 fall through to the next key, and
		// ranks 2 and 5 compare by value.
		if(i1 > 0) {
			if(i2 > 0) {
				return NumberUtil.compare(i1, i2);
			}
			return -1;
		} else if(i2 > 0) {
			return 1;
		}

		// nodeOrder is indexed by the target node's index, not by the edge's.
		int ret = NumberUtil.compare(nodeOrder[e1.target().index()], nodeOrder[e2.target().index()]);
		if(ret != 0) {
			return ret;
		}
		ret = NumberUtil.compare(levelKeys[e1.index()], levelKeys[e2.index()]);
		if(ret != 0) {
			return ret;
		}
		i1 = lastRanks[e1.index()];
		i2 = lastRanks[e2.index()];
		
		if(i1 > 0) {
			if(i2 > 0) {
				return NumberUtil.compare(i1, i2);
			}

			return -1;
		}
		
		if(i2 > 0) {
			return 1;
		}
		
		return 0;
	}

}
