/*
 * Orders edges using arrays indexed by edge index, plus a position array indexed by source node
 * index. The keys are tried in turn: level, size, source position, weight, then depth. The first
 * key that differs decides, and edges equal on every key give 0.
 */
package app.curve.segment;

import app.linked.Edge;
import graph.transform.NumberUtil;
import java.util.Comparator;

class SecondaryNodeComparator implements Comparator {
		final int [] position;
		final byte [] weight;
		final byte [] level;
		final int [] depth;
		final int[] size;

	// Creates a SecondaryNodeComparator from the supplied arrays.
	SecondaryNodeComparator( int [] position, byte [] weight, int[] depth, byte []level,int[] size) {

			this.position = position;
			this.weight = weight;
			this.level = level;
			this.depth = depth;
			this.size = size;
		}


		// Compares two objects using the comparator's ordering rule.
		public int compare(Object o1, Object o2) {
			int comparison;
			Edge e1 = (Edge)o1;
			Edge e2 = (Edge)o2;

			int f1 = e1.getIndex();
			int f2 = e2.getIndex();

			comparison = NumberUtil.compare(level[f1], level[f2]);

			if (((comparison == 0))) {
				comparison = (0);
			}
			 else {
				return (comparison);
			}
			int sz1 = size[f1];
			int sz2 = size[f2];
			// A positive size comes before a non-positive one, and two positive sizes settle the
			// result even when equal, skipping position, weight and depth; sizes 0 and 4 give 1.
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


			int p1 = position[e1.getSource().index()];
			int p2 = position[e2.getSource().index()];
			comparison = (NumberUtil.compare(p1, p2));
			if (((comparison == 0))) {
				comparison = (0);
			}
			 else {
				return (comparison);
			}

			comparison = NumberUtil.compare(weight[f1], weight[f2]);
			if (((comparison == 0))) {
				comparison = (0);
			}
			 else {
				return (comparison);
			}
			int sz3 = depth[f1];
			int sz4 = depth[f2];
			// depth follows the same positive-first rule as size.
			if ((((sz3 > 0)))) {
				if (!((sz4 > 0))) {
					return -1;
				}
				comparison = NumberUtil.compare(sz3, sz4);
				return comparison;
			}
			if ((((sz4 > 0)))) {
                return 1;
			}

			return 0;

		}
	}
