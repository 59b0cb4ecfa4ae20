/*
 * Collects the bends removed from one straight run of an edge, storing their distances from the
 * run start. It later turns these distances into fractions of the run length, so
 * CollinearBendHider can place the bends back after layout.
 */
package app.bus.router;

import app.geom.Point2;
import app.linked.Edge;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class BendRun {


	Edge edge;

	int skipCount;

	List offsets = new ArrayList();


	public BendRun(Edge e, int i) {
		edge = e;
		skipCount = i;
	}


	public boolean isEmpty() {
		return offsets.isEmpty();
	}


	/**
	 * Example: offsets 3 and 6 on a run of length 10 become 0.3 and 0.6. A zero-length run leaves
	 * them as absolute distances.
	 */
	public void normalizeOffsets(Point2 p1, Point2 p2) {
		boolean red = FixedGroupingState.halted;

		double len = p1.distance(p2);
		double dist;

		if (len > 0) {
			List r = new ArrayList();

			for (Iterator iter = offsets.iterator(); iter.hasNext(); ) {
				dist = ((Double) iter.next()).doubleValue();
				r.add(new Double(dist / len));

				if (red) {
					return;
				}

				if (red) {
					break;
				}
			}

			offsets = r;
		}

	}


}
