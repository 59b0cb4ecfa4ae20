/*
 * Counts conflicts between pairs of Pairing items and raises the hits counter of both items each
 * time two of them clash.
 */
package app.diagram.route;

import app.geom.Box2;
import app.geom.LineSegment;
import app.geom.Visitor;

class PairCombiner implements Visitor {
	private final LabelPlacer context;

	PairCombiner(LabelPlacer context)
	{
		this.context = context;
	}

	/**
	 * Both arguments must be Pairing objects. Two segment-kind pairings clash only if their
	 * segments cross. A segment against any other kind clashes if it meets that pairing's bounds.
	 * Any other two clash unless the second of one is the very object that is the first of the
	 * other, compared by reference.
	 */
	public void combine(Object visitor1, Object visitor2)
	{
		final boolean breakAfter = Nodes.loopAfter;
		Pairing p1 = (Pairing)visitor1;
		Pairing p2 = (Pairing)visitor2;
		if (p1.kind == Pairing.KIND_NODE && p2.kind == Pairing.KIND_NODE) {
			if (LineSegment.intersection((LineSegment) p1.first, (LineSegment) p2.first) == null) {
				return;
			}
			p1.hits++;
			p2.hits++;
			if (!breakAfter)
				return;
		}

		if (p1.kind == Pairing.KIND_NODE || p2.kind == Pairing.KIND_NODE) {

			LineSegment edge = ((p1.kind == Pairing.KIND_NODE) ? (LineSegment)p1.first : (LineSegment)p2.first);
			Box2 rect = (p1.kind != Pairing.KIND_NODE) ? p1.getBounds() : p2.getBounds();
			if (!edge.intersects(rect)) {
				return;
			}
			p1.hits++;
			p2.hits++;
			if (!breakAfter)
				return;
		}

		if (!(p1.second == p2.first || p2.second == p1.first)) {
			++p1.hits;
			++p2.hits;
		}
	}
}
