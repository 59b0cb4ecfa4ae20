/*
 * Pairs two objects with a clash counter that PairCombiner raises, while kind decides how
 * getBounds reads first and second through LabelPlacer.
 */
package app.diagram.route;

import app.geom.Box2;
import app.geom.Item;
import app.geom.LineSegment;
import app.layout.LabelLayoutInfo;
import app.layout.NodeBounds;
import app.layout.NodeLabel2;

/**
 * Two objects checked against each other; kind tells how first is to be read.
 */
class Pairing implements Item {
	Object first, second;
	/**
	 * Number of clashes found so far; it starts at zero.
	 */
	int hits;
	byte kind;
	boolean flagged;
	private final LabelPlacer context;

	Pairing(LabelPlacer context, Object first1, Object second1, byte kind1, boolean flag)
	{
		this.context = context;
		hits = 0;
		flagged = false;
		first = first1;
		second = second1;
		kind = kind1;
		flagged = flag;
	}

	public boolean isIndirect()
	{
		// True only for the two label kinds, CC and AI.
		return kind == Pairing.KIND_CC || kind == Pairing.KIND_AI;
	}

	/**
	 * KIND_NODE reads first as a line segment. KIND_AI and KIND_CC pass first and second to
	 * LabelPlacer's bounds helpers. Any other kind looks up the node bounds of first in
	 * LabelPlacer's graph and copies them into a new Box2.
	 */
	public Box2 getBounds()
	{
		if (kind == Pairing.KIND_NODE) {
			return ((LineSegment)first).getBoundingBox();
		}
		else if (kind == Pairing.KIND_AI) {
			return LabelPlacer.layoutInfoBounds(context, (LabelLayoutInfo)first, second);
		}
		else if (kind == Pairing.KIND_CC) {
			return LabelPlacer.nodeLabelBounds(context, (NodeLabel2)first, second);
		}
		else {
			NodeBounds rect = LabelPlacer.graphOf(context).getNodeBounds(first);
			return new Box2(rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight());
		}
	}

	static final byte KIND_OTHER = 0;
	static final byte KIND_NODE = 1;
	static final byte KIND_CC = 2;
	static final byte KIND_AI = 3;
}
