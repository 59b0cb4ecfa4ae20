/*
 * Sets the port offsets of one tree node, relative to its center and scaled by its bounds. The
 * incoming parent edge gets a target point chosen by the start mode, and each outgoing edge gets a
 * source point on the bottom side chosen by the end mode. applyPlacement reads the node's style to
 * build the bounds, then calls the two placement steps.
 */
package app.layout2;

class ChildPositioner implements PlacementStrategy {

	static final byte MODE_CENTER = 0;
	static final byte MODE_RIGHT = 1;
	static final byte MODE_LEFT = 2;
	static final byte MODE_ALTERNATE = 3;

	static final byte END_CENTER = 0;
	static final byte END_RIGHT = 1;
	static final byte END_LEFT = 2;
	static final byte END_ALTERNATE = 3;

	/**
	 * The start mode picks the side where the parent edge attaches; the end mode spreads the
	 * outgoing edges.
	 */
	private final byte startOffsetMode;
	private final byte endOffsetMode;

	ChildPositioner(byte startOffsetMode, byte endOffsetMode) {
		this.startOffsetMode = startOffsetMode;
		this.endOffsetMode = endOffsetMode;
	}

	public void applyPlacement(app.layout.LayoutGraph graph, app.linked.Node3 n) {
		app.linked.DataProvider dp = graph.getDataProvider(GroupingFeature.PLACEMENT_DPKEY);
		NodeSpec style = (NodeSpec) dp.getObject(n);
		NodeOrder order = NodeOrder.DEFAULT;

		if (style instanceof Style)
			order = ((Style) style).getOrder();

		NodeBounds bounds = new NodeBounds(order.value(), graph.getNodeBounds(n));

		// The start step needs a parent edge, so roots skip it; leaves skip the end step.
		if (n.inDegree() > 0)
			placeAtStart(n, graph, bounds);
		
		if (n.outDegree() > 0)
			placeAtEnd(n, graph, bounds);
	}

	protected void placeAtStart(app.linked.Node3 n, app.layout.LayoutGraph graph, NodeBounds bounds) {
		app.linked.Edge edge = n.parentEdge();
		byte mode = startOffsetMode;

		/* Alternate the side depending on the child's position among its siblings */
		if (MODE_ALTERNATE == mode) {
			app.linked.Node3 parent = edge.source();
			boolean even = true;

			/*
			 * Go through the parents successors and swap the split variable
			 * until the edge has been found. This variable determines the
			 * side of this child.
			 */
			for (app.linked.EdgeCursor ec = parent.outEdges(); ec.valid(); ec.next()) {
				// The first child stays even and gets the right side, the second gets the left,
				// and so on.
				if (ec.current().target() != n)
					even = !even;
				else break;
			}

			mode = (even) ? MODE_RIGHT : MODE_LEFT;
		}

		switch (mode) {
		case MODE_RIGHT:
			graph.setTargetPoint(edge, new app.geom.Point2(0.5 * bounds.getWidth(), 0));
			return;

		case MODE_LEFT:
			graph.setTargetPoint(edge, new app.geom.Point2(-0.5 * bounds.getWidth(), 0));
			return;

		default: /* MODE_CENTER */
			// Center mode attaches the parent edge at the top middle of the node.
			graph.setTargetPoint(edge, new app.geom.Point2(0, -0.5 * bounds.getHeight()));
		}
	}

	protected void placeAtEnd(app.linked.Node3 p, app.layout.LayoutGraph graph,
			NodeBounds bounds) {

		/* All edges leave at the bottom center */
		if (0 == endOffsetMode) {
			// One point object is shared by all outgoing edges.
			app.geom.Point2 sourcePoint = new app.geom.Point2(0, 0.5 * bounds.getHeight());
			for (app.linked.EdgeCursor ec = p.outEdges(); ec.valid(); ec.next())
				graph.setSourcePoint(ec.current(), sourcePoint);
			return;
		}

		if (3 == endOffsetMode) {
			int targetSize = p.outDegree();
			// Example: width 100 and three children give spacing 25; the offsets are -25, 25, then
			// 0, filling from both ends inward.
			double spacing = bounds.getWidth() / (targetSize + 1);
			double left = -0.5 * bounds.getWidth();
			double right = 0.5 * bounds.getWidth();
			double offset;
			int child = 0;

			for (app.linked.EdgeCursor ec = p.outEdges(); ec.valid(); ec.next()) {

				/* Even edges are placed from the left, odd edges from the right */
				if (child % 2 == 0) {
					// Even positions count up from the left edge: children 0 and 2 land one and
					// two spacings in.
					offset = left + (child / 2 + 1) * spacing;
					graph.setSourcePoint(ec.current(), new app.geom.Point2(offset,
							0.5 * bounds.getHeight()));
				}
				else {
					offset = right - ((child + 1) / 2) * spacing;
					graph.setSourcePoint(ec.current(), new app.geom.Point2(offset,
							0.5 * bounds.getHeight()));
				}

				child++;
			}
			return;
		}

		/* Default algorithm */
		int targetSize = p.outDegree();
		double spacing = bounds.getWidth() / (targetSize + 1);
		double left = -0.5 * bounds.getWidth();
		double offset;

		// Mode 2 mirrors the default run: with width 100 and three children, the offsets become
		// 25, 0, -25 instead of -25, 0, 25.
		if (2 == endOffsetMode) { /* start from the right side */
			left *= -1;
			spacing *= -1;
		}

		int child = 1;

		for (app.linked.EdgeCursor ec = p.outEdges(); ec.valid(); ec.next()) {
			offset = left + spacing * child;
			graph.setSourcePoint(ec.current(), new app.geom.Point2(offset,
					0.5 * bounds.getHeight()));
			child++;
		}
	}
	
}
