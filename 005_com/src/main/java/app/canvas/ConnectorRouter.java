/*
 * Computes snap candidates while nodes, edge bends and ports are dragged on a canvas view.
 * prepareLayout must run first: it records what moves, gathers guide overlays from the stationary
 * nodes and edges, and fills two sweep trees with the mouse coordinates at which an edge segment
 * becomes axis-parallel. It can also add a grid-snapping element. snapPoint then turns each mouse
 * position into weighted Element2 candidates from the sweeps, segment guides, node-bound guides,
 * bend clearance markers and an axis lock, and hands them to addPoints. detach clears this state,
 * after which snapPoint returns the mouse unchanged.
 */
package app.canvas;

import app.canvas.table.TableItem;
import app.geom.Offset2;
import app.geom.Point2;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.Node2;
import app.graph.NodePredicate;
import app.layout.DecodeContext;
import app.layout.NodeBox;
import app.util.Context;
import app.util.ListSorter;
import app.util.SweepTree;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Snapping support used while nodes, bends and ports are moved.
 */
public class ConnectorRouter extends Connector {
	/**
	 * Moving nodes; snapPoint looks up their bounds through routes, and their edges count as
	 * affected edges.
	 */
	private Set nodes;
	/**
	 * Junctions of the moving bends; addNodeGuides uses it to skip bends that move with the drag.
	 */
	private Set nodeIds;
	/**
	 * Queried per moving node in snapPoint; a result that is not a Rectangle2D.Double, a null
	 * result or any exception makes that node contribute no bound snaps.
	 */
	private NodePredicate routes;
	/**
	 * Guides that snapPoint tests against the shifted bounds of each moving node;
	 * addAlignmentHandles fills it as its overlays argument.
	 */
	private List hGuides;
	/**
	 * Guides that snapPoint tests against movable edge segments and moving bends;
	 * addAlignmentHandles fills it as its points argument.
	 */
	private List vGuides;

	/**
	 * Distance of spacing guides; the default -1 turns node spacing guides off, 0 still adds them
	 * at zero distance, and edge spacing guides need a value above zero.
	 */
	private double minSpacing = -1;
	/**
	 * Distance of the extra guides beside fixed edge segments; only values above zero add them.
	 */
	private double spacingAlt;

	/**
	 * Distance of the offset guides around fixed nodes; zero or less adds none.
	 */
	private double offsetStep;
	/**
	 * PortEnd objects of the moving bends, kept as passed to prepareLayout.
	 */
	private Collection endpoints;
	/**
	 * ConnectorEnd objects of the ports passed to prepareLayout; indexEndpoints keys them by their
	 * PortRef.
	 */
	private Collection portsList;
	/**
	 * How far guide ranges reach beyond the objects that create them, in world units.
	 */
	private double gap = 40;

	/**
	 * Axis-parallel edge segments whose perpendicular coordinate moves; filled by buildSegments,
	 * createSegment and addSegment.
	 */
	private ArrayList segments;
	/**
	 * Set at the end of prepareLayout and cleared by detach; snapPoint produces nothing while it
	 * is false.
	 */
	private boolean laidOut;
	private boolean routeSegments;

	/**
	 * Stationary bends inside the world rectangle, collected only when clearance is above zero.
	 */
	private List junctions;
	/**
	 * Nodes treated as stationary; resolveEnd treats an end node outside this set as moving with
	 * the drag.
	 */
	private Set fixedNodes;
	private boolean alignLeft;
	private boolean alignTop = true;
	/**
	 * Starts true; when true, addAlignmentHandles ends with the pass that clips guide ranges at
	 * fixed nodes.
	 */
	private boolean drawGuides = true;
	/**
	 * Toggled by setDrawGuides; enables the neighbour pair scans and, through isSnapXOf, their gap
	 * guides.
	 */
	private boolean drawNodeGuides = true;
	/**
	 * Crossings keyed by the mouse x at which a segment with one moving end turns vertical; vSweep
	 * holds the same for y.
	 */
	private SweepTree hSweep;
	private SweepTree vSweep;
	/**
	 * Adds the equal-centre-distance markers to the neighbour pair scans.
	 */
	private boolean markers;
	/**
	 * Enables the last-segment crossings built by addNodeGuides.
	 */
	private boolean showGuides = true;
	/**
	 * Enables guides from fixed edge segments and, in snapPoint, the snapping of moving bends to
	 * guides.
	 */
	private boolean snapY;
	/**
	 * Enables the lock of the drag onto one axis at the end of snapPoint.
	 */
	private boolean snapped;
	/**
	 * Enables the grid-snapping element created in prepareLayout.
	 */
	private boolean snappedFlag;
	/**
	 * Radius within which stationary bends near a moving bend produce markers; zero or less
	 * disables both the check and the bend collection.
	 */
	private double clearance;
	/**
	 * When true, the affected edges are indexed and their crossings fill the sweeps.
	 */
	private boolean useSweep = true;
	/**
	 * Grid snap distance in screen pixels; NodeMover divides it by the zoom.
	 */
	private double tolerance = 10;

	// flags of an Endpoint: bit 1 lets x move, bit 2 lets y move
	public static final byte FIXED = 0;
	/**
	 * The constants equal the flag bytes used by Endpoint: MOVE_X is 0x01, MOVE_Y 0x02 and MOVE_XY
	 * 0x03, the value the code writes as a literal for ends that move freely.
	 */
	public static final byte MOVE_X = FIXED + 1;
	public static final byte MOVE_Y = MOVE_X + 1;
	public static final byte MOVE_XY = MOVE_Y + 1;

	public ConnectorRouter() {
		this(null);
	}

	public ConnectorRouter (View2 view) {
		super(view);
	}

	public boolean isLaidOut() {
		return laidOut;
	}

	public double getGap() {
		return gap;
	}

	public void setGap(double gap) {
		this.gap = gap;
	}

	/**
	 * Read by addNodeGuides during prepareLayout, so a change applies from the next prepareLayout.
	 */
	public boolean isShowGuides() {
		return showGuides;
	}

	public void setShowGuides(boolean showGuides) {
		this.showGuides = showGuides;
	}

	/**
	 * Read by buildSegments during prepareLayout, so a change applies from the next prepareLayout.
	 */
	public boolean isRouteSegments() {
		return routeSegments;
	}

	public void setRouteSegments(boolean routeSegments) {
		this.routeSegments = routeSegments;
	}

	/**
	 * Read by addSweepGuides during prepareLayout.
	 */
	public boolean isUseSweep() {
		return useSweep;
	}

	public void setUseSweep(boolean use) {
		useSweep = use;
	}

	/**
	 * Read in prepareLayout, to collect stationary bends, and again in snapPoint, to test
	 * distances.
	 */
	public double getClearance() {
		return clearance;
	}

	public void setClearance(double clearance) {
		this.clearance = clearance;
	}

	public boolean isSnapY() {
		return snapY;
	}

	public void setSnapY(boolean snapY) {
		this.snapY = snapY;
	}

	/**
	 * The X-named accessors read and write snapped, which switches the axis lock at the end of
	 * snapPoint.
	 */
	public boolean isSnapX() {
		return snapped;
	}

	public void setSnapX(boolean snapped) {
		this.snapped = snapped;
	}

	public boolean isAlignTop() {
		return alignTop;
	}

	public void setAlignTop(boolean alignTop) {
		this.alignTop = alignTop;
	}

	public boolean isAlignLeft() {
		return alignLeft;
	}

	public void setAlignLeft(boolean alignLeft) {
		this.alignLeft = alignLeft;
	}

	public double getSpacing() {
		return spacingAlt;
	}

	public void setSpacing(double spacing) {
		this.spacingAlt = spacing;
	}

	public double getOffsetStep() {
		return offsetStep;
	}

	public void setOffsetStep(double offsetStep) {
		this.offsetStep = offsetStep;
	}

	public double getMinSpacing() {
		return minSpacing;
	}

	public void setMinSpacing(double minSpacing) {
		this.minSpacing = minSpacing;
	}

	public boolean isMarkers() {
		return markers;
	}

	public void setMarkers(boolean markers) {
		this.markers = markers;
	}

	/**
	 * Reads drawNodeGuides, which gates the pair scans and their gap guides; drawGuides is a
	 * separate field.
	 */
	public boolean isDrawGuides() {
		return drawNodeGuides;
	}

	public void setDrawGuides(boolean drawGuides) {
		this.drawNodeGuides = drawGuides;
	}

	/**
	 * snappedFlag is read once in prepareLayout; a later change has no effect until the next
	 * prepareLayout.
	 */
	public boolean isSnapped() {
		return snappedFlag;
	}

	public void setSnapped(boolean snapped) {
		this.snappedFlag = snapped;
	}

	public double getTolerance() {
		return tolerance;
	}

	public void setTolerance(double tolerance) {
		this.tolerance = tolerance;
	}

	/**
	 * Prepares snapping for the given moving nodes, bends and ports.
	 */
	public void prepareLayout(
		Point2 start,
		Collection movingNodes,
		Collection movingConnected,
		Collection fixedPorts,
		NodePredicate routes)
	{
		// attach and setOrigin come from Connector; the origin set here is the drag start from
		// which every crossing value and displacement is measured.
		attach();
		setOrigin(start);

		// The moving nodes are copied into a set, while the bend and port collections are kept by
		// reference.
		nodes = new HashSet(movingNodes);

		nodeIds = new HashSet(movingConnected.size());
		endpoints = movingConnected;

		portsList = fixedPorts;

		// Each element of movingConnected must be a PortEnd, or the cast fails.
		for (Iterator it = movingConnected.iterator(); it.hasNext(); ) {
			PortEnd aEndpoints = (PortEnd) it.next();

			nodeIds.add(aEndpoints.getJunction());
		}

		this.routes = routes;

		// The capacity guess is the number of other nodes, but at least 32.
		fixedNodes = new HashSet(Math.max(32, getView().getGraph().nodeCount() - movingNodes.size()));

		// collectOtherNodes fills fixedNodes; it must run before the guide methods below, which
		// all read that set.
		collectOtherNodes(movingNodes, fixedNodes);

		// addAlignmentHandles fills both lists in place: hGuides receives the overlays, vGuides
		// the points.
		hGuides = new ArrayList();
		vGuides = new ArrayList();
		addAlignmentHandles(hGuides, vGuides);

		// The sweeps and the bend list must exist before addSweepGuides and addNodeGuides add to
		// them.
		hSweep = new SweepTree();
		vSweep = new SweepTree();
		junctions = new ArrayList();

		addSweepGuides();
		addNodeGuides();

		// buildSegments always replaces segments with a new list, possibly empty, so snapPoint can
		// iterate it.
		buildSegments();

		// createHandles returns null when neither nodes nor bends move, so no element is added
		// then.
		if (snappedFlag) {
			Element2 moverHandle =
				createHandles(start, movingNodes, movingConnected, fixedPorts, routes);
			if (moverHandle != null) {
				addChild(moverHandle);
			}
		}

		// From here on snapPoint produces candidates.
		laidOut = true;
	}

	public void detach() {
		// Drops every reference gathered by prepareLayout; snapPoint returns the mouse unchanged
		// until prepareLayout runs again.
		super.detach();
		laidOut = false;
		nodes = null;
		nodeIds = null;
		routes = null;
		endpoints = null;
		portsList = null;
		junctions = null;
		hGuides = null;
		vGuides = null;
		fixedNodes = null;
		segments = null;
		vSweep = null;
		hSweep = null;
	}

	/**
	 * Creates the element that snaps the moving objects to the grid.
	 */
	protected Element2 createHandles(
		Point2 mouse,
		Collection movingNodes,
		Collection movingConnected,
		Collection fixedPorts,
		NodePredicate routes)
	{
		// Nothing moves, so there is nothing to snap to the grid.
		if (movingNodes.isEmpty() && movingConnected.isEmpty()) {
			return null;
		}

		List movingObjects = new ArrayList();

		// Each moving node becomes a slot free in both axes at its centre with its width and
		// height, so the grid snap compares node centres.
		for (Iterator it = movingNodes.iterator(); it.hasNext(); ) {
			Node2 node = (Node2) it.next();
			Document2 doc = (Document2) node.getGraph();
			Point2 box = doc.getCenter(node);

			movingObjects.add(
				new NodeSlot(
					box,
					doc.getWidth(node),
					doc.getHeight(node)));
		}

		// Bends are only snapped to the grid when no node moves; each gets a 1 by 1 slot that
		// keeps its fixed axes.
		if (movingNodes.isEmpty()) {
			for (Iterator it = movingConnected.iterator(); it.hasNext(); ) {
				PortEnd aEndpoints = (PortEnd) it.next();
				movingObjects.add(
					new NodeSlot(
						aEndpoints.getPoint(),
						aEndpoints.isXFixed(),
						aEndpoints.isYFixed(),
						1.0,
						1.0));
			}
		}
		// Priority 1.0; the tolerance stays in pixels here and NodeMover converts it to world
		// units at snap time.
		return new NodeMover(1.0, getView(), tolerance, mouse, movingObjects);
	}

	/**
	 * Fills the horizontal and vertical sweeps with the positions of the
	 * affected edge segments and collects the visible bends.
	 */
	private void addSweepGuides() {
		// The sweeps are only filled when useSweep is on, while the stationary bend list needs a
		// clearance above zero; each condition does its own part.
		boolean routesPassed = useSweep;
		boolean markersPassed = clearance > 0;

		if (routesPassed || markersPassed) {
			// edgeSet stays null without useSweep, which makes indexEndpoints skip edge collection
			// and leaves the crossing loop below empty.
			Set edgeSet = routesPassed ? new HashSet(Math.min(32, nodeIds.size())) : null;
			Map portHash = new HashMap(nodeIds.size());
			Map portEdgeHash = new HashMap(portsList.size());

			indexEndpoints(portHash, portEdgeHash, edgeSet);

			View2 view = getView();
			Document2 doc = view.getGraph();
			Iterator s;

			if (markersPassed) {
				// Only bends inside the view's world rectangle are kept, which bounds the distance
				// checks in snapPoint.
				Rectangle2D area = view.getWorldRect();

				for (EdgeCursor cr = doc.edges();
						cr.ok(); cr.next()) {
					Line line = doc.getLine(cr.edge());

					// Collects the bends that are not moving
					for (JunctionCursor crJun = line.bends();
							crJun.ok(); crJun.next()) {
						Junction junction = crJun.current();

						// Moving bends are indexed in portHash and must not become their own
						// clearance markers.
						if (portHash.containsKey(junction)) {
							continue;
						}

						if (area.contains(junction.getX(), junction.getY())) {
							junctions.add(junction);
						}
					}
				}
			}

			s = ((edgeSet != null) ? edgeSet.iterator() : Collections.EMPTY_LIST.iterator());

			for (;
					s.hasNext(); ) {
				Line line = doc.getLine((Edge) s.next());

				// xy holds the source port, the bends in order and the target port, each with its
				// own movement flags.
				Endpoint[] xy = buildEndpoints(line, portHash, portEdgeHash);

				Endpoint aa;
				Endpoint bb;

				for (int i = 1;
						i < xy.length; i++) {
					aa = xy[i - 1];
					bb = xy[i];

					// Forward pass over pairs whose left end is fixed in an axis and whose right
					// end moves in it. The crossing value is the mouse coordinate at which the
					// moving end lines up with the fixed one: origin x 100, fixed x 50 and moving
					// x 80 give 70, and a mouse x of 70 moves that end by -30 onto 50.
					double dx = aa.getPoint().x - bb.getPoint().x;
					double dy = aa.getPoint().y - bb.getPoint().y;
					// laidOut here is a local holding the right end's x fixedness; it hides the
					// field.
					boolean laidOut = bb.isXFixed();

					// Use horizontal sweep for movable x-coordinates.
					if (!laidOut && aa.isXFixed()) {
						// The fixed end is stored first, so the crossing's painter draws from it
						// to the moved end.
						hSweep.add(new Crossing(getOrigin().x + dx, aa, bb));
					}

					// Use vertical sweep for movable y-coordinates.
					if (!bb.isYFixed() && aa.isYFixed()) {
						vSweep.add(new Crossing(getOrigin().y + dy, aa, bb));
					}
				}

				// The same from the other end towards the inner bends.
				Endpoint b;
				PortEnd a;

				// Backward pass: an inner bend that moves next to a fixed right neighbour. xy[i]
				// is a PortEnd because only the two outer slots hold ConnectorEnds; the loop
				// starts at 1 and needs at least one bend.
				for (int i = xy.length - 2;
						i >= 1; i--) {
					b = xy[i + 1];
					a = (PortEnd) xy[i];

					// Same value rule with the roles swapped: origin plus fixed coordinate minus
					// moving coordinate.
					double dx = b.getPoint().x - a.getPoint().x;
					double dy = b.getPoint().y - a.getPoint().y;
					boolean laidOut = a.isXFixed();

					if (!laidOut && b.isXFixed()) {
						hSweep.add(new Crossing(getOrigin().x + dx, b, a));
					}

					if (!a.isYFixed() && b.isYFixed()) {
						vSweep.add(new Crossing(getOrigin().y + dy, b, a));
					}

				}

			}

		}

	}

	/**
	 * Returns the endpoint for the specified port.
	 */
	private Endpoint resolveEnd(PortRef ref, Map connectors) {
		// Identity comparison decides which end ref is; the source end looks at the edge's source
		// node and the target end at its target node.
		if (ref == ref.getLine().getSourcePort()) {
			// An end whose node is not in fixedNodes moves fully with the drag, flags 0x03,
			// whatever portsList holds.
			if (!fixedNodes.contains(ref.getLine().getEdge().source())) {
				return new ConnectorEnd(ref, ref.getLocation(), (byte) 0x03);
			}

			Endpoint end;

			// For a stationary node, a ConnectorEnd from portsList overrides the default, so an
			// explicitly dragged port keeps its own flags.
			if (!connectors.isEmpty()) {
				end = (Endpoint) connectors.get(ref);

				if (end != null) {
					return end;
				}
			}

			// Otherwise the port stays put, flags 0x00, at its current location.
			return new ConnectorEnd(ref, ref.getLocation(), (byte) 0x00);
		} else {
			// Target end: the same rules applied to the edge's target node.
			if (!fixedNodes.contains(ref.getLine().getEdge().target())) {
				return new ConnectorEnd(ref, ref.getLocation(), (byte) 0x03);
			}

			Endpoint end;

			if (!connectors.isEmpty()) {
				end = (Endpoint) connectors.get(ref);

				if (end != null) {
					return end;
				}

			}

			return new ConnectorEnd(ref, ref.getLocation(), (byte) 0x00);
		}
	}

	/**
	 * Builds the axis-parallel segments of the affected edges.
	 */
	private void buildSegments() {
		// A fresh list is made even when segment routing is off, so addSegment, createSegment and
		// snapPoint find a list.
		segments = new ArrayList();
		if (!routeSegments) {
			return;
		}

		// The indexes are rebuilt here with a non-null edgeSet, independent of addSweepGuides.
		Map portHash = new HashMap(nodeIds.size());
		Map portEdgeHash = new HashMap(portsList.size());
		Set edgeSet = new HashSet(Math.min(32, nodeIds.size()));

		indexEndpoints(portHash, portEdgeHash, edgeSet);

		Document2 doc = getView().getGraph();

		for (Iterator edges = edgeSet.iterator(); edges.hasNext(); ) {
			Line line = doc.getLine((Edge) edges.next());

			Endpoint[] xy = buildEndpoints(line, portHash, portEdgeHash);

			Endpoint aa;
			Endpoint bb;

			for (int i = 1;
					i < xy.length; i++) {
				aa = xy[i - 1];
				bb = xy[i];

				// Only the equality tests use dx and dy, so the subtraction order does not matter.
				double dx = aa.getPoint().x - bb.getPoint().x;
				double dy = aa.getPoint().y - bb.getPoint().y;

				// Vertical: same x, and either different y or a difference in y fixedness that
				// will separate the ends during the drag. Both ends must move in x so the segment
				// shifts sideways; a vertical pair failing that is not retried as horizontal.
				if (dx == 0 &&
						(dy != 0 || aa.isYFixed() != bb.isYFixed())) {
					// vertical segment whose x-coordinate moves at both ends
					if (!bb.isXFixed() && !aa.isXFixed()) {
						segments.add(new Segment2(aa, bb));
					}
				} else if (dy == 0 &&
						(dx != 0 || aa.isXFixed() != bb.isXFixed()) &&
						!aa.isYFixed() && !bb.isYFixed()) {
					// horizontal segment whose y-coordinate moves at both ends
					segments.add(new Segment2(aa, bb));
				}

			}

		}

	}

	/**
	 * Indexes the moving bends and ports and collects the affected edges.
	 */
	private void indexEndpoints(Map portHash, Map portEdgeHash, Set edgeSet) {
		// Each moving bend is indexed by its junction so buildEndpoints reuses the same PortEnd
		// object, and its edge becomes affected.
		for (Iterator it = endpoints.iterator(); it.hasNext(); ) {
			PortEnd e = (PortEnd) it.next();

			portHash.put(e.getJunction(), e);

			if (edgeSet != null) {
				edgeSet.add(e.getJunction().getEdge());
			}

		}

		// With a null edgeSet only the two maps are filled; addGuideLines uses that mode.
		if (edgeSet != null) {
			// Adds the edges of the moving nodes
			for (Iterator it = nodes.iterator(); it.hasNext(); ) {
				Node2 node = (Node2) it.next();

				for (Edge f = node.firstInEdge();
						f != null; f = f.nextInEdge()) {
					edgeSet.add(f);
				}

				for (Edge f = node.firstOutEdge();
						f != null; f = f.nextOutEdge()) {
					edgeSet.add(f);
				}

			}

		}

		// Each element of portsList must be a ConnectorEnd.
		for (Iterator it = portsList.iterator(); it.hasNext(); ) {
			ConnectorEnd e = (ConnectorEnd) it.next();

			// Adds the edges whose port moves
			if (!(e.isXFixed() && e.isYFixed()) && edgeSet != null) {
				edgeSet.add(e.getPort().getLine().getEdge());
			}

			portEdgeHash.put(e.getPort(), e);
		}

	}

	/**
	 * Creates the array of endpoints for the specified edge: source port,
	 * bends and target port.
	 */
	private Endpoint[] buildEndpoints(Line line, Map portHash,
			Map portEdgeHash) {
		// One slot per bend plus the two ports; an edge without bends gives length 2.
		Endpoint[] xy =
			new Endpoint[line.bendCount() + 2];

		xy[0] =
			resolveEnd(line.getSourcePort(),
				portEdgeHash);

		int index = 1;

		for (JunctionCursor cr = line.bends();
			cr.ok(); cr.next()) {
			// Moving bends reuse their PortEnd from portHash, so flags and position agree with the
			// drag.
			PortEnd e =
				(PortEnd) portHash.get(cr.current());

			// Bends that do not move get a fixed endpoint.
			if (e == null) {
				// The stationary bend's endpoint holds a new Point2 with the bend's current
				// coordinates.
				e =
					new PortEnd(
						cr.current(),
						new Point2(cr.current().getX(), cr.current().getY()), (byte) 0x00);
			}

			xy[index++] = e;
		}

		xy[xy.length - 1] =
			resolveEnd(line.getTargetPort(),
				portEdgeHash);
		return xy;
	}

	/**
	 * Needs the list created by prepareLayout; no axis check is made, unlike createSegment.
	 */
	public void addSegment(Segment2 segment) {
		segments.add(segment);
	}

	/**
	 * Creates and adds a segment between the two endpoints, if they form an
	 * axis-parallel segment that moves perpendicular to its direction.
	 */
	public Segment2 createSegment(
		Endpoint a,
		Endpoint b) {
		// Uses the same classification as buildSegments and the Segment2 constructor and returns
		// null, adding nothing, for any other pair. Example: ends at (30, 10) and (30, 60), both
		// free in x, give a vertical segment.
		double dx = b.getPoint().x - a.getPoint().x;
		double dy = b.getPoint().y - a.getPoint().y;
		Segment2 segment = null;

		if (dx == 0 &&
				(dy != 0 || a.isYFixed() != b.isYFixed())) {
			if (!a.isXFixed() && !b.isXFixed()) {
				segment = new Segment2(a, b);
				segments.add(segment);
			}

		} else if (dy == 0 && (dx != 0 || a.isXFixed() != b.isXFixed())
				&& !a.isYFixed() && !b.isYFixed()) {
			segment = new Segment2(a, b);
			segments.add(segment);
		}

		return segment;
	}

	/**
	 * Accepts a null segment and works after detach, when segments is null.
	 */
	public void removeSegment(Segment2 segment) {
		if (segment != null && segments != null) {
			segments.remove(segment);
		}

	}

	/**
	 * Adds sweep positions for the last segments of the edges at the moving
	 * nodes.
	 */
	private void addNodeGuides() {
		// Each moving node adds one crossing per axis for every attached edge whose last segment
		// has a stationary far end, so the drag can make that segment axis-parallel.
		if (!showGuides) {
			return;
		}

		Document2 doc = getView().getGraph();

		for (Iterator node = nodes.iterator(); node.hasNext(); ) {
			Node2 n = (Node2) node.next();

			// Incoming edges: the target port moves with the node.
			for (Edge f = n.firstInEdge(); f != null; f = f.nextInEdge()) {
				// For an incoming edge the stationary reference is the last bend, or the source
				// port when there are no bends and the source node is stationary.
				Line bf = doc.getLine(f);
				Endpoint aa = null;

				if (bf.bendCount() == 0) {
					if (fixedNodes.contains(f.source())) {
						aa =
							new ConnectorEnd(
								bf.getSourcePort(),
								doc.getSourcePoint(f),
								(byte) 0x00);
					}

				} else {
					Junction c = bf.lastBend();

					// A last bend that itself moves gives no reference.
					if (!nodeIds.contains(c)) {
						aa = new PortEnd(c, c.getLocation(), (byte) 0x00);
					}

				}

				// The port on the moving node is marked free, 0x03. Its crossing values are the
				// mouse coordinates at which it lines up with the reference: reference x 40, port
				// x 90 and origin x 200 give 150, where the drag of -50 brings the port to 40.
				if (aa != null) {
					Point2 bb = doc.getTargetPoint(f);
					ConnectorEnd c2 = new ConnectorEnd(bf.getTargetPort(), bb, (byte) 0x03);

					hSweep.add(new Crossing(getOrigin().x + (aa.getPoint().x - bb.x), aa, c2));
					vSweep.add(new Crossing(getOrigin().y + (aa.getPoint().y - bb.y), aa, c2));
				}
			}

			// Outgoing edges: the source port moves with the node.
			for (Edge g = n.firstOutEdge(); g != null; g = g.nextOutEdge()) {
				Line bf = doc.getLine(g);
				Endpoint aa = null;

				if (bf.bendCount() == 0) {
					if (fixedNodes.contains(g.target())) {
						aa =
							new ConnectorEnd(
								bf.getTargetPort(),
								doc.getTargetPoint(g),
								(byte) 0x00);
					}

				} else {
					// Outgoing edges use the first bend, or the target port of a bendless edge to
					// a stationary node, as the reference.
					Junction c = bf.firstBend();

					if (!nodeIds.contains(c)) {
						aa = new PortEnd(c, c.getLocation(), (byte) 0x00);
					}

				}

				if (aa != null) {
					Point2 bb = doc.getSourcePoint(g);
					ConnectorEnd c2 = new ConnectorEnd(bf.getSourcePort(), bb, (byte) 0x03);

					hSweep.add(new Crossing(getOrigin().x + (aa.getPoint().x - bb.x), aa, c2));
					vSweep.add(new Crossing(getOrigin().y + (aa.getPoint().y - bb.y), aa, c2));
				}
			}

		}

	}

	/**
	 * Adds the guides of the given node: its borders, its center and the
	 * borders shifted by the offset step and the minimum spacing.
	 */
	protected void addNodeHandles(Node2 top, Item2 it,
			Collection overlays, Collection points) {
		// Table items first get their row and column centre guides, then the same box guides as
		// every other node.
		if (it instanceof TableItem) {
			addConnectorHandles(top, (TableItem) it,
						overlays, points);
		}

		// right and left hold the centre x and y, connector and leftConn the left x and width,
		// down and upConn the top y and height, leftStroke the right x and downConnMin the bottom
		// y.
		double right = it.getCenterX();
		double left = it.getCenterY();
		double connector = it.getX();
		double leftConn = it.getWidth();
		double down = it.getY();
		double upConn = it.getHeight();
		double leftStroke = connector + leftConn;
		double downConnMin = down + upConn;
		// Guides along x (orientation 0) carry leftKey, built with FALSE; guides along y
		// (orientation 1) carry key0, built with TRUE.
		Object key0 =
			Context.createKey(top, Boolean.TRUE);
		Object leftKey =
			Context.createKey(top, Boolean.FALSE);
		double gap0 = gap;

		// Abutting guides at weight 0.9: type 2 at this node's top takes a moving node's bottom,
		// type 1 at its bottom a moving top, type 8 at its left side a moving right side and type
		// 4 at its right side a moving left side. Their ranges span the node plus gap on each end.
		overlays.add(
			new PointGuide(
				(byte) 0,
				(byte) 2,
				new Point2(right, down),
				connector - gap0,
				leftStroke + gap0, leftKey, 0.9));

		overlays.add(
			new PointGuide(
				(byte) 0,
				(byte) 1,
				new Point2(right, downConnMin),
				connector - gap0,
				leftStroke + gap0, leftKey, 0.9));

		overlays.add(
			new PointGuide(
				(byte) 1,
				(byte) 8,
				new Point2(connector, left),
				down - gap0,
				downConnMin + gap0, key0, 0.9));

		overlays.add(
			new PointGuide(
				(byte) 1,
				(byte) 4,
				new Point2(leftStroke, left),
				down - gap0,
				downConnMin + gap0, key0, 0.9));

		// Offset guides repeat the four abutting guides one offsetStep away from the node; with a
		// step of 20 and a top at y 100, a moving bottom snaps to 80.
		double offsetStep = this.offsetStep;

		if (offsetStep > 0) {
			overlays.add(
				new OffsetGuide(
					(byte) 0,
					(byte) 2,
					new Point2(right, down - offsetStep),
					connector - gap0,
					leftStroke + gap0, leftKey, 0.95, offsetStep));

			overlays.add(
				new OffsetGuide(
					(byte) 0,
					(byte) 1,
					new Point2(right, downConnMin + offsetStep),
					connector - gap0,
					leftStroke + gap0, leftKey, 0.95, offsetStep));

			overlays.add(
				new OffsetGuide(
					(byte) 1,
					(byte) 8,
					new Point2(connector - offsetStep, left),
					down - gap0,
					downConnMin + gap0, key0, 0.95, offsetStep));

			overlays.add(
				new OffsetGuide(
					(byte) 1,
					(byte) 4,
					new Point2(leftStroke + offsetStep, left),
					down - gap0,
					downConnMin + gap0, key0, 0.95, offsetStep));

		}

		// When called from addAlignmentHandles, spacing guides go to points rather than overlays,
		// so they serve segments and bends instead of node bounds; the test is >= 0, so the
		// default -1 skips them.
		double minSpacing =
			this.minSpacing;

		if (minSpacing >= 0) {
			points.add(
				new OffsetGuide(
					(byte) 0,
					(byte) 2,
					new Point2(right, down - minSpacing),
					connector - gap0,
					leftStroke + gap0, leftKey, 0.95, minSpacing));

			points.add(
				new OffsetGuide(
					(byte) 0,
					(byte) 1,
					new Point2(right, downConnMin + minSpacing),
					connector - gap0,
					leftStroke + gap0, leftKey, 0.95, minSpacing));

			points.add(
				new OffsetGuide(
					(byte) 1,
					(byte) 8,
					new Point2(connector - minSpacing, left),
					down - gap0,
					downConnMin + gap0, key0, 0.95, minSpacing));

			points.add(
				new OffsetGuide(
					(byte) 1,
					(byte) 4,
					new Point2(leftStroke + minSpacing, left),
					down - gap0,
					downConnMin + gap0, key0, 0.95, minSpacing));

		}

		// Center guides
		PointGuide h =
			new PointGuide(
				(byte) 0,
				(byte) 16,
				new Point2(right, left), leftKey, 1.0);
		PointGuide v =
			new PointGuide(
				(byte) 1,
				(byte) 16,
				new Point2(right, left), key0, 1.0);

		// The centre guides are the only ones added to both collections; addSweepHandles merges
		// both into a set, so each is clipped once.
		overlays.add(h);
		overlays.add(v);
		points.add(h);
		points.add(v);

		// Edge alignment guides at weight 0.5 without a range: type 1 at the top y aligns a moving
		// top with it, type 2 the bottom, type 4 the left x and type 8 the right x.
		overlays.add(new PointGuide((byte) 0, (byte) 1,
				new Point2(right, down), leftKey, 0.5));

		overlays.add(new PointGuide((byte) 0, (byte) 2,
				new Point2(right,
						downConnMin), leftKey,
				0.5));

		overlays.add(new PointGuide((byte) 1, (byte) 4,
				new Point2(connector, left), key0,
				0.5));

		overlays.add(new PointGuide((byte) 1, (byte) 8,
				new Point2(leftStroke, left), key0,
				0.5));

	}

	/**
	 * Adds center guides for the innermost rows and columns of a table.
	 */
	protected void addConnectorHandles(Node2 node, TableItem conn,
			Collection overlays, Collection points) {
		// Same key scheme as addNodeHandles: TRUE for vertical guides, FALSE for horizontal ones.
		Object key0 =
			Context.createKey(node, Boolean.TRUE);
		Object leftKey =
			Context.createKey(node, Boolean.FALSE);

		// 1. Rows
		List lefts = new ArrayList();
		// Rows are walked breadth first through a list used as a queue; only rows without sub-rows
		// get a guide.
		lefts.addAll(conn.getTable().getRows());

		for (; !lefts.isEmpty(); ) {
			TableItem.Row left = (TableItem.Row) lefts.remove(0);

			if (left.getRows().isEmpty()) {
				// A leaf row yields a weight 0.9 centre guide along its centre y, ranging over the
				// row's x extent.
				Rectangle2D connect = left.getBounds();

				overlays.add(new Overlay((byte) 0,
						(byte) 16,
						new Point2(connect.getX(), connect.getCenterY()), connect.getX(),
						connect.getMaxX(), leftKey,
						0.9));

				continue;
			}

			lefts.addAll(left.getRows());
		}

		// 2. Columns
		List upper = new ArrayList();
		// Columns work the same way, giving vertical centre guides at their centre x over their y
		// extent.
		upper.addAll(conn.getTable().getColumns());

		for (; !upper.isEmpty(); ) {
			TableItem.Column up = (TableItem.Column) upper.remove(0);

			if (up.getColumns().isEmpty()) {
				Rectangle2D connect = up.getBounds();

				overlays.add(new Overlay((byte) 1,
						(byte) 16,
						new Point2(connect.getCenterX(), connect.getY()), connect.getY(),
						connect.getMaxY(), key0,
						0.9));

				continue;
			}

			upper.addAll(up.getColumns());
		}

	}

	/**
	 * Adds the guides of the fixed nodes and edges to overlays and points.
	 */
	protected void addAlignmentHandles(final Collection overlays,
			final Collection points) {
		final Document2 doc = getView().getGraph();

		// Additions run in this order: edge segment guides, node box guides, neighbour pair
		// guides, and last the clipping pass, which must come last to see every guide in both
		// collections.
		if (snapY) {
			addGuideLines(overlays, points);
		}

		if (alignTop) {
			addPairHandlesH(overlays, points);
		}

		// Guides between pairs of neighboring fixed nodes
		if ((markers || drawNodeGuides)) {
			// handlePair gets as left the node whose leading border is being swept and as right an
			// earlier node facing it, with tributary to avalanche the y range over which right was
			// the last node to close.
			SweepScanner horizontalScan = new SweepScanner() {
				protected void handlePair(Node2 left, Node2 right,
						boolean selected, double tributary, double avalanche) {
					// Pairs that share less than 10 units across the sweep get no guides.
					if ((avalanche - tributary) < 10.0) {
						return;
					}

					Item2 it = doc.getItem(left);

					double leftLeft = it.getX();
					double leftRight = leftLeft + it.getWidth();
					double leftCentre = (leftLeft + leftRight) * 0.5;
					Item2 rightItem = doc.getItem(right);
					double rightLeft = rightItem.getX();
					double rightRight = rightLeft + rightItem.getWidth();
					// minX and maxX hold the combined y extent of both nodes, which widened by gap
					// forms the guide range; minXNode and maxXNode hold their shared y range,
					// whose middle yLine places the guides.
					double minX = Math.min(it.getY(), rightItem.getY());
					double maxX = Math.max(it.getY() + it.getHeight(),
							rightItem.getY() + rightItem.getHeight());

					double minXMinGap = minX - getGapOf(ConnectorRouter.this);
					double maxXMinGap = maxX + getGapOf(ConnectorRouter.this);
					double minXNode = Math.max(it.getY(), rightItem.getY());
					double maxXNode = Math.min(it.getY() + it.getHeight(),
							rightItem.getY() + rightItem.getHeight());
					// The third argument is the scan's horizontal flag, so this scan builds its
					// keys with TRUE. bothKey orders the two nodes by index, so a pair gets the
					// same key whichever way it is reported.
					Object leftKey =
						Context.createKey(left, selected ? Boolean.TRUE : Boolean.FALSE);
					Object rightKey =
						Context.createKey(right, selected ? Boolean.TRUE : Boolean.FALSE);
					Object bothKey =
						( (left.index() < right.index()) ?
						  Context.createKey(left, right, (selected) ?
								  Boolean.TRUE : Boolean.FALSE) :
						  Context.createKey(right, left, (selected) ?
								  Boolean.TRUE : Boolean.FALSE) );

					double yLine = (minXNode + maxXNode) * 0.5;

					// Gap case with left before right. Example: left x 0..40 and right x 100..140
					// leave a gap of 60; the aligned guide at 70 centres a moving node in the gap,
					// and the shifted guides at 200 and -60 place a moving node 60 away on the
					// outer sides.
					if (leftRight
							< rightLeft) {
						if (isSnapXOf(ConnectorRouter.this)) {
							AlignedGuide align =
								new AlignedGuide((byte) 1,
									(byte) 16,
									new Point2(
										(leftRight + rightLeft) * 0.5, yLine),
									minXMinGap,
									maxXMinGap, bothKey, 1.0,
									leftRight, rightLeft);

							overlays.add(align);
							points.add(align);

							overlays.add(new ShiftedGuide((byte) 1, (byte) 4,
									new Point2(rightRight + (rightLeft -
											leftRight), yLine), minXMinGap,
									maxXMinGap, rightKey,
									0.5, rightLeft, leftRight,
									rightRight));

							overlays.add(new ShiftedGuide((byte) 1, (byte) 8,
									new Point2(leftLeft - (rightLeft -
											leftRight), yLine), minXMinGap,
									maxXMinGap, leftKey, 0.5,
									rightLeft, leftRight,
									leftLeft));

						}

						if (!isMarkersOf(ConnectorRouter.this)) {
							return;
						}

						// h1 is the right node's centre; with centres 20 and 120 the markers sit
						// at 220 and -80, one centre distance further out, and at 70 between them.
						double h1 = (rightLeft + rightRight) * 0.5;

						overlays.add(new Overlay((byte) 1, (byte) 16,
								new Point2(h1 + h1 - leftCentre,
										yLine),
								minXMinGap, maxXMinGap,
								rightKey, 0.1));

						overlays.add(new Overlay((byte) 1, (byte) 16,
								new Point2(leftCentre -
										(h1 - leftCentre),
										yLine),
								minXMinGap, maxXMinGap,
								leftKey, 0.1));

						overlays.add(new Overlay((byte) 1, (byte) 16,
								new Point2((leftCentre + h1) * 0.5,
										yLine),
								minXMinGap, maxXMinGap,
								bothKey, 0.25));

						return;
					}

					// Mirror case with the right node before the left one; the same guides are
					// built with the roles swapped.
					if (rightRight < leftLeft) {
						if (isSnapXOf(ConnectorRouter.this)) {
							AlignedGuide align =
								new AlignedGuide((byte) 1,
									(byte) 16,
									new Point2(
										(rightRight + leftLeft) * 0.5, yLine),
									minXMinGap,
									maxXMinGap, bothKey, 1.0,
									rightRight, leftLeft);

							overlays.add(align);
							points.add(align);

							overlays.add(new ShiftedGuide((byte) 1, (byte) 4,
									new Point2(leftRight + (leftLeft -
											rightRight), yLine), minXMinGap,
									maxXMinGap, leftKey,
									0.5, leftLeft, rightRight,
									leftRight));

							overlays.add(new ShiftedGuide((byte) 1, (byte) 8,
									new Point2(rightLeft - (leftLeft -
											rightRight), yLine), minXMinGap,
									maxXMinGap, rightKey,
									0.5, leftLeft, rightRight,
									rightLeft));

						}

						if (isMarkersOf(ConnectorRouter.this)) {
							double h1 = (rightLeft + rightRight) * 0.5;
							overlays.add(new Overlay((byte) 1, (byte) 16,
									new Point2(leftCentre + leftCentre - h1,
											yLine),
									minXMinGap, maxXMinGap, leftKey,
									0.1));

							overlays.add(new Overlay((byte) 1, (byte) 16,
									new Point2(h1 -
											(leftCentre - h1),
											yLine),
									minXMinGap, maxXMinGap,
									rightKey, 0.1));

							overlays.add(new Overlay((byte) 1, (byte) 16,
									new Point2((leftCentre + h1) * 0.5,
											yLine),
									minXMinGap, maxXMinGap,
									bothKey, 0.25));

						}

					}

				}

			};
			// Scans the stationary nodes that intersect the visible rectangle, sweeping along x.
			horizontalScan.scan(
					doc, fixedNodes,
					getView().getVisibleRect().getBounds2D(), true);

			// The vertical scan repeats the horizontal logic with x and y exchanged; its keys are
			// built with FALSE.
			SweepScanner verticalScan = new SweepScanner() {
				protected void handlePair(Node2 top, Node2 bottom,
						boolean selected, double leftTributary,
						double rightAvalanche) {
					if ((rightAvalanche - leftTributary) < 10.0) {
						return;
					}

					Item2 it = doc.getItem(top);

					double v = it.getY();
					double topDown = v + it.getHeight();
					double centerY = (v + topDown) * 0.5;
					Item2 bottomItem = doc.getItem(bottom);
					double bottomLeft = bottomItem.getY();
					double bottomDown =
						bottomLeft + bottomItem.getHeight();
					double minX = Math.min(it.getX(), bottomItem.getX());
					double maxX =
						Math.max(it.getX() + it.getWidth(), bottomItem.getX() + bottomItem.getWidth());

					double minXMinGap = minX - getGapOf(ConnectorRouter.this);
					double maxXMinGap = maxX + getGapOf(ConnectorRouter.this);
					double minXNode = Math.max(it.getX(), bottomItem.getX());
					double maxXNode =
						Math.min(it.getX() + it.getWidth(), bottomItem.getX() + bottomItem.getWidth());
					Object leftKey =
						Context.createKey(top, selected ? Boolean.TRUE : Boolean.FALSE);
					Object rightKey =
						Context.createKey(bottom, selected ? Boolean.TRUE : Boolean.FALSE);
					Object bothKey =
						( (top.index() < bottom.index()) ?
						  Context.createKey(top, bottom, (selected) ?
								  Boolean.TRUE : Boolean.FALSE) :
						  Context.createKey(bottom, top, (selected) ?
								  Boolean.TRUE : Boolean.FALSE) );

					double xLine = (minXNode + maxXNode) * 0.5;

					if (topDown
							< bottomLeft) {
						if (isSnapXOf(ConnectorRouter.this)) {
							AlignedGuide align =
								new AlignedGuide((byte) 0,
									(byte) 16,
									new Point2(xLine,
										(topDown + bottomLeft) *
											0.5),
									minXMinGap,
									maxXMinGap, bothKey, 1.0,
									topDown, bottomLeft);

							overlays.add(align);
							points.add(align);

							overlays.add(new ShiftedGuide((byte) 0, (byte) 1,
									new Point2(xLine,
											bottomDown + (bottomLeft -
											topDown)), minXMinGap,
									maxXMinGap, rightKey, 0.5,
									bottomLeft, topDown,
									bottomDown));

							overlays.add(new ShiftedGuide((byte) 0, (byte) 2,
									new Point2(xLine,
											v - (bottomLeft -
											topDown)), minXMinGap,
									maxXMinGap, leftKey, 0.5,
									bottomLeft, topDown,
									v));

						}

						if (!isMarkersOf(ConnectorRouter.this)) {
							return;
						}

						double h1 = (bottomLeft + bottomDown) * 0.5;

						overlays.add(new Overlay((byte) 0, (byte) 16,
								new Point2(xLine,
										h1 + h1 - centerY),
								minXMinGap, maxXMinGap, rightKey,
								0.1));

						overlays.add(new Overlay((byte) 0, (byte) 16,
								new Point2(xLine,
										centerY -
										(h1 - centerY)),
								minXMinGap, maxXMinGap,
								leftKey, 0.1));

						overlays.add(new Overlay((byte) 0, (byte) 16,
								new Point2(xLine,
										(centerY + h1) * 0.5),
								minXMinGap, maxXMinGap,
								bothKey, 0.25));

						return;
					}

					if (bottomDown < v) {
						if (isSnapXOf(ConnectorRouter.this)) {
							AlignedGuide align =
								new AlignedGuide((byte) 0,
									(byte) 16,
									new Point2(xLine,
										(bottomDown + v) * 0.5),
									minXMinGap,
									maxXMinGap, bothKey, 1.0,
									bottomDown, v);

							overlays.add(align);
							points.add(align);

							overlays.add(new ShiftedGuide((byte) 0, (byte) 1,
									new Point2(xLine, topDown + (v -
											bottomDown)), minXMinGap,
									maxXMinGap, leftKey, 0.5,
									v, bottomDown, topDown));

							overlays.add(new ShiftedGuide((byte) 0, (byte) 2,
									new Point2(xLine,
											bottomLeft - (v -
											bottomDown)), minXMinGap,
									maxXMinGap, rightKey, 0.5,
									v, bottomDown,
									bottomLeft));

						}

						if (isMarkersOf(ConnectorRouter.this)) {
							double h1 = (bottomLeft + bottomDown) * 0.5;

							overlays.add(new Overlay((byte) 0, (byte) 16,
									new Point2(xLine,
											centerY + centerY -
											h1),
									minXMinGap, maxXMinGap, leftKey,
									0.1));

							overlays.add(new Overlay((byte) 0, (byte) 16,
									new Point2(xLine,
											h1 - (centerY - h1)),
									minXMinGap, maxXMinGap,
									rightKey, 0.1));

							overlays.add(new Overlay((byte) 0, (byte) 16,
									new Point2(xLine,
											(centerY + h1) * 0.5),
									minXMinGap, maxXMinGap,
									bothKey, 0.25));

						}

					}

				}

			};

			verticalScan.scan(
					doc, fixedNodes,
					getView().getVisibleRect().getBounds2D(), false);

		}

		// The clip pass runs last so that every guide gathered above is shortened at node borders.
		if (drawGuides) addSweepHandles(overlays, points);
	}

	/**
	 * Adds the guides of all fixed nodes.
	 */
	private void addPairHandlesH(Collection overlays, Collection points) {
		Document2 doc = getView().getGraph();

		for (Iterator node = fixedNodes.iterator(); node.hasNext(); ) {
			Node2 top = (Node2) node.next();
			Item2 it = doc.getItem(top);

			// Only nodes accepted by isAlignedLeft get box guides; addNodeHandlesFor repeats the
			// same check.
			if (!isAlignedLeft(it)) {
				continue;
			} else {
				addNodeHandlesFor(top, overlays, points);
			}

		}

	}

	/**
	 * Clips the ranges of the guides at the fixed nodes they run into.
	 */
	private void addSweepHandles(final Collection hOverlays,
			final Collection vOverlays) {
		// With no guides or no stationary nodes there is nothing to clip.
		if ((hOverlays.isEmpty() && vOverlays.isEmpty()) ||
				fixedNodes.isEmpty()) {
			return;
		}

		Document2 doc = getView().getGraph();

		List shifts = new ArrayList();
		List shiftsAlt = new ArrayList();

		for (Iterator it = fixedNodes.iterator(); it.hasNext(); ) {
			Node2 left = (Node2) it.next();
			Item2 it2 = doc.getItem(left);

			// Nodes rejected by isAlignedLeft do not block guides.
			if (!isAlignedLeft(it2)) {
				continue;
			}

			// shifts holds each node's left and right borders as x positions with their y extent,
			// for clipping horizontal guides; the left border is the opening one. shiftsAlt holds
			// top and bottom borders for vertical guides.
			shifts.add(new IntervalSlot(it2.getX(),
					it2.getY(), it2.getY() + it2.getHeight(),
					true));

			shifts.add(
				new IntervalSlot(
					it2.getX() + it2.getWidth(),
					it2.getY(),
					it2.getY() + it2.getHeight(),
					false));

			shiftsAlt.add(new IntervalSlot(it2.getY(),
					it2.getX(),
					it2.getX() + it2.getWidth(),
					true));

			shiftsAlt.add(
				new IntervalSlot(
					it2.getY() + it2.getHeight(), it2.getX(),
					it2.getX() + it2.getWidth(),
					false));

		}

		// The set drops guides present in both collections, such as node centre guides, so each is
		// clipped only once.
		Set others = new HashSet();

		others.addAll(hOverlays);
		others.addAll(vOverlays);

		addGuideEntries(shifts, shiftsAlt, others);

		sweepSnap(shifts);

		sweepSnap(shiftsAlt);

	}

	/**
	 * Sweeps over the sorted node borders and guide ends and shortens the
	 * guides at the first node border they hit.
	 */
	private void sweepSnap(List l) {
		// Sorting by value puts guide starts, guide ends and node borders into sweep order.
		ListSorter.sort(l, null);

		// Active guides are keyed by their cross coordinate, the y of a horizontal guide, so a
		// node border can find those crossing its extent.
		SweepTree sweep =
			new SweepTree(
				new Comparator() {
					public int compare(Object a, Object b) {
						EdgeSlot ada = (EdgeSlot) a;
						EdgeSlot adb = (EdgeSlot) b;

						return ListSorter.compare(ada.coordinate, adb.coordinate);
					}

				});

		for (Iterator it = l.iterator(); it.hasNext(); ) {
			Object o = it.next();

			if (!(o instanceof IntervalSlot)) {
				EdgeSlot gt = (EdgeSlot) o;

				// A start entry activates its guide; an end entry removes it unless a node border
				// already did.
				if (gt.start == null) {
					gt.node = sweep.add(gt);
				} else if (gt.start.node != null) {
					sweep.remove(gt.start.node);
					gt.start.node = null;

				}

			} else {
				IntervalSlot shift = (IntervalSlot) o;
				EdgeSlot shiftKey =
					new EdgeSlot(null, 0.0, shift.low,
							0.0, null);
				EdgeSlot shiftAlt =
					new EdgeSlot(null, 0.0, shift.high,
							0.0, null);

				if (sweep.size() == 0) {
					continue;
				}

				// Visits the active guides from just after the floor of low up to, but not
				// including, the ceiling of high, which are those whose cross coordinate lies
				// between the border's extent ends.
				SweepTree.Node right = sweep.ceiling(shiftAlt);
				SweepTree.Node left = sweep.floor(shiftKey);

				if (left == null) {
					left = sweep.first();
				} else {
					left = left.next();
				}

				while (left != right) {
					EdgeSlot point = (EdgeSlot) left.getValue();

					left = left.next();

					// At a leading border, a guide anchored before it is cut there and
					// deactivated, so later borders leave it alone. Example: a horizontal guide at
					// y 50 anchored at x 10 with range -30..200 meets a node at x 100..140, y
					// 30..80, and its max becomes 100.
					if (shift.opening) {
						if (shift.value > point.position) {
							point.guide.setMax(shift.value);
							sweep.remove(point.node);
							point.node = null;
						}

						continue;
					}

					// At a trailing border, a guide anchored beyond it gets its min raised to the
					// border but stays active.
					if (shift.value < point.position) {
						point.guide.setMin(shift.value);
					}

				}

			}

		}

	}

	/**
	 * Fills the lists for the sweep processing.
	 */
	private void addGuideEntries(List hShifts, List vShifts, Collection others) {
		// Each guide yields a start entry at its min and an end entry at its max that links back
		// to the start. A horizontal guide uses its y as cross coordinate and its x as anchor
		// position; vertical guides swap them and go to the other list.
		for (Iterator overlay = others.iterator(); overlay.hasNext(); ) {
			Overlay top = (Overlay) overlay.next();
			Point2 it = top.getPoint();

			if (top.getOrientation() == 0x00) {
				EdgeSlot g1 =
					new EdgeSlot(top, top.getMin(), it.y, it.x,
							null);

				hShifts.add(g1);

				hShifts.add(
					new EdgeSlot(
						top,
						top.getMax(),
						it.y, it.x, g1));

			} else {
				EdgeSlot g1 =
					new EdgeSlot(top, top.getMin(), it.x, it.y,
							null);

				vShifts.add(g1);

				vShifts.add(
					new EdgeSlot(
						top,
						top.getMax(), it.x,
						it.y, g1));

			}

		}

	}

	/**
	 * Adds guides for the axis-parallel segments of all edges.
	 */
	private void addGuideLines(
		final Collection hOverlays,
		final Collection vOverlays) {
		Document2 doc = getView().getGraph();

		Map portHash = new HashMap(nodeIds.size());
		Map portEdgeHash = new HashMap(portsList.size());

		// A null edgeSet is enough here, since every edge of the document is visited below.
		indexEndpoints(portHash, portEdgeHash, null);

		EdgeCursor cr;

		for (cr = doc.edges(); cr.ok(); cr.next()) {
			Line line = doc.getLine(cr.edge());

			Endpoint[] aa = buildEndpoints(line, portHash,
					portEdgeHash);

			for (int i = 1;
					i < aa.length; i++) {
				Endpoint a = aa[i - 1];
				Endpoint b = aa[i];

				// Each consecutive pair is one segment; it only produces guides when both ends are
				// fixed in the relevant axis.
				addPairHandles(
						hOverlays, vOverlays,
						line, a.getPoint(), b.getPoint(), a.isXFixed() && b.isXFixed(),
						a.isYFixed() && b.isYFixed());
			}

		}

	}

	/**
	 * Creates the guides for the segment between the specified points.
	 */
	private void addPairHandles(
		Collection hOverlays,
		Collection vOverlays,
		Line line,
		Point2 a,
		Point2 b,
		boolean bothXFixed,
		boolean bothYFixed) {
		double minSpacing =
			this.minSpacing;
		double spacing =
			this.spacingAlt;

		// A vertical segment fixed in x; the test only compares x, so a zero-length fixed segment
		// is taken here.
		if (((a.x == b.x) && bothXFixed)) {
			if (!isAlignedH(line, a, b)) {
				return;
			}

			// Key and centre are shared by all guides of the segment; the range is its y extent
			// plus gap at both ends.
			Object lineKey =
				Context.createKey(line.getEdge(), Boolean.TRUE);
			Point2 center = new Point2(a.x, (b.y + a.y) * 0.5);
			double range0 = Math.min(a.y, b.y) - gap;
			double range1 = Math.max(a.y, b.y) + gap;

			// Types 4 and 8 at weight 0.2 align a moving left or right side with the segment's x.
			vOverlays.add(
				new PointGuide(
					(byte) 1, (byte) 4, center, lineKey, 0.2));

			vOverlays.add(
				new PointGuide(
					(byte) 1, (byte) 8, center, lineKey, 0.2));

			// Adds guide lines for spacing.
			if (minSpacing > 0) {
				// minSpacing guides go to hOverlays, for node bounds, and spacing guides to
				// vOverlays, for segments and bends: type 4 at x plus the distance takes a moving
				// left side, type 8 at x minus it a right side.
				hOverlays.add(
					new OffsetGuide(
						(byte) 1,
						(byte) 4,
						new Point2(
							center.x + minSpacing,
							center.y),
						range0,
						range1, lineKey,
						0.4, minSpacing));

				hOverlays.add(
					new OffsetGuide(
						(byte) 1,
						(byte) 8,
						new Point2(
							center.x - minSpacing,
							center.y),
						range0,
						range1, lineKey,
						0.4, minSpacing));

			}

			if (spacing > 0) {
				vOverlays.add(
					new OffsetGuide(
						(byte) 1,
						(byte) 4,
						new Point2(
							center.x + spacing,
							center.y),
						range0,
						range1, lineKey,
						0.4, spacing));

				vOverlays.add(
					new OffsetGuide(
						(byte) 1,
						(byte) 8,
						new Point2(
							center.x - spacing,
							center.y),
						range0,
						range1, lineKey,
						0.4, spacing));

			}

			return;
		}

		// Horizontal counterpart: a segment fixed in y yields types 1 and 2 at its y and spacing
		// guides above and below it, with FALSE in the key.
		if (((a.y == b.y) && bothYFixed) && isAlignedH(line, a, b)) {
			Object lineKey =
				Context.createKey(line.getEdge(), Boolean.FALSE);
			Point2 center = new Point2((a.x + b.x) * 0.5, b.y);
			double range0 = Math.min(a.x, b.x) - gap;
			double range1 = Math.max(a.x, b.x) + gap;

			vOverlays.add(
				new PointGuide(
					(byte) 0, (byte) 1, center, lineKey, 0.2));

			vOverlays.add(
				new PointGuide(
					(byte) 0, (byte) 2, center, lineKey, 0.2));

			// Adds guide lines for spacing.
			if (minSpacing > 0) {
				hOverlays.add(
					new OffsetGuide(
						(byte) 0,
						(byte) 1,
						new Point2(
							center.x,
							center.y + minSpacing),
						range0,
						range1, lineKey,
						0.4, minSpacing));

				hOverlays.add(
					new OffsetGuide(
						(byte) 0,
						(byte) 2,
						new Point2(
							center.x,
							center.y - minSpacing),
						range0,
						range1, lineKey,
						0.4, minSpacing));

			}

			if (spacing > 0) {
				vOverlays.add(
					new OffsetGuide(
						(byte) 0,
						(byte) 1,
						new Point2(
							center.x,
							center.y + spacing),
						range0,
						range1, lineKey,
						0.4, spacing));

				vOverlays.add(
					new OffsetGuide(
						(byte) 0,
						(byte) 2,
						new Point2(
							center.x,
							center.y - spacing),
						range0,
						range1, lineKey,
						0.4, spacing));

			}

		}

	}

	/**
	 * Collects all snap candidates for the given mouse position and returns
	 * the snapped position.
	 */
	public Point2 snapPoint(final Point2 mouse) {
		// Before prepareLayout or after detach the mouse is returned as is.
		if (!laidOut) {
			return mouse;
		}

		List handles = new ArrayList();

		// Converts the pixel snap distance to world units: a snap distance of 8 at zoom 2 gives 4.
		double tol = getSnapDistance() / getView().getZoom();

		double dx, dy;

		// Step 1: positions from the horizontal and vertical sweeps
		collectSnaps(tol, hSweep, mouse.x, handles, true);

		collectSnaps(tol, vSweep, mouse.y, handles, false);

		// dx and dy are the total drag displacement from the origin, applied to every stored point
		// rather than added step by step.
		dx = mouse.x - getOrigin().x;
		dy = mouse.y - getOrigin().y;

		// Step 2: segment handles
		for (Iterator it = segments.iterator(); it.hasNext(); ) {
			Segment2 s = (Segment2) it.next();

			// Each movable segment is tested against the point guides and against the overlays
			// supplied by Connector.
			for (Iterator guides = vGuides.iterator();
					guides.hasNext(); ) {
				Overlay cr = (Overlay) guides.next();

				addSegmentHandle(s, dx, dy, tol, handles, cr);
			}

			for (Iterator guides = getOverlays().iterator();
					guides.hasNext(); ) {
				Overlay cr = (Overlay) guides.next();

				addSegmentHandle(s, dx, dy, tol, handles, cr);
			}

		}

		// Step 3: bounds of the moving nodes
		for (Iterator node = nodes.iterator(); node.hasNext(); ) {
			Node2 source = (Node2) node.next();
			Rectangle2D.Double bounds;

			// The cast is inside the try, so a lookup result of another type skips the node like
			// an exception does.
			try {
				bounds = (Rectangle2D.Double) routes.get(source);
			} catch (Exception ex) {
				continue;
			}

			if (bounds == null) {
				continue;
			}

			// Bounds are shifted by the full displacement; the NodeBounds wrapper built below only
			// feeds the painters and reads the item's own geometry.
			double minX = bounds.getX() + dx;
			double maxX = minX +
					bounds.getWidth();
			double minY = bounds.getY() + dy;
			double maxY =
				minY + bounds.getHeight();
			Item2 it = getView().getGraph().getItem(source);

			NodeBounds topNode = new NodeBounds(it);

			for (int i = 0; i < hGuides.size(); i++) {
				Overlay go = (Overlay) hGuides.get(i);

				addGuideHandle(go, topNode, mouse,
						minX, minY, maxX, maxY, tol, handles);
			}

			for (Iterator guides = getOverlays().iterator();
					guides.hasNext(); ) {
				Overlay cr = (Overlay) guides.next();

				addGuideHandle(cr, topNode, mouse,
						minX, minY, maxX, maxY, tol, handles);
			}

		}

		// Step 4: moving bends
		double clearance = this.clearance;
		// snapY also enables snapping moving bends onto guides here.
		boolean snapSelf = snapY;

		if (clearance > 0 || snapSelf) {
			for (Iterator it = endpoints.iterator(); it.hasNext(); ) {
				Endpoint aa = (Endpoint) it.next();
				Point2 bb = aa.getPoint();
				// Fixed axes keep their stored coordinate, moving ones add the displacement.
				boolean laidOut = aa.isXFixed();
				double refX =
					( (laidOut) ? bb.x :
					  (bb.x + dx) );
				boolean align = aa.isYFixed();
				double refY =
					( (align) ? bb.y :
					  (bb.y + dy) );

				// The stationary bend list is only consulted with a clearance above zero.
				List junctions =
					((clearance > 0) ?
					 this.junctions :
					 null);

				if (junctions != null && !junctions.isEmpty()) {
					// Squared distances avoid a square root: clearance 10 gives a limit of 100, so
					// a bend 3 to the right and 4 below the moved bend (25) qualifies.
					double limit = clearance * clearance;

					for (Iterator cursor = junctions.iterator();
							cursor.hasNext(); ) {
						Junction node = (Junction) cursor.next();
						double qx = node.getX();
						double qy = node.getY();
						double qdx = qx - refX;
						double qdy = qy - refY;

						double dist = qdx * qdx + qdy * qdy;

						if (!(dist < limit)) {
							continue;
						}

						// Shows crossmarks at close bends
						if (Math.abs(qdx) < 5) {
							// A nearby bend within 5 in x offers an x snap onto its own x,
							// weighted 0.1 over the squared distance so closer bends win; with the
							// distance 25 above the weight is 0.004, and the same holds in y.
							handles.add(
								Element2.create(
									0.1 / dist, new CrossMarker(qx, qy), true,
									mouse.x + qdx));
						}

						if (Math.abs(qdy) < 5) {
							handles.add(
								Element2.create(
									0.1 / dist, new CrossMarker(qx, qy), false,
									mouse.y + qdy));
						}

					}

				}

				// Without snapY a moving bend only gets clearance markers.
				if (!snapSelf) {
					continue;
				}

				for (Iterator guides = vGuides.iterator();
						guides.hasNext(); ) {
					Overlay cr = (Overlay) guides.next();

					addSnapHandle(cr, mouse, laidOut,
							align, refX, refY, handles);
				}

				for (Iterator guides = getOverlays().iterator();
						guides.hasNext(); ) {
					Overlay cr = (Overlay) guides.next();

					addSnapHandle(cr, mouse, laidOut,
							align, refX, refY, handles);
				}

			}

		}

		// Locks the movement to one axis when it is close to it
		if (snapped) {
			// The lock follows the axis with the smaller displacement and only within tol; when dx
			// is the smaller one but not within tol, no lock is tried at all.
			if (Math.abs(dx) < Math.abs(dy)) {
				if (Math.abs(dx) < tol) {
					// Weight 10 element whose painter draws a vertical line through the origin,
					// reaching 60 beyond the origin and the mouse, with a mark at the origin.
					Element2 vElement = new Element2(10.0, new Painter() {
						public void paint(Graphics2D d) {
							double y0 = Math.min(getOrigin().y, mouse.y);
							double y1 = Math.max(getOrigin().y, mouse.y);

							d.draw(new Line2D.Double(getOrigin().x, y0 - 60.0, getOrigin().x,
									y1 + 60.0));

							Overlay.drawMark(d, getOrigin().x,
									getOrigin().y);
						}

						public Rectangle getBounds() {
							double y0 = Math.min(getOrigin().y, mouse.y);
							double y1 = Math.max(getOrigin().y, mouse.y);

							return new Rectangle((int)
									(getOrigin().x - 10.0),
									(int) (y0 - 60.0 - 10.0), 20,
									(int) (y1 - y0 + 140.0));
						}

					}) {
						boolean active;

						public boolean isActive(Point2 start, Point2 current,
								byte modifiers) {
							// Reports the lock only when snap found the x bit of the modifiers
							// clear and the point sits on the origin's x but off its y.
							return (active &&
									((current.x == ConnectorRouter.this.getOrigin().x) &&
									 (current.y != ConnectorRouter.this.getOrigin().y)));
						}

						public byte snap(Point2 start, Point2D.Double current,
								byte modifiers) {
							// Records whether x was still unsnapped, forces current.x onto the
							// origin and returns the modifiers with the x bit set.
							active = (modifiers & 0x01) == 0x00;
							current.x =
								ConnectorRouter.this.getOrigin().x;

							return (byte) (0x01 | modifiers);
						}

					};

					handles.add(vElement);
				}
			} else if (Math.abs(dy) < tol) {
				// Horizontal lock with the same scheme, using the y bit 0x02 and the origin's y.
				Element2 hElement = new Element2(10.0, new Painter() {
					public void paint(Graphics2D d) {
						double x0 = Math.min(getOrigin().x, mouse.x);
						double x1 = Math.max(getOrigin().x, mouse.x);

						d.draw(new Line2D.Double(x0 - 60.0, getOrigin().y, x1 + 60.0,
								getOrigin().y));

						Overlay.drawMark(d, getOrigin().x,
								getOrigin().y);
					}

					public Rectangle getBounds() {
						double x0 = Math.min(getOrigin().x, mouse.x);
						double x1 = Math.max(getOrigin().x, mouse.x);

						return new Rectangle((int) (x0 - 60.0 - 10.0),
								(int) (getOrigin().y - 20.0),
								(int) (x1 - x0 + 130.0), 40);
					}

				}) {
					boolean active;

					public boolean isActive(Point2 start, Point2 current,
							byte modifiers) {
						return (active &&
								((current.x != ConnectorRouter.this.getOrigin().x) &&
								 (current.y == ConnectorRouter.this.getOrigin().y)));
					}

					public byte snap(Point2 start, Point2D.Double current,
							byte modifiers) {
						active = (modifiers & 0x02) == 0x00;
						current.y =
							ConnectorRouter.this.getOrigin().y;

						return (byte) (0x02 | modifiers);
					}

				};

				handles.add(hElement);
			}
		}

		// addPoints, from Connector, takes the collected candidates and returns the snapped point.
		return addPoints(handles, mouse);
	}

	/**
	 * Adds the snap of a moving bend to the given guide.
	 */
	private void addSnapHandle(Overlay overlay, Point2 mouse,
			boolean hSelect, boolean vSelect, double refX, double refY,
			List result) {
		// hSelect and vSelect carry the bend's x and y fixedness. A horizontal guide can only move
		// a bend whose y moves and whose x lies within the guide range.
		if (overlay.getOrientation() == 0x00) {
			if (vSelect || !(overlay.getMin() <= refX) || !(overlay.getMax() >= refX)) {
				return;
			}

			// The threshold here is a fixed 5 world units rather than tol, and the weight is a
			// flat 0.1.
			double diff = overlay.getPoint().y - refY;

			if (!(Math.abs(diff) < 5)) {
				return;
			}

			result.add(Element2.create(0.1, overlay, false, mouse.y + diff));
			return;
		}

		// A vertical guide acts on a bend whose x moves and whose y lies within the guide range.
		if (!hSelect && overlay.getMin() <= refY && overlay.getMax() >= refY) {
			double diff = overlay.getPoint().x - refX;

			if (Math.abs(diff) < 5) {
				result.add(Element2.create(0.1, overlay, true, mouse.x + diff));
			}

		}

	}

	/**
	 * Adds the snap of the moving node bounds to the given guide.
	 */
	private void addGuideHandle(Overlay overlay, Rectangle2D n, Point2 mouse,
			double minX, double minY, double maxX, double maxY, double tol,
			List result) {
		double diff;
		double abs;
		Painter painter;

		// The guide type picks which edge of the shifted bounds is compared: 16 the centre, 1 the
		// top, 2 the bottom, 4 the left and 8 the right; other types add nothing. The bounds must
		// overlap the guide range strictly across the guide.
		switch (overlay.getType()) {
			case 16:
				// center of the node
				if (overlay.getOrientation() == 1) {
					if (!(minY < overlay.getMax()) || !(maxY > overlay.getMin())) {
						return;
					}

					diff = overlay.getPoint().x - (minX + maxX) * 0.5;
					abs = Math.abs(diff);

					if (!(abs < tol)) {
						return;
					}

					// Guides that implement RectPainter get a painter tied to the moving node's
					// item; others paint themselves.
					painter = ((overlay instanceof RectPainter) ? ((RectPainter)
							  overlay).createPainter(n) :
							  overlay);

					// Weight grows as the distance shrinks: tol 10, distance 4 and guide weight
					// 0.9 give 5.4. The value is the mouse moved by diff, so the compared edge
					// lands on the guide.
					result.add(
						Element2.create((tol - abs) * overlay.getWeight(), painter, true, mouse.x + diff,
								overlay.getKey()));
					return;
				}

				// Horizontal centre guide: needs x overlap and compares the centre y.
				if (minX < overlay.getMax() && maxX > overlay.getMin()) {
					diff = overlay.getPoint().y - (minY + maxY) * 0.5;
					abs = Math.abs(diff);

					if (abs < tol) {
						painter = ((overlay instanceof RectPainter) ? ((RectPainter)
								  overlay).createPainter(n) :
								  overlay);

						result.add(
							Element2.create((tol - abs) * overlay.getWeight(), painter, false, mouse.y + diff,
									overlay.getKey()));
					}
				}

				return;
			case 1:
				// top of the node
				if (!(minX < overlay.getMax()) || !(maxX > overlay.getMin())) {
					return;
				}

				diff = overlay.getPoint().y - minY;
				abs = Math.abs(diff);

				if (!(abs < tol)) {
					return;
				}

				painter = ((overlay instanceof RectPainter) ? ((RectPainter)
						  overlay).createPainter(n) :
						  overlay);

				result.add(
					Element2.create((tol - abs) * overlay.getWeight(), painter, false, mouse.y + diff,
							overlay.getKey()));
				return;
			case 8:
				// right side of the node
				if (!(minY < overlay.getMax()) || !(maxY > overlay.getMin())) {
					return;
				}

				diff = overlay.getPoint().x - maxX;
				abs = Math.abs(diff);

				if (!(abs < tol)) {
					return;
				}

				painter = ((overlay instanceof RectPainter) ? ((RectPainter)
						  overlay).createPainter(n) :
						  overlay);

				result.add(
					Element2.create((tol - abs) * overlay.getWeight(), painter, true, mouse.x + diff,
							overlay.getKey()));
				return;
			case 2:
				// bottom of the node
				if (!(minX < overlay.getMax()) || !(maxX > overlay.getMin())) {
					return;
				}

				diff = overlay.getPoint().y - maxY;
				abs = Math.abs(diff);

				if (!(abs < tol)) {
					return;
				}

				painter = ((overlay instanceof RectPainter) ? ((RectPainter)
						  overlay).createPainter(n) :
						  overlay);

				result.add(
					Element2.create((tol - abs) * overlay.getWeight(), painter, false, mouse.y + diff,
							overlay.getKey()));
				return;
			case 4:
				// left side of the node
				if (minY < overlay.getMax() && maxY > overlay.getMin()) {
					diff = overlay.getPoint().x - minX;
					abs = Math.abs(diff);

					if (abs < tol) {
						painter = ((overlay instanceof RectPainter) ? ((RectPainter)
								  overlay).createPainter(n) :
								  overlay);

						result.add(
							Element2.create((tol - abs) * overlay.getWeight(), painter, true, mouse.x + diff,
									overlay.getKey()));
					}
				}

				return;
			default:
				return;
		}

	}

	private void addSegmentHandle(Segment2 segment,
			double dx, double dy, double tol, List hit, Overlay c) {
		// Element2.NONE marks a miss and is not added.
		Element2 element =
			segment.snapTo(c,
					getOrigin(), dx, dy, tol);

		if (element != Element2.NONE) {
			hit.add(element);
		}

	}

	/**
	 * Adds the crossings of the sweep that lie closest to the given value
	 * and within the tolerance.
	 */
	private void collectSnaps(
		double tol,
		SweepTree sweep,
		double value,
		List result,
		boolean hSelect) {
		// An empty sweep gives no candidates.
		if (sweep.size() == 0) {
			return;
		}

		// lower is the last crossing at or below value and upper the one after it; a missing
		// neighbour counts as infinitely far.
		SweepTree.Node lower = sweep.floor(new Crossing(value, null, null));
		SweepTree.Node upper = ((lower != null) ? lower.next() : sweep.first());

		double lowerValue = ((lower != null) ?
				((Crossing) lower.getValue()).value : Double.POSITIVE_INFINITY);
		double upperValue = ((upper != null) ?
				((Crossing) upper.getValue()).value : Double.POSITIVE_INFINITY);

		double lowerDiff = lowerValue - value;
		double upperDiff = upperValue - value;
		Crossing closest;

		// The nearer neighbour within tol wins, lower on a tie. Example: crossings 70 and 73,
		// value 71 and tol 4 give diffs -1 and 2, so 70 wins.
		if (Math.abs(lowerDiff) < tol) {
			if (Math.abs(upperDiff) < Math.abs(lowerDiff)) {
				closest = (Crossing) upper.getValue();
			} else {
				closest = (Crossing) lower.getValue();
			}

		} else if (Math.abs(upperDiff) < tol) {
			closest = (Crossing) upper.getValue();
		} else {
			closest = null;
		}

		if (closest == null) {
			return;
		}

		// Every crossing sharing the winning value becomes a candidate, walking forward from upper
		// and backward from lower, since several segments can line up at the same mouse
		// coordinate.
		for (; upper != null &&
				((Crossing) upper.getValue()).value == closest.value;
				upper = upper.next()) {
			result.add(((Crossing) upper.getValue()).createElement(hSelect));
		}

		for (; lower != null &&
				((Crossing) lower.getValue()).value == closest.value;
				lower = lower.previous()) {
			result.add(((Crossing) lower.getValue()).createElement(hSelect));
		}

	}

	/**
	 * Adds the box guides of one node when isAlignedLeft accepts its item.
	 */
	protected void addNodeHandlesFor(Node2 node, Collection overlays, Collection points) {
		Item2 it = getView().getGraph().getItem(node);

		if (isAlignedLeft(it)) {
			addNodeHandles(node, it, overlays, points);
		}
	}

	/**
	 * Position, fixed axes and size of one object for grid snapping; each position is the stored
	 * point plus the drag displacement on the free axes.
	 */
	private static class NodeSlot {
		private boolean fixedX;
		private boolean fixedY;
		private Point2 point;
		private double width;
		private double height;

		public NodeSlot(
				Point2 first,
				boolean fixedX,
				boolean fixedY,
				double width,
				double height) {
			this.point = first;
			this.fixedX = fixedX;
			this.fixedY = fixedY;
			this.width = width;
			this.height = height;
		}

		public NodeSlot(
				Point2 first,
				double width,
				double height) {
			this(first, false, false, width, height);
		}

		public boolean isFixedY() {
			return fixedY;
		}

		public boolean isFixedX() {
			return fixedX;
		}

		public double getWidth() {
			return width;
		}

		public double getHeight() {
			return height;
		}

		public Point2 position(
				double dx,
				double dy) {
			return new Point2(x(dx), y(dy));
		}

		/**
		 * Returns the offset to the nearest grid point; a fixed coordinate
		 * that is off the grid gets Double.MAX_VALUE.
		 */
		public Offset2 gridOffset(
				double grid,
				double dx,
				double dy) {
			// A fixed axis cannot move onto the grid, so an off-grid fixed coordinate becomes
			// unreachable with MAX_VALUE; one exactly on the grid keeps 0.
			double nx = gridDelta(x(dx), grid);

			if (isFixedX() && Math.abs(nx) > 0) {
				nx = Double.MAX_VALUE;
			}

			double qy = gridDelta(y(dy), grid);

			if (isFixedY() && Math.abs(qy) > 0) {
				qy = Double.MAX_VALUE;
			}

			return new Offset2(nx, qy);
		}

		public double maxGridDistance(
				double grid,
				double dx,
				double dy) {
			Offset2 off = gridOffset(grid, dx, dy);

			return Math.max(Math.abs(
					off.getDx()), Math.abs(off.getDy()));
		}

		public double minGridDistance(
				double grid,
				double dx,
				double dy) {
			Offset2 off = gridOffset(grid, dx, dy);

			// The minimum ignores a MAX_VALUE axis, so an object fixed off the grid in one axis
			// still ranks by its other axis.
			return Math.min(Math.abs(
					off.getDx()), Math.abs(off.getDy()));
		}

		final double x(double dx) {
			return (isFixedX()) ? point.x : (point.x + dx);
		}

		final double y(double dy) {
			return (isFixedY()) ? point.y : (point.y + dy);
		}

		private static double gridDelta(double value, double cell) {
			// Rounds to the nearest multiple of cell and returns the signed step to it: value 23
			// with cell 10 gives -3, and value 25 gives 5 because halves round up.
			return Math.floor(value / cell + 0.5) * cell -
					value;
		}

	}

	/**
	 * Snaps the moving objects to the grid of the view.
	 */
	private static class NodeMover extends Element2 {
		private View2 view;
		private double tolerance;
		private Point2 origin;
		private List items;
		/**
		 * Objects found exactly on the grid by the last isActive call; the painter reads this list
		 * when it paints.
		 */
		private List snappedItems;

		public NodeMover(
				double priority,
				View2 view,
				double tolerance,
				Point2 point,
				List shifts) {
			super(priority);

			// createHandles returns null instead of building a mover when nothing moves, so it
			// never passes an empty list.
			if (shifts.isEmpty()) {
				throw new IllegalArgumentException("movingObjects is empty.");
			}

			this.view = view;
			this.tolerance = tolerance;
			this.origin = point;
			this.items = shifts;
			this.snappedItems = new ArrayList();
		}

		public byte snap(Point2 start, Point2D.Double current,
				byte modifiers) {
			// Offsets are computed for the total displacement from the drag origin.
			Offset2 off = nearestOffset(current.x -
					origin.x, current.y -
					origin.y);

			double offXAbs = Math.abs(
					off.getDx());
			double offYAbs = Math.abs(
					off.getDy());
			// limit turns the pixel tolerance into world units: tolerance 10 at zoom 2 gives 5.
			// The returned byte has bit 0x01 when x was changed and 0x02 when y was, the same bits
			// Endpoint uses.
			double limit =
					tolerance / view.getZoom();

			if (Math.max(offXAbs, offYAbs) < limit) {
				current.x += off.getDx();
				current.y += off.getDy();

				return (byte) 3;
			} else if (offXAbs < limit) {
				current.x += off.getDx();

				return (byte) 1;
			} else if (offYAbs < limit) {
				current.y += off.getDy();

				return (byte) 2;
			} else {
				return (byte) 0;
			}

		}

		/**
		 * Returns the grid offset of the object that lies closest to a grid
		 * point for the given movement.
		 */
		private Offset2 nearestOffset(double dx,
				double dy) {
			double minDist = Double.MAX_VALUE;
			double minDist2 = Double.MAX_VALUE;
			NodeSlot node = null;
			NodeSlot node2 = null;
			double grid = view.getGridSize();

			// Keeps the object with the smallest minGridDistance, and the next one, in a single
			// pass.
			for (int i = 0; i < items.size(); i++) {
				NodeSlot cur =
					(NodeSlot) items.get(i);
				double dist = cur.minGridDistance(grid, dx, dy);

				if (dist < minDist) {
					minDist2 = minDist;
					minDist = dist;
					node2 = node;
					node = cur;
				} else if (dist < minDist2) {
					minDist2 = dist;
					node2 = cur;
				}

			}

			if (node == null) {
				return new Offset2(Double.MAX_VALUE, Double.MAX_VALUE);
			}

			// Both returned components come from the closest object's gridOffset, so a MAX_VALUE
			// component there stays beyond snap's limit.
			Offset2 offsetVector =
				node.gridOffset(grid, dx, dy);

			if (node2 == null) {
				return offsetVector;
			}

			double dx1 = offsetVector.getDx();
			double dy1 = offsetVector.getDy();

			offsetVector =
				node.gridOffset(grid, dx, dy);

			if ((offsetVector.getDx() < Double.MAX_VALUE) &&
					node.isFixedX()) {
				dx1 = offsetVector.getDx();
			}

			if ((offsetVector.getDy() < Double.MAX_VALUE) &&
					node.isFixedY()) {
				dy1 = offsetVector.getDy();
			}

			return new Offset2(dx1, dy1);
		}

		/**
		 * Collects the objects that lie on the grid for the given position
		 * and tells whether there are any.
		 */
		public boolean isActive(Point2 old, Point2 current,
				byte modifiers) {
			// Clears the previous result; an object counts only when both coordinates land exactly
			// on grid points, fixed ones included.
			snappedItems.clear();

			double dx = current.x -
					origin.x;
			double dy = current.y -
					origin.y;
			double grid = view.getGridSize();

			for (int i = 0; i < items.size(); i++) {
				NodeSlot cur =
					(NodeSlot) items.get(i);

				double dist = cur.maxGridDistance(grid, dx, dy);

				if (dist == 0) {
					snappedItems.add(cur);
				}
			}

			return !snappedItems.isEmpty();
		}

		public Painter getPainter(Connector connector,
				final Point2 current) {
			// Draws, for each snapped object, a 3 by 3 pattern of small crosses around its
			// position, spaced half its size plus 15 units apart.
			return new Painter() {
				private static final double MARGIN_X = 15;
				private static final double MARGIN_Y = 15;
				private int radius = 1;

				private int markSize = 3;
				private float strokeWidth = 2.0f;

				public void paint(Graphics2D d) {
					Stroke oldStroke =
						d.getStroke();

					d.setStroke(new BasicStroke(strokeWidth));

					// shiftsOf returns the live list, so the marks follow the latest isActive
					// call.
					for (int i = 0; i < shiftsOf(NodeMover.this).size(); i++) {
						NodeSlot cur =
							(NodeSlot) shiftsOf(NodeMover.this).get(
								i);
						Point2 centre =
							cur.position(current.x -
									originOf(NodeMover.this).x, current.y -
									originOf(NodeMover.this).y);

						double cellX = centre.getX();
						double cellY = centre.getY();
						double dx =
							(cur.getWidth() / 2.0) + MARGIN_X;
						double dy =
							(cur.getHeight() / 2.0) + MARGIN_Y;

						// Draws grid marks around the object.
						for (int x = -radius;
								x <= radius; x++) {
							int xpos = (int) (cellX + (x * dx));

							for (int y = -radius;
									y <= radius; y++) {
								int ypos = (int) (cellY + (y * dy));

								d.drawLine(xpos, ypos - markSize, xpos, ypos +
										markSize);

								d.drawLine(xpos - markSize, ypos, xpos +
										markSize, ypos);
							}
						}
					}

					d.setStroke(oldStroke);
				}

				public Rectangle getBounds() {
					// The bounds are the union of one rectangle per snapped object, grown by the
					// mark size.
					Rectangle result =
						new Rectangle();

					for (int i = 0; i < shiftsOf(NodeMover.this).size(); i++) {
						NodeSlot cur =
							(NodeSlot) shiftsOf(NodeMover.this).get(
								i);
						Point2 centre =
							cur.position(current.x -
									originOf(NodeMover.this).x, current.y -
									originOf(NodeMover.this).y);

						int xpos = (int) (centre.getX() -
								radius * cur.getWidth() / 2.0 - MARGIN_X);
						int ypos = (int) (centre.getY() -
								radius * cur.getHeight() / 2.0 - MARGIN_Y);
						int width =
							(int) ((radius + 1) * cur.getWidth() + 2 * markSize);
						int height =
							(int) ((radius + 1) * cur.getHeight() + 2 * markSize);
						Rectangle bounds = new Rectangle(xpos - markSize, ypos - markSize, width,
								height);

						bounds.grow(markSize, markSize);

						if (result.getWidth() < 0) {
							result = bounds;
						} else {
							result = result.union(bounds);
						}

					}

					return result;
				}

			};

		}

		/**
		 * Static accessors that let the anonymous painter reach the enclosing mover's list and
		 * origin.
		 */
		static List shiftsOf(NodeMover f1) {
			return f1.snappedItems;
		}

		static Point2 originOf(NodeMover f1) {
			return f1.origin;
		}

	}

	/**
	 * A node border in sweepSnap: value is the border position along the sweep, low and high its
	 * extent across it, and opening marks the left or top border.
	 */
	private static class IntervalSlot extends SortKey {
		final double low;
		final boolean opening;
		final double high;

		public IntervalSlot(double aa, double bb,
				double cc, boolean cEndpoint) {
			super(aa);
			this.low = bb;
			this.high = cc;
			this.opening = cEndpoint;
		}

	}

	/**
	 * Paints a plus sign reaching 3 units each way around a bend; its bounds are rounded outward
	 * to whole pixels.
	 */
	private static class CrossMarker implements Painter {
		private static final int SIZE = 3;

		final double x;
		final double y;

		CrossMarker(double x, double y) {
			this.x = x;
			this.y = y;
		}

		public void paint(Graphics2D d) {
			Line2D.Double ln =
				new Line2D.Double(x - SIZE, y, x +
						SIZE, y);

			d.draw(ln);
			ln.setLine(x, y - SIZE, x, y + SIZE);
			d.draw(ln);
		}

		public Rectangle getBounds() {
			int ax = (int) Math.floor(x - SIZE);
			int ax2 = (int) Math.ceil(x + SIZE);
			int by = (int) Math.floor(y - SIZE);
			int by2 = (int) Math.ceil(y + SIZE);

			return new Rectangle(ax, by, ax2 - ax,
					by2 - by);
		}

	}

	/**
	 * One end of a guide in sweepSnap: value is its min or max along the sweep, coordinate its
	 * position across it and the sweep tree key, position its anchor along the sweep, start links
	 * an end entry to its start, and node is the tree entry while active.
	 */
	private static class EdgeSlot extends SortKey {
		final Overlay guide;
		final double coordinate;
		final double position;
		final EdgeSlot start;
		SweepTree.Node node;

		public EdgeSlot(Overlay key, double aa,
				double bb, double cc, EdgeSlot rVertex) {
			super(aa);
			this.guide = key;
			this.coordinate = bb;
			this.position = cc;
			this.start = rVertex;
		}

	}

	/**
	 * A moving or fixed bend; moveBy writes the displaced position back to its junction.
	 */
	public static final class PortEnd extends Endpoint {
		private Junction junction;

		public PortEnd(Junction port, Point2 b,
				byte c) {
			super(b, c);
			junction = port;
		}

		public Junction getJunction() {
			return junction;
		}

		/**
		 * Fixed axes keep the stored coordinate; dx and dy are total displacements from the stored
		 * point, so repeated calls do not accumulate.
		 */
		public void moveBy(double dx, double dy) {
			junction.setLocation(x(dx), y(dy));
		}

	}

	/**
	 * Base of all ends: point is the location when the endpoint was built, and every derived
	 * position adds the displacement only on the axes its flags free.
	 */
	public abstract static class Endpoint {
		final byte flags;
		final Point2 point;

		protected Endpoint(Point2 point, byte flags) {
			this.point = point;
			this.flags = flags;
		}

		public final Point2 getPoint() {
			return point;
		}

		/**
		 * An end is free only with both bits, 0x03.
		 */
		public final boolean isFree() {
			return ((flags & 0x03) == 0x03);
		}

		public final boolean isYFixed() {
			return ((flags & 0x02) == 0x00);
		}

		public final boolean isXFixed() {
			return ((flags & 0x01) == 0x00);
		}

		final Point2 moved(double dx, double dy) {
			return new Point2(x(dx), y(dy));
		}

		/**
		 * Example: point x 80 with bit 0x01 set and dx -30 gives 50; without the bit the result
		 * stays 80.
		 */
		final double x(double dx) {
			return ((flags & 0x01) == 0x00) ? point.x :
					(point.x + dx);
		}

		final double y(double dy) {
			return ((flags & 0x02) == 0x00) ? point.y :
					(point.y + dy);
		}

		public abstract void moveBy(double dx, double dy);

	}

	/**
	 * A port end; moveBy turns the displaced position into an offset from the centre of the item
	 * the port belongs to.
	 */
	public static class ConnectorEnd extends Endpoint {
		private PortRef portRef;

		public ConnectorEnd(PortRef switchboard,
				Point2 b, byte c) {
			super(b, c);
			this.portRef = switchboard;
		}

		public PortRef getPort() {
			return portRef;
		}

		public void moveBy(double dx, double dy) {
			Line f = portRef.getLine();
			Item2 item;

			// Identity with the source port picks the source item; any other port is treated as
			// the target end.
			if (f.getSourcePort() == portRef) {
				item = f.getSourceItem();
			} else {
				item = f.getTargetItem();
			}

			double originX = item.getCenterX();
			double originY = item.getCenterY();

			// Example: item centre (100, 50), stored point (120, 50), both bits set and moveBy(5,
			// -3) store the offset (25, -3).
			portRef.setOffset(x(dx) - originX,
					y(dy) - originY);
		}

	}

	/**
	 * A sweep entry: value is the mouse coordinate at which the segment from first, fixed in that
	 * axis, to second, moving in it, becomes axis-parallel; crossings sort by value.
	 */
	static final class Crossing implements Comparable {
		final double value;
		private final Endpoint first;
		private final Endpoint second;

		public int compareTo(Object o) {
			return ListSorter.compare(value,
					((Crossing) o).value);
		}

		protected Crossing(double x, Endpoint b, Endpoint c) {
			this.value = x;
			this.first = b;
			this.second = c;
		}

		public Painter getPainter() {
			return null;
		}

		/**
		 * The candidate snaps to value with weight 0.5; its painter draws the segment between both
		 * ends moved by the current displacement, and its bounds add 10 units of slack.
		 */
		public Element2 createElement(boolean hSelect) {
			return new Element2.AxisElement(0.5, null, hSelect, value, null) {
				public Painter getPainter(Connector connector, Point2 current) {
					double dx = current.x - connector.getOrigin().x;
					double dy = current.y - connector.getOrigin().y;
					final Point2 from = Crossing.this.first.moved(dx, dy);
					final Point2 to = Crossing.this.second.moved(dx, dy);

					return new Painter() {
						public void paint(Graphics2D d) {
							d.draw(new Line2D.Double(from.x, from.y, to.x, to.y));
						}

						public Rectangle getBounds() {
							Rectangle r = new Line2D.Double(from.x, from.y, to.x, to.y).getBounds();

							r.grow(10, 10);

							return r;
						}
					};
				}
			};
		}

	}

	/**
	 * Read-only rectangle view of an item for guide painters: the four getters read the item on
	 * each call, setRect does nothing and the other abstract methods return fixed values.
	 */
	static final class NodeBounds extends Rectangle2D {
		private final Item2 item;

		protected NodeBounds(Item2 it) {
			this.item = it;
		}

		public Rectangle2D createIntersection(Rectangle2D rectangle2D) {
			return null;
		}

		public Rectangle2D createUnion(Rectangle2D rectangle2D) {
			return null;
		}

		public int outcode(double v1, double v2) {
			return 0;
		}

		public void setRect(double v1, double v2, double v3, double v4) {
		}

		public double getHeight() {
			return item.getHeight();
		}

		public double getWidth() {
			return item.getWidth();
		}

		public double getX() {
			return item.getX();
		}

		public double getY() {
			return item.getY();
		}

		public boolean isEmpty() {
			return false;
		}

	}

	/**
	 * A guide at one point; as a RectPainter it draws a line from its point to the matching spot
	 * on a node rectangle.
	 */
	private static class PointGuide extends Overlay implements RectPainter {
		PointGuide(
				byte axis, byte align,
				Point2 dot, double minX, double maxX, Object key,
				double opacity) {
			super(axis, align, dot, minX, maxX, key, opacity);
		}

		PointGuide(
				byte axis, byte align,
				Point2 dot, Object key, double opacity) {
			super(axis, align, dot, key, opacity);
		}

		public Painter createPainter(final Rectangle2D n) {
			return new Painter() {
				public void paint(Graphics2D d) {
					paintFor(d, n);
				}

				public Rectangle getBounds() {
					return getBoundsFor(n);
				}

			};

		}

		/**
		 * The far end is the node's centre x for top and bottom guides, its centre y for side
		 * guides, and follows the orientation for centre guides; the rectangle spans both points
		 * plus 22.
		 */
		protected Rectangle getBoundsFor(Rectangle2D n) {
			double px = getPoint().x;
			double py = getPoint().y;
			double tx = px;
			double ty = py;

			switch (getType()) {
				case 1:
				case 2:
					tx = n.getCenterX();
					break;

				case 4:
				case 8:
					ty = n.getCenterY();
					break;

				default:
					if (getOrientation() == 0) {
						tx = n.getCenterX();
					} else {
						ty = n.getCenterY();
					}

					break;
			}

			Rectangle r = new Rectangle((int) px,
					(int) py, 0,
					0);

			r.add(tx, ty);
			r.grow(22, 22);

			return r;
		}

		protected void paintFor(Graphics2D d, Rectangle2D n) {
			double px = getPoint().x;
			double py = getPoint().y;
			double tx = px;
			double ty = py;
			boolean horizontal;

			switch (getType()) {
				case 1:
				case 2:
					tx = n.getCenterX();
					horizontal = true;
					break;

				case 4:
				case 8:
					ty = n.getCenterY();
					horizontal = false;
					break;

				default:
					if (getOrientation() == 0) {
						tx = n.getCenterX();
						horizontal = true;
					} else {
						ty = n.getCenterY();
						horizontal = false;
					}

					break;
			}

			// The line reaches 20 beyond both points, and both ends get a mark.
			if (horizontal) {
				d.draw(
						new Line2D.Double(Math.min(px, tx) - 20, py,
								Math.max(px, tx) + 20, ty));
			} else {
				d.draw(
						new Line2D.Double(px, Math.min(py, ty) - 20,
								tx, Math.max(py, ty) + 20));
			}

			drawMark(d, px, py);
			drawMark(d, tx, ty);
		}

	}

	/**
	 * Equal-gap guide outside a node pair: start and end are the borders of the existing gap, and
	 * extent is the outer border of the node beside which the moving node is placed.
	 */
	private static class ShiftedGuide extends AlignedGuide {
		private final double extent;

		public ShiftedGuide(
				byte axis,
				byte align,
				Point2 dot,
				double minX,
				double maxX,
				Object key,
				double opacity,
				double posA,
				double posB,
				double posC) {
			super(axis, align, dot, minX, maxX, key, opacity, posA, posB);
			this.extent = posC;
		}

		public Painter createPainter(final Rectangle2D n) {
			return new Painter() {
				public void paint(Graphics2D d) {
					paintFor(d, n);
				}

				public Rectangle getBounds() {
					return getBoundsFor(n);
				}

			};

		}

		/**
		 * Bounds cover the same lines, across from the smallest to the largest of extent, side,
		 * start and end, plus 20 on all sides.
		 */
		public Rectangle getBoundsFor(Rectangle2D n) {
			if (getOrientation() == 0) {
				double minY = Math.min(n.getX(), getMin()) - 8.0;
				double maxY = Math.max(n.getX(), getPoint().x);
				double side = getType() == 1 ? n.getY() : n.getY() + n.getHeight();
				Rectangle2D.Double n2 = new Rectangle2D.Double(
						Math.min(minY, maxY),
						Math.min(Math.min(extent, side), Math.min(start, end)),
						Math.abs(maxY - minY), 0.0);

				n2.height = Math.max(Math.max(extent, side), Math.max(start, end)) - n2.y;

				Rectangle r = n2.getBounds();

				r.grow(20, 20);

				return r;
			}

			double side = getType() == 4 ? n.getX() : n.getX() + n.getWidth();
			double minX = Math.min(n.getY(), getMin()) - 8.0;
			double maxX = Math.max(n.getY(), getPoint().y);
			Rectangle2D.Double n2 =
				new Rectangle2D.Double(Math.min(Math.min(extent, side), Math.min(start, end)),
						Math.min(minX, maxX), 0.0,
						Math.abs(maxX - minX));

			n2.width = Math.max(Math.max(extent, side), Math.max(start, end)) - n2.x;

			Rectangle r = n2.getBounds();

			r.grow(20, 20);

			return r;
		}

		/**
		 * Draws cross lines at both gap borders, the outer border and the moving node's facing
		 * side (top or left for types 1 and 4, otherwise bottom or right), with arrows across the
		 * existing gap and the new one.
		 */
		public void paintFor(Graphics2D d, Rectangle2D n) {
			double from;
			double to;
			double side;

			if (getOrientation() == 0) {
				// The lines run from the lesser of the node edge and the guide min, 8 further out,
				// to the greater of the node edge and the guide point.
				from = Math.min(n.getX(), getMin()) - 8.0;
				to = Math.max(n.getX(), getPoint().x);
				side = getType() == 1 ? n.getY() : n.getY() + n.getHeight();
			} else {
				side = getType() == 4 ? n.getX() : n.getX() + n.getWidth();
				from = Math.min(n.getY(), getMin()) - 8.0;
				to = Math.max(n.getY(), getPoint().y);
			}

			if (getOrientation() == 0) {
				d.draw(new Line2D.Double(from, start, to, start));

				d.draw(new Line2D.Double(from, end, to, end));

				d.draw(new Line2D.Double(from, extent, to, extent));

				d.draw(new Line2D.Double(from, side, to, side));

				Connector.drawArrow(d, from, start, from, end);

				Connector.drawArrow(d, from, extent, from, side);
				return;
			}

			d.draw(new Line2D.Double(start, from, start, to));

			d.draw(new Line2D.Double(end, from, end, to));

			d.draw(new Line2D.Double(extent, from, extent, to));

			d.draw(new Line2D.Double(side, from, side, to));

			Connector.drawArrow(d, start, from, end, from);

			Connector.drawArrow(d, extent, from, side, from);
		}

	}

	/**
	 * A point guide placed a fixed distance from the border that created it; offset is that
	 * distance.
	 */
	private static class OffsetGuide extends PointGuide {
		private final double offset;

		OffsetGuide(
				byte axis,
				byte align,
				Point2 dot, double minX, double maxX, Object key,
				double opacity, double offset) {
			super(axis, align, dot, minX, maxX, key, opacity);
			this.offset = offset;
		}

		/**
		 * Bounds grow by the offset so the arrow back to the border stays inside.
		 */
		protected Rectangle getBoundsFor(Rectangle2D n) {
			Rectangle r = super.getBoundsFor(n);

			r.grow((int) offset, (int) offset);

			return r;
		}

		protected void paintFor(Graphics2D d, Rectangle2D n) {
			Point2 it = getPoint();

			// Each type draws an arrow from the guide across the offset back to the originating
			// border, at the middle of the overlap between guide range and node, plus a line along
			// that border to the guide point.
			switch (getType()) {
				case 1: {
					double x0 = Math.max(getMin(), n.getX());
					double x1 = Math.min(getMax(), n.getX() +
							n.getWidth());

					Connector.drawArrow(d, (x0 + x1) * 0.5, it.y,
							(x0 + x1) * 0.5, it.y - offset);

					d.draw(new Line2D.Double(it.x, it.y - offset, (x0 + x1) *
							0.5, it.y - offset));

					break;

				}

				case 2: {
					double x0 = Math.max(getMin(), n.getX());
					double x1 = Math.min(getMax(), n.getX() +
							n.getWidth());

					Connector.drawArrow(d, (x0 + x1) * 0.5, it.y,
							(x0 + x1) * 0.5, it.y + offset);

					d.draw(new Line2D.Double(it.x, it.y + offset, (x0 + x1) *
							0.5, it.y + offset));

					break;

				}

				case 4: {
					double y0 = Math.max(getMin(), n.getY());
					double y1 = Math.min(getMax(), n.getY() +
							n.getHeight());

					Connector.drawArrow(d, it.x, (y0 + y1) *
							0.5, it.x - offset, (y0 + y1) *
							0.5);

					d.draw(new Line2D.Double(it.x - offset, it.y, it.x -
							offset, (y0 + y1) * 0.5));

					break;

				}

				case 8: {
					double y0 = Math.max(getMin(), n.getY());
					double y1 = Math.min(getMax(), n.getY() +
							n.getHeight());

					Connector.drawArrow(d, it.x, (y0 + y1) *
							0.5, it.x + offset, (y0 + y1) *
							0.5);

					d.draw(new Line2D.Double(it.x + offset, it.y, it.x +
							offset, (y0 + y1) * 0.5));

					break;

				}

				default:
					break;
			}

		}

	}

	/**
	 * Gap-centring guide: start and end are the two borders of the gap between a node pair.
	 */
	private static class AlignedGuide extends Overlay implements RectPainter {
		protected final double start;
		protected final double end;

		public AlignedGuide(byte axis, byte align, Point2 dot,
				double rangeA, double rangeB, Object key,
				double opacity, double posA, double posB) {
			super(axis, align, dot, rangeA, rangeB, key,
					opacity);
			this.start = posA;
			this.end = posB;
		}

		public Painter createPainter(final Rectangle2D n) {
			return new Painter() {
				public void paint(Graphics2D d) {
					paintFor(d, n);
				}

				public Rectangle getBounds() {
					return getBoundsFor(n);
				}

			};

		}

		/**
		 * Across the guide the run covers the gap borders and the node's two sides; along it, it
		 * starts 8 beyond the guide range on the node's side and ends at the guide point or node
		 * edge nearer to it, plus 20 all round.
		 */
		public Rectangle getBoundsFor(Rectangle2D n) {
			double x0;
			double x1;

			if (getOrientation() == 0) {
				// Whether the node centre lies before the guide point decides if the run starts
				// below the guide min or beyond the guide max.
				if (n.getCenterX() < getPoint().x) {
					x0 = Math.min(n.getX(), getMin()) - 8.0;
					x1 = Math.max(n.getX(), getPoint().x);
				} else {
					x1 = Math.min(n.getX() + n.getWidth(),
							getPoint().x);
					x0 = Math.max(n.getX() + n.getWidth(), getMax()) +
							8.0;
				}

				double minY = start;
				double maxY = end;
				double minX = n.getY();
				double maxX = minX + n.getHeight();
				Rectangle2D.Double n2 = new Rectangle2D.Double(Math.min(x0, x1),
						Math.min(Math.min(minX, maxX), Math.min(minY, maxY)),
						Math.abs(x1 - x0), 0.0);

				n2.height = Math.max(Math.max(minX, maxX),
						Math.max(minY, maxY)) - n2.y;

				Rectangle r = n2.getBounds();

				r.grow(20, 20);

				return r;
			} else {
				double minY = start;
				double maxY = end;
				double minX = n.getX();
				double maxX = n.getX() + n.getWidth();
				double y0;
				double y1;

				if (n.getCenterY() < getPoint().y) {
					y0 = Math.min(n.getY(), getMin()) - 8.0;
					y1 = Math.max(n.getY(), getPoint().y);
				} else {
					y1 = Math.min(n.getY() + n.getHeight(),
							getPoint().y);
					y0 =
						Math.max(n.getY() + n.getHeight(), getMax()) + 8.0;
				}

				Rectangle2D.Double n2 =
					new Rectangle2D.Double(Math.min(Math.min(minX, maxX),
							Math.min(minY, maxY)), Math.min(y0, y1), 0.0,
						Math.abs(y1 - y0));

				n2.width = Math.max(Math.max(minX, maxX),
						Math.max(minY, maxY)) - n2.x;

				Rectangle r = n2.getBounds();

				r.grow(20, 20);

				return r;
			}

		}

		/**
		 * Draws lines at both gap borders and both node sides, and arrows from each gap border to
		 * the node side facing it, showing the two equal distances.
		 */
		public void paintFor(Graphics2D d, Rectangle2D n) {
			double from;
			double to;
			double a1;
			double b1;
			double side0;
			double side1;

			if (getOrientation() == 0) {
				if (n.getCenterX() < getPoint().x) {
					from = Math.min(n.getX(), getMin()) - 8.0;
					to = Math.max(n.getX(), getPoint().x);
				} else {
					to = Math.min(n.getX() + n.getWidth(),
							getPoint().x);
					from =
						Math.max(n.getX() + n.getWidth(), getMax()) + 8.0;
				}

				a1 = start;
				b1 = end;
				side0 = n.getY();
				side1 = side0 + n.getHeight();
			} else {
				a1 = start;
				b1 = end;
				side0 = n.getX();
				side1 = n.getX() + n.getWidth();

				if (n.getCenterY() < getPoint().y) {
					from = Math.min(n.getY(), getMin()) - 8.0;
					to = Math.max(n.getY(), getPoint().y);
				} else {
					to = Math.min(n.getY() + n.getHeight(),
							getPoint().y);
					from =
						Math.max(n.getY() + n.getHeight(), getMax()) + 8.0;
				}

			}

			if (getOrientation() == 0) {
				d.draw(new Line2D.Double(from, a1, to, a1));

				d.draw(new Line2D.Double(from, b1, to, b1));

				d.draw(new Line2D.Double(from, side0, to, side0));

				d.draw(new Line2D.Double(from, side1, to, side1));

				Connector.drawArrow(d, from, a1,
						from, side0);

				Connector.drawArrow(d, from, side1, from, b1);
				return;
			}

			d.draw(new Line2D.Double(a1, from, a1, to));

			d.draw(new Line2D.Double(b1, from, b1, to));

			d.draw(new Line2D.Double(side0, from, side0, to));

			d.draw(new Line2D.Double(side1, from, side1, to));

			Connector.drawArrow(d, a1, from, side0, from);

			Connector.drawArrow(d, b1, from, side1, from);
		}

	}

	/**
	 * An axis-parallel segment of an edge that moves perpendicular to its
	 * direction.
	 */
	public static final class Segment2 {
		/**
		 * Tells which axis the segment runs along; when valid is false it is set true and has no
		 * effect.
		 */
		final boolean vertical;
		private final Endpoint start;
		private final Endpoint end;
		private final boolean valid;

		public Endpoint getEnd() {
			return end;
		}

		public Endpoint getStart() {
			return start;
		}

		/**
		 * Moves both ends by the same total displacement; each end applies only its free axes.
		 */
		void moveBy(double dx, double dy) {
			start.moveBy(dx, dy);
			end.moveBy(dx, dy);
		}

		/**
		 * Valid when the ends share x and differ in y or in y fixedness (vertical), or share y and
		 * differ in x or in x fixedness (horizontal); an invalid segment makes snapTo always miss.
		 */
		public Segment2(Endpoint a, Endpoint b) {
			double dx = a.getPoint().x - b.getPoint().x;
			double dy = a.getPoint().y - b.getPoint().y;

			if (dx == 0 &&
					(dy != 0 || a.isYFixed() != b.isYFixed())) {
				this.vertical = true;
				this.valid = true;
			} else if (dy == 0 &&
					(dx != 0 || a.isXFixed() != b.isXFixed())) {
				this.vertical = false;
				this.valid = true;
			} else {
				this.valid = false;
				this.vertical = true;
			}

			this.start = a;
			this.end = b;
		}

		Element2 snapTo(final Overlay overlay, Point2 source,
				double dx, double dy, double tolerance) {
			if (!valid) {
				return Element2.NONE;
			}

			// Only guides running along the segment can catch it: a vertical segment needs
			// orientation 1.
			boolean sameAxis =
				vertical == (overlay.getOrientation() == 1);

			if (sameAxis) {
				Point2 dot =
					overlay.getPoint();

				// diff is the distance from the guide to the segment's moved x; the value source x
				// plus dx plus diff equals the mouse x shifted by diff, because dx is measured
				// from that origin.
				if (vertical) {
					double diff = dot.x -
							start.x(dx);

					if (Math.abs(diff) < tolerance) {
						// Checks if guide spans across this segment
						double yStart = Math.min(start.y(dy), end.y(dy));
						double yEnd = Math.max(start.y(dy), end.y(dy));

						// The moved y extent must overlap the guide range strictly.
						if (yStart < overlay.getMax() &&
								yEnd > overlay.getMin()) {
							if (overlay instanceof RectPainter) {
								// For RectPainter guides the painter is built at paint time from
								// the segment moved by the displacement then current, as a
								// zero-width rectangle.
								return new Element2.AxisElement(0.5 * overlay.getWeight(), null,
										true, source.x + dx + diff,
										overlay.getKey()) {
									public Painter getPainter(Connector c, Point2 m) {
										double deltaX = m.x - c.getOrigin().x;
										double deltaY = m.y - c.getOrigin().y;

										double yStart = Math.min(Segment2.this.start.y(deltaY),
												Segment2.this.end.y(deltaY));

										double yEnd = Math.max(Segment2.this.start.y(deltaY),
												Segment2.this.end.y(deltaY));

										double xCoord = Segment2.this.start.x(deltaX);

										return ((RectPainter) overlay).createPainter(
												new Rectangle2D.Double(xCoord, yStart, 0.0, yEnd - yStart));
									}

								};
							}

							return Element2.create(0.5 * overlay.getWeight(),
									overlay, true, source.x + dx +
									diff, overlay.getKey());
						}

					}

				} else {
					// Horizontal counterpart with x and y exchanged.
					double diff = dot.y -
							start.y(dy);

					if (Math.abs(diff) < tolerance) {
						// Checks if guide spans across this segment
						double xStart = Math.min(start.x(dx), end.x(dx));
						double xEnd = Math.max(start.x(dx), end.x(dx));

						if (xStart < overlay.getMax() &&
								xEnd > overlay.getMin()) {
							if (overlay instanceof RectPainter) {
								return new Element2.AxisElement(0.5 * overlay.getWeight(), null,
										false, source.y + dy + diff,
										overlay.getKey()) {
									public Painter getPainter(Connector c, Point2 m) {
										double deltaX = m.x - c.getOrigin().x;
										double deltaY = m.y - c.getOrigin().y;

										double xStart = Math.min(Segment2.this.start.x(deltaX),
												Segment2.this.end.x(deltaX));

										double xEnd = Math.max(Segment2.this.start.x(deltaX),
												Segment2.this.end.x(deltaX));

										double yCoord = Segment2.this.start.y(deltaY);

										return ((RectPainter) overlay).createPainter(
												new Rectangle2D.Double(xStart, yCoord, xEnd - xStart, 0.0));
									}

								};
							}

							return Element2.create(0.5 * overlay.getWeight(),
									overlay, false, source.y + dy +
									diff, overlay.getKey());
						}

					}

				}

			}

			return Element2.NONE;
		}

	}

	/**
	 * Shared sort key of the sweepSnap entries, so guide ends and node borders sort together by
	 * value.
	 */
	private static class SortKey implements Comparable {
		double value;

		private SortKey(double pos) {
			this.value = pos;
		}

		public int compareTo(Object o) {
			SortKey k = (SortKey) o;

			return ListSorter.compare(value, k.value);
		}

	}

	/**
	 * Sweeps over the node boxes and reports each pair of nodes that see
	 * each other along the sweep direction.
	 */
	abstract static class SweepScanner {
		public void scan(
				DecodeContext doc,
				Collection layers,
				Rectangle2D bounds,
				boolean horizontal) {
			// Each node of the collection, within bounds if given, yields two spans along the
			// sweep axis, opening at its low border and closing at its high one, both carrying its
			// extent across the axis.
			List l = new ArrayList(layers.size() * 2);
			Iterator it = layers.iterator();

			while (it.hasNext()) {
				Node2 node = (Node2) it.next();
				NodeBox it2 = doc.getNodeBox((Object)
						node);

				if (bounds != null &&
						!bounds.intersects(it2.getX(),
								it2.getY(), it2.getWidth(),
								it2.getHeight())) {
					continue;
				}

				double refWidth;
				double left;
				double upper;
				double centreY;

				if (horizontal) {
					refWidth = it2.getX();
					left =
							refWidth + it2.getWidth();

					upper = it2.getY();
					centreY = upper +
							it2.getHeight();
				} else {
					refWidth = it2.getY();
					left =
							refWidth + it2.getHeight();

					upper = it2.getX();
					centreY = upper +
							it2.getWidth();
				}

				l.add(
						new Span(refWidth, node, true, upper,
								centreY));

				l.add(
						new Span(
								left, node, false, upper, centreY));

			}

			// Spans sort by coordinate with closings before openings at ties, so a node ending
			// exactly where another starts is already registered when the second opens.
			ListSorter.sort(l, null);

			// The tree holds a step function over the cross axis: each entry names the node, or
			// null, that last closed over the range from its coordinate up to the next entry. The
			// two sentinels keep floor and next defined everywhere.
			SweepTree root = new SweepTree();

			root.add(new SweepEntry(-Double.MAX_VALUE,
					null));

			root.add(new SweepEntry(Double.MAX_VALUE,
					null));

			it = l.iterator();

			for (;
					it.hasNext(); ) {
				Span span = (Span) it.next();

				SweepEntry selected =
					new SweepEntry(span.from,
							span.node);

				SweepTree.Node lomo = root.floor(selected);

				// An opening span reports each node that owns part of its cross range, clipped to
				// that part. Example: A at x 0..40, y 0..50 closes, giving entries 0 to A and 50
				// to null; B at x 100..140, y 20..80 then opens and reports (B, A, horizontal, 20,
				// 50).
				if (span.opening) {
					// Reports the nodes visible within the range of the span
					for (SweepTree.Node rimo = lomo; rimo != null &&
							(((SweepEntry) rimo.getValue()).coordinate <
							span.to); rimo = rimo.next()) {
						SweepEntry newEntry =
							(SweepEntry) rimo.getValue();

						if (newEntry.node ==
								null) {
							continue;
						}

						double start = Math.max(span.from,
								newEntry.coordinate);

						// rimo.next() is never null here, since the MAX_VALUE sentinel follows
						// every entry below a finite span end.
						double end = Math.min(span.to,
								((SweepEntry) rimo.next().getValue()).coordinate);

						handlePair(span.node, newEntry.node, horizontal, start,
								end);

					}

					continue;
				}

				// A closed span covers its range for the following spans
				SweepTree.Node berme = root.floor(
						new SweepEntry(span.to, span.node));
				// The span takes over its cross range: its own entry starts at from, an entry at
				// to restores whichever node owned to before, and the entries in between are
				// dropped.
				Node2 right =
					((SweepEntry) berme.getValue()).node;

				SweepTree.Node inserted = root.addAfter(lomo, selected);

				// When both ends fall into the same step, the restoring entry must follow the
				// newly inserted one.
				if (lomo == berme) {
					berme = inserted;
				}

				SweepTree.Node upper = root.addAfter(berme, new SweepEntry(
							span.to, right));

				if (inserted.next() != upper) {
					root.removeRange(inserted.next(),
							upper.previous());
				}

			}

		}

		/**
		 * Receives the opening node, the node it faces, the scan's horizontal flag and the part of
		 * the cross range they share.
		 */
		protected abstract void handlePair(
				Node2 left,
				Node2 right,
				boolean laidOut,
				double start,
				double end);

		private static final class SweepEntry implements Comparable {
			final double coordinate;
			final Node2 node;

			private SweepEntry(double pos, Node2 node) {
				this.coordinate = pos;
				this.node = node;
			}

			public int compareTo(Object o) {
				return ListSorter.compare(coordinate, ((SweepEntry) o).coordinate);
			}

			public String toString() {
				return "SweepEntry{" + "coordinate=" + coordinate + ", node=" + node +
						'}';
			}

		}

		private static class Span implements Comparable {
			final Node2 node;
			final boolean opening;
			final double coordinate;
			final double from;
			final double to;

			public Span(
					double coordinate,
					Node2 node,
					boolean opened,
					double tributary,
					double avalanche) {
				this.coordinate = coordinate;
				this.node = node;
				this.opening = opened;
				this.from = tributary;
				this.to = avalanche;
			}

			public int compareTo(Object o) {
				Span t = (Span) o;
				int i = ListSorter.compare(coordinate, t.coordinate);

				if (i != 0) {
					return i;
				}

				if (opening != t.opening) {
					return opening ? 1 : -1;
				}

				return 0;
			}

		}

	}

	/**
	 * Static accessors used by the anonymous scanners; isSnapXOf returns drawNodeGuides.
	 */
	static double getGapOf(ConnectorRouter fm1) {
		return fm1.gap;
	}

	static boolean isSnapXOf(ConnectorRouter fm1) {
		return fm1.drawNodeGuides;
	}

	static boolean isMarkersOf(ConnectorRouter fm1) {
		return fm1.markers;
	}

}
