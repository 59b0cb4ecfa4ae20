/*
 * Orders edges using arrays indexed by edge index, plus a position array indexed by target node
 * index. The keys are tried in turn: kind, blockSize, target position, level, then altBlockSize.
 * The first key that tells two edges apart decides, and edges equal on every key give 0.
 */
package app.curve.segment;

import app.linked.Edge;
import graph.transform.NumberUtil;
import java.util.Comparator;

 final  class PrimaryNodeComparator implements Comparator {
		final int [] position;
		final byte [] kind;
		final byte [] level;
		final int [] blockSize;
		final int [] altBlockSize;

	// Creates a PrimaryNodeComparator from the supplied arrays.
	PrimaryNodeComparator(int [] position, byte [] kind, int [] blockSize, byte []level,int[] altBlockSize) {
			this.position = position;
			this.kind = kind;
			this.level = level;
			this.blockSize = blockSize;
			this.altBlockSize = altBlockSize;

		}

		// Compares two objects using the comparator's ordering rule.
		public int compare(Object o1, Object o2) {
			Edge e1 = (Edge) o1;
			Edge e2 = (Edge) o2;

			int f1 = e1.getIndex();
			int f2 = e2.getIndex();

			int comparison = NumberUtil.compare(kind[f1], kind[f2]);
			if (((comparison == 0))) {
				comparison = (0);
			}
			 else {
				return (comparison);
			}
			int sz1 = blockSize[f1];
			int sz2 = blockSize[f2];
			// An edge with a positive blockSize comes before one without. Two positive sizes are
			// compared and end the comparison even when equal, so position, level and altBlockSize
			// are not consulted; sizes 3 and 0 give -1.
			if ((((sz1 > 0)))) {
				if ((((sz2 > 0)))) {
					comparison = NumberUtil.compare(sz1, sz2);
					return comparison;
				}
				return -1;
			}
			if ((((sz2 > 0)))) {
				return 1;
			}

			int p1 = position[e1.getTarget().index()];
			int p2 = position[e2.getTarget().index()];

			comparison = NumberUtil.compare(p1, p2);
			if (((comparison == 0))) {
				comparison = (0);
			}
			 else {
				return (comparison);
			}

			comparison = NumberUtil.compare(level[f1], level[f2]);
			if (((comparison == 0))) {
				comparison = (0);
			}
			 else {
				return (comparison);
			}
			int altSz1 = altBlockSize[f1];
			int altSz2 = altBlockSize[f2];
			// altBlockSize follows the same positive-first rule as blockSize.
			if ((((altSz1 > 0)))) {
				if (!((altSz2 > 0))) {
					return -1;
				}
				comparison = NumberUtil.compare(altSz1, altSz2);
				return comparison;
			}
			if ((((altSz2 > 0)))) {
                return 1;
			}

			return 0;
		}
	}
