package app.graph.layout;

import app.geom.Box2;
import app.geom.LineSegment;
import app.geom.Visitor;
import app.linked.Edge;
import app.linked.Node3;

/**
 * Detects conflicts between elements in a graph layout.  If configured to
 * record conflicts, the pairs that conflict are also stored for later querying.
 */
class ConflictCollector implements Visitor {

        private boolean recording, found;
        private final ProbeSettings owner;

	public ConflictCollector(ProbeSettings owner, boolean recording) {
                this.owner = owner;
		this.recording = recording;
		found = false;
		// A recording collector starts from an empty shared pair table, so earlier results are
		// lost.
		if (recording)
			ProbeSettings.pairsOf(owner).clear();
	}

	public boolean isFound() {
		return found;
	}

	private boolean isNew(UnorderedPair pair) {
		return !ProbeSettings.pairsOf(owner).containsKey(pair);
	}

	/**
	 * Checks these two elements for a conflict.  Only elements whose
	 * boxes overlap are checked, with these cases: <ul>
	 * <li>point and point</li>
	 * <li>point and segment</li>
	 * <li>point and projected segment</li>
	 * <li>projected segment and projected segment</li>
	 * <li>projected segment and segment</li>
	 * <li>segment and segment</li>
	 * </ul>
	 */
	public void visit(Object oa, Object ob) {
                int m = RadialLayout.mode;
		LayoutItem iteem = (LayoutItem) oa;
		LayoutItem jteem = (LayoutItem) ob;
		// Pairs whose boxes do not overlap are never tested or recorded.
		if (!Box2.overlaps(iteem.bounds(), jteem.bounds())) {
			return;
                }
		UnorderedPair pair = new UnorderedPair(owner, iteem, jteem);

		// Conflicts involving a point
		if (iteem.isPoint() || jteem.isPoint()) {
			// Point/Point conflict
			if (iteem.isPoint() && jteem.isPoint()) {
				// When recording, each conflict is stored before the newness check, so isNew then
				// sees it as known; in mode 0 the visit ends here.
				if (recording) {
					ProbeSettings.pairsOf(owner).put(pair, pair);
					if (m == 0) return;
				}
				if (!isNew(pair)) return;
				found = true;
				if (m == 0) return;
			}

			// Point/Segment conflict
			if (iteem.isSegment() || jteem.isSegment()) {
				LayoutItem p = iteem.isSegment() ? iteem : jteem;
				LayoutItem u = iteem.isPoint() ? iteem : jteem;
				if (!ProbeSettings.segmentNearPoint(owner, p, u)) return;
				if (recording) {
					ProbeSettings.pairsOf(owner).put(pair, pair);
					if (m == 0) return;
				}
				if (!isNew(pair)) return;
				found = true;
				if (m == 0) return;
			}

			// Point/PairedSegment conflict: the projected segment crosses the point's bounds
			LayoutItem u = iteem.isPoint() ? iteem : jteem;
			LayoutItem p = iteem.isPoint() ? jteem : iteem;
			// Outside recording, only candidate pairs are tested further.
			if ((!ProbeSettings.isCandidatePair(owner, iteem, jteem) && !recording) ||
				!((LineSegment) p.getNext()).intersects(u.getNext().bounds())) return;
			if (recording) {
				ProbeSettings.pairsOf(owner).put(pair, pair);
				if (m == 0) return;
			}
			if (!isNew(pair)) return;
			found = true;
			if (m == 0) return;

		}

		// Segment/Segment conflicts
		if (iteem.isSegment() && jteem.isSegment()) {
			if ((!ProbeSettings.isCandidatePair(owner, iteem, jteem) && !recording) || !ProbeSettings.segmentsTooClose(owner, iteem, jteem)) return;
			if (recording) {
				ProbeSettings.pairsOf(owner).put(pair, pair);
				if (m == 0) return;
			}
			if (!isNew(pair)) return;
			found = true;
			if (m == 0) return;
		}

		// PairedSegment/PairedSegment conflicts: the two projected segments intersect
		if (iteem.isPair() && jteem.isPair()) {
			// Two projections of the same edge never conflict with each other.
			if ((Edge) iteem.getValue() == (Edge) jteem.getValue()) return;
			if ((!ProbeSettings.isCandidatePair(owner, iteem, jteem) && !recording) ||
				(LineSegment.intersect((LineSegment) iteem.getNext(), (LineSegment) jteem.getNext()) == null)) return;
			if (recording) {
				ProbeSettings.pairsOf(owner).put(pair, pair);
				if (m == 0) return;
			}
			if (!isNew(pair)) return;
			found = true;
			if (m == 0) return;
		}

		// Segment/PairedSegment conflicts
		// Relies on getValue to return Edge/Vertex as appropriate
		if ((iteem.isSegment() && jteem.isPair()) ||
			(iteem.isPair() && jteem.isSegment())) {

			Node3 u = (Node3) (iteem.isSegment() ? iteem.getValue() : jteem.getValue());
			Edge f = (Edge) (iteem.isPair() ? iteem.getValue() : jteem.getValue());
			// A site never conflicts with a projected edge that ends at it.
			if (f.source() == u || f.target() == u) return;
			if (!ProbeSettings.isCandidatePair(owner, iteem,jteem) && !recording) return;
			LineSegment part = (LineSegment) (iteem.isPair() ? iteem.getNext() : jteem.getNext());
			if (!ProbeSettings.nodeNearSegment(owner, u, part)) return;
			if (recording) {
				ProbeSettings.pairsOf(owner).put(pair, pair);
				if (m == 0) return;
			}
			if (!isNew(pair)) return;
			found = true;
			if (m == 0) return;
		}

		// Reached after any non-zero mode, or when no case returned.
		System.out.println("unhandled case detected");
	}

}
