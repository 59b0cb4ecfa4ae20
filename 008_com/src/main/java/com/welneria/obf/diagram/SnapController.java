package com.welneria.obf.diagram;

import com.welneria.obf.graph.base.DataProvider;
import com.welneria.obf.graph.base.Edge;
import com.welneria.obf.graph.base.EdgeCursor;
import com.welneria.obf.graph.base.Node2;
import com.welneria.view.tablegroup.TableGroupNodeRealizer;
import com.welneria.obf.graph.geom.Point2;
import com.welneria.obf.graph.geom.Vector2;
import com.welneria.labeling.placement.LayoutGraph;
import com.welneria.obf.graph.layout.NodeLayout;
import com.welneria.obf.graph.util.Attributes;
import com.welneria.obf.graph.util.SortedTree;
import com.welneria.obf.graph.util.Sorter;
import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
* Special snapping controller for object movement.
*/
public class SnapController extends Connector2
{
	/** Anchor flag: fixed on both axes. */
	public static final byte FLAG_NONE = 0;

	/** Anchor flag: moves along the X axis. */
	public static final byte FLAG_X = 1;

	/** Anchor flag: moves along the Y axis. */
	public static final byte FLAG_Y = 2;

	/** Anchor flag: moves along both axes. */
	public static final byte FLAG_BOTH = 3;

	/** Set of nodes being moved. */
	private Set nodes;

	/** Set of bends being moved. */
	private Set movedShapes;

	/** Provides the bounds of the moving nodes. */
	private DataProvider layout;

	/** node snap lines. */
	private List fixedNodeLines;

	/** segment snap lines. */
	private List fixedSegmentLines;

	/** Minimum overlap of two nodes for snap lines between them. */
	private static final double SNAP_DISTANCE = 10.0;

	private static final double SNAP_MARGIN = 20.0;

	private static final double GUIDE_OVERHANG = 60.0;

	private static final boolean ENABLED_UNUSED = true;

	/** True to snap to the midpoints between siblings. */
	private boolean snapToMidpoints;

	/** True to snap to the distances between neighbouring nodes. */
	private boolean snapToSides = true;

	/** Distance of additional node snap lines from the node sides, in world coordinates. */
	private double stubLength;

	/** Secondary distance, in world coordinates; negative disables it. */
	private double secondaryGap = -1.0;

	/** Third distance, in world coordinates. */
	private double tertiaryGap;

	/** True to snap to edge segments. */
	private boolean snapToSegments;

	/** True to snap to node sides. */
	private boolean snapToNodes = true;

	/** Horizontal sweep line tree. */
	private SortedTree horizontalSweep;

	/** Vertical sweep line tree. */
	private SortedTree verticalSweep;

	/** True to display snap guides. */
	private boolean showGuides;

	/** True to snap the moving bend anchors as well. */
	private boolean includeAll;

	/** Candidate nodes to snap to. */
	private Set candidateNodes;

	/** True to consider horizontal alignments. */
	private boolean snapHorizontal = true;

	/** True to consider vertical alignments. */
	private boolean snapVertical = true;

	/** List of SnapPair items. */
	private ArrayList snapPairs;

	/** True to create SnapPair items. */
	private boolean trackPairs;

	/** True if snap sweeps are populated. */
	private boolean active;

	/** Extension of snap lines beyond the nodes. */
	private double snapRange = 40.0;

	/** Anchors of the moving bends. */
	private Collection fixedNodes;

	/** Anchors of the edge ports. */
	private Collection fixedAnchors;

	/** True to clip snap lines at node bounds. */
	private boolean snapToBounds = true;

	/** True to add grid snapping of the moved items. */
	private boolean showSnapTips;

	/** Snapping distance, in world coordinates. */
	private double snapTolerance = 10.0;

	/**
	* Create snap controller not attached to a view.
	*/
	public SnapController()
	{
		this(null);
	}

	/**
	* Create snap controller for the view.
	*/
	public SnapController(GraphComponent view)
	{
		super(view);
	}

	/**
	* True if active and includes snap sweeps.
	*/
	public boolean isActive()
	{
		// Becomes true only as the last step of startSnapping and false again in reset; snapPoint
		// checks it first and returns the mouse position as given while it is false.
		return active;
	}

	/**
	* Extension of snap lines beyond the nodes.
	*/
	public double getSnapRange()
	{
		return snapRange;
	}

	/**
	* Extension of snap lines beyond the nodes.
	*/
	public void setSnapRange(double snapRange)
	{
		// Read only while snap lines are built in startSnapping, where collectSnapLines, the
		// neighbour sweeps and collectEdgeSnaps widen line extents by this amount at both ends, so
		// a new value applies from the next drag on.
		this.snapRange = snapRange;
	}

	/**
	* True to consider vertical alignments.
	*/
	public boolean isSnapVertical()
	{
		return snapVertical;
	}

	/**
	* True to consider vertical alignments.
	*/
	public void setSnapVertical(boolean snapVertical)
	{
		// Checked only by buildVerticalSweeps, which inserts distance markers into both sweep
		// trees for the end segments of edges at the moving nodes; it does not limit which axis is
		// snapped.
		this.snapVertical = snapVertical;
	}

	/**
	* True to create SnapPair items.
	*/
	public boolean isTrackPairs()
	{
		return trackPairs;
	}

	/**
	* True to create SnapPair items.
	*/
	public void setTrackPairs(boolean trackPairs)
	{
		// With tracking off, buildSnapPairs still creates an empty snapPairs list, so pair hits in
		// snapPoint come only from pairs added through addSnapPair or createSnapPair.
		this.trackPairs = trackPairs;
	}

	/**
	* True to consider horizontal alignments.
	*/
	public boolean isSnapHorizontal()
	{
		return snapHorizontal;
	}

	/**
	* True to consider horizontal alignments.
	*/
	public void setSnapHorizontal(boolean snapHorizontal)
	{
		// Checked only by buildHorizontalSweeps, which inserts markers into both the horizontal
		// and the vertical sweep tree for segments of the affected edges; the flag does not pick
		// the axis.
		this.snapHorizontal = snapHorizontal;
	}

	/**
	* True to snap the moving bend anchors as well.
	*/
	public boolean isIncludeAll()
	{
		return includeAll;
	}

	/**
	* True to snap the moving bend anchors as well.
	*/
	public void setIncludeAll(boolean includeAll)
	{
		// Turns on the pass in snapPoint that tests every anchor in fixedNodes against the segment
		// snap lines and the overlays, using the fixed window of collectFixedLine rather than the
		// zoom-based range.
		this.includeAll = includeAll;
	}

	/**
	* True to display snap guides.
	*/
	public boolean isShowGuides()
	{
		return showGuides;
	}

	/**
	* True to display snap guides.
	*/
	public void setShowGuides(boolean showGuides)
	{
		// Makes snapPoint add one axis-lock guide through the drag start when the drag delta on
		// the shorter axis stays below the snap range; that guide is created with weight 10.
		this.showGuides = showGuides;
	}

	/**
	* True to snap to node sides.
	*/
	public boolean isSnapToNodes()
	{
		return snapToNodes;
	}

	/**
	* True to snap to node sides.
	*/
	public void setSnapToNodes(boolean snapNodes)
	{
		// Read by collectFixedSnaps when startSnapping runs; turning it off drops the per-node
		// side, center and stub lines and leaves the neighbour gap lines to snapToSides and
		// snapToMidpoints.
		this.snapToNodes = snapNodes;
	}

	/**
	* True to snap to edge segments.
	*/
	public boolean isSnapToSegments()
	{
		return snapToSegments;
	}

	/**
	* True to snap to edge segments.
	*/
	public void setSnapToSegments(boolean snapToSegments)
	{
		// Read by collectFixedSnaps; when true, collectSegmentLines scans every edge in the
		// diagram, not only the affected ones, for fixed axis-parallel segments.
		this.snapToSegments = snapToSegments;
	}

	/**
	* Third distance, in world coordinates.
	*/
	public double getTertiaryGap()
	{
		return tertiaryGap;
	}

	/**
	* Third distance, in world coordinates.
	*/
	public void setTertiaryGap(double tertiaryGap)
	{
		// Only positive values have an effect: collectEdgeSnaps then adds segment-list lines at
		// this distance on both sides of each fixed axis-parallel edge segment.
		this.tertiaryGap = tertiaryGap;
	}

	/**
	* Distance of additional node snap lines from the node sides, in world coordinates.
	*/
	public double getStubLength()
	{
		return stubLength;
	}

	/**
	* Distance of additional node snap lines from the node sides, in world coordinates.
	*/
	public void setStubLength(double stubLength)
	{
		// Only positive values have an effect: collectSnapLines then adds four node-list lines
		// this far outside the sides of each candidate node, with weight 0.95.
		this.stubLength = stubLength;
	}

	/**
	* Secondary distance, in world coordinates; negative disables it.
	*/
	public double getSecondaryGap()
	{
		return secondaryGap;
	}

	/**
	* Secondary distance, in world coordinates; negative disables it.
	*/
	public void setSecondaryGap(double secondaryGap)
	{
		// The checks differ by caller: collectSnapLines uses values of zero or more and puts its
		// node lines into the segment list, while collectEdgeSnaps uses only positive values and
		// puts its segment lines into the node list; the default -1 disables both.
		this.secondaryGap = secondaryGap;
	}

	/**
	* True to snap to the midpoints between siblings.
	*/
	public boolean isSnapToMidpoints()
	{
		return snapToMidpoints;
	}

	/**
	* True to snap to the midpoints between siblings.
	*/
	public void setSnapToMidpoints(boolean snapToMidpoints)
	{
		// Either this flag or snapToSides makes collectFixedSnaps run the two neighbour sweeps;
		// this one adds the mirrored center lines and the bisection line for each neighbour pair.
		this.snapToMidpoints = snapToMidpoints;
	}

	/**
	* True to snap to the distances between neighbouring nodes.
	*/
	public boolean isSnapToSides()
	{
		return snapToSides;
	}

	/**
	* True to snap to the distances between neighbouring nodes.
	*/
	public void setSnapToSides(boolean snapToSides)
	{
		// Adds, per neighbour pair, the line that centers a node in their gap and the two lines
		// that repeat the gap on the far side of each node.
		this.snapToSides = snapToSides;
	}

	/**
	* True to add grid snapping of the moved items.
	*/
	public boolean isShowSnapTips()
	{
		return showSnapTips;
	}

	/**
	* True to add grid snapping of the moved items.
	*/
	public void setShowSnapTips(boolean showSnapTips)
	{
		// Read once at the end of startSnapping; when true a MoveDrag hit that snaps the moved
		// items to the view grid is added through addItem.
		this.showSnapTips = showSnapTips;
	}

	/**
	* Snapping distance, in world coordinates.
	*/
	public double getSnapTolerance()
	{
		return snapTolerance;
	}

	/**
	* Snapping distance, in world coordinates.
	*/
	public void setSnapTolerance(double snapTolerance)
	{
		// Handed to MoveDrag in startSnapping, which divides it by the zoom on each constrainDrag;
		// a change during a drag is not seen by that drag's tracker.
		this.snapTolerance = snapTolerance;
	}

	/**
	* Populates the snapping sweeps with data.
	*/
	public void startSnapping(Point2 pWorld,
		Collection nodes, Collection nodeLocations, Collection anchorPoints,
		DataProvider layout)
	{
		super.detachPainter();

		// The drag start becomes the offset: snapPoint subtracts it from later mouse positions to
		// get the drag delta, and distance markers are stored as offset plus a segment difference
		// so they compare directly with raw mouse coordinates.
		setOffset(pWorld);
		// Copied into a HashSet so later membership tests and iteration do not depend on the
		// caller's collection type.
		this.nodes = new HashSet(nodes);

		// Index the moving bends.
		movedShapes = new HashSet(nodeLocations.size());
		// Both collections are kept by reference, since indexFixed walks them again for every pass
		// that needs the anchor maps.
		fixedNodes = nodeLocations;
		fixedAnchors = anchorPoints;
		// movedShapes holds the bends themselves so later code can tell a moving bend from a fixed
		// one by a set lookup.
		Iterator iter = nodeLocations.iterator();
		while (iter.hasNext())
		{
			ShapeAnchor anchor = (ShapeAnchor)iter.next();
			movedShapes.add(anchor.getShape());
		}

		// Used only by snapPoint to fetch each moving node's bounds, which it shifts by the drag
		// delta; missing entries or entries of another type are skipped there.
		this.layout = layout;

		// Collect the candidate nodes for snapping.
		candidateNodes = new HashSet(Math.max(32,
			getView().getModel().nodeCount() - nodes.size()));
		// Must run before collectFixedSnaps and the sweep builders: anchorFor treats any node
		// outside candidateNodes as moving with the drag, and the neighbour and clipping sweeps
		// look only at nodes in this set.
		collectUnlinked(nodes, candidateNodes);
		fixedNodeLines = new ArrayList();
		fixedSegmentLines = new ArrayList();
		// Lines go into two lists: node lines are matched against moving node bounds in snapPoint,
		// segment lines against snap pairs and, with includeAll, against moving bend anchors.
		collectFixedSnaps(fixedNodeLines, fixedSegmentLines);

		// Initialize sweeps.
		horizontalSweep = new SortedTree();
		// Both trees must exist before either builder runs, because each builder inserts into both
		// of them.
		verticalSweep = new SortedTree();
		buildHorizontalSweeps();
		buildVerticalSweeps();
		// Also replaces snapPairs with a fresh list, dropping pairs added during an earlier drag.
		buildSnapPairs();

		if (showSnapTips)
		{
			// May return null when neither nodes nor bend anchors move, in which case no grid hit
			// is added.
			SnapHit hit = createMover(pWorld, nodes, nodeLocations, anchorPoints, layout);
			if (hit != null)
			{
				addItem(hit);
			}
		}
		// Set last, after every structure snapPoint reads has been built.
		active = true;
	}

	/**
	* Conclude the snapping.
	*/
	public void reset()
	{
		// Runs the base reset before clearing the fields; afterwards snapPoint passes positions
		// through, removeSnapPair does nothing because snapPairs is null, and addSnapPair or
		// createSnapPair need another startSnapping first.
		super.reset();

		// Clear any snapping information.
		active = false;
		nodes = null;
		movedShapes = null;
		layout = null;
		fixedNodes = null;
		fixedAnchors = null;
		fixedNodeLines = null;
		fixedSegmentLines = null;
		candidateNodes = null;
		snapPairs = null;
		verticalSweep = null;
		horizontalSweep = null;
	}

	protected SnapHit createMover(Point2 pWorld,
		Collection moving_nodes, Collection moving_points, Collection movingAnchors,
		DataProvider layout)
	{
		// Nothing to track for grid snapping, so no hit; this early return also keeps the MoveDrag
		// constructor below from receiving an empty list.
		if (moving_nodes.isEmpty() && moving_points.isEmpty()) return null;

		List moving = new ArrayList();

		Iterator iter = moving_nodes.iterator();
		while (iter.hasNext())
		{
			// Each moving node is tracked by its current location and size as reported by the
			// graph the node belongs to, which is cast to GraphView.
			Node2 node = (Node2)iter.next();
			GraphView diagram = (GraphView)node.getGraph();
			Point2 location = diagram.getLocation(node);
			moving.add(new MovingPoint(location, diagram.getWidth(node), diagram.getHeight(node)));
		}

		// If no node is included in the movement, just grab the moving bend anchors.
		if (moving_nodes.isEmpty())
		{
			// Bend anchors are tracked only when no node moves; they get a 1 by 1 size and keep
			// their per-axis fixed flags, so gridOffset treats a locked axis as unable to snap
			// unless it already lies on the grid.
			Iterator iter2 = moving_points.iterator();
			while (iter2.hasNext())
			{
				ShapeAnchor anchor = (ShapeAnchor)iter2.next();
				moving.add(new MovingPoint(anchor.getPosition(), anchor.isFixedX(), anchor.isFixedY(), 1.0, 1.0));
			}
		}
		// The list holds at least one item here, since after the early return either the node loop
		// or the bend loop added entries.
		return new MoveDrag(1.0, getView(), snapTolerance, pWorld, moving);
	}

	/**
	* Populates the horizontal and vertical sweep lines for
	* the segments of the edges involved in the movement.
	*/
	private void buildHorizontalSweeps()
	{
		// Skipped entirely when horizontal snapping is off, which also leaves the vertical tree
		// without these bend markers.
		if (!snapHorizontal) return;

		Set movingNodes = new HashSet(Math.min(32, movedShapes.size()));
		Map shapeMap = new HashMap(movedShapes.size());
		Map anchorMap = new HashMap(fixedAnchors.size());
		// indexFixed maps each moving bend and each port to its anchor and collects into
		// movingNodes the edges that own a moving bend, touch a moving node or have a port anchor
		// that moves; the set holds edges, not nodes.
		indexFixed(shapeMap, anchorMap, movingNodes);

		// Build marker lists for every affected edge.
		GraphView diagram = getView().getModel();
		Iterator iter = movingNodes.iterator();
		while (iter.hasNext())
		{
			AbstractEdge edge = diagram.getEdgeRealizer((Edge)iter.next());
			// The anchor point lists are in order.
			Anchor[] anchors = buildAnchors(edge, shapeMap, anchorMap);

			// Pairs each anchor with its predecessor; a marker is added only when the later anchor
			// follows the drag on an axis on which the earlier one stays put, so dragging can
			// bring the two to the same coordinate.
			for (int i = 1; i < anchors.length; i++)
			{
				Anchor before = anchors[i - 1];
				Anchor after = anchors[i];
				double dx = before.getPosition().x - after.getPosition().x;
				double dy = before.getPosition().y - after.getPosition().y;

				if (!after.isFixedX() && before.isFixedX())
				{
					// The key is the mouse x at which the moving anchor reaches the fixed one:
					// with offset x 100, fixed before at x 50 and moving after at x 80, dx is -30
					// and the key is 70; at mouse x 70 the delta is -30, moving the anchor to 50.
					horizontalSweep.insert(new DistanceMarker(
						getOffset().x + dx, before, after));
				}
				if (!after.isFixedY() && before.isFixedY())
				{
					verticalSweep.insert(new DistanceMarker(
						getOffset().y + dy, before, after));
				}
			}
			// Same test in reverse, pairing each bend with its successor so a moving bend can also
			// line up with the next anchor; i stays between 1 and length-2, the slots buildAnchors
			// fills with ShapeAnchor objects, so the cast holds.
			for (int i = anchors.length - 2; i >= 1; i--)
			{
				Anchor before = anchors[i + 1];
				ShapeAnchor after = (ShapeAnchor)anchors[i];
				double dx = before.getPosition().x - after.getPosition().x;
				double dy = before.getPosition().y - after.getPosition().y;

				if (!after.isFixedX() && before.isFixedX())
				{
					horizontalSweep.insert(new DistanceMarker(
						getOffset().x + dx, before, after));
				}
				if (!after.isFixedY() && before.isFixedY())
				{
					verticalSweep.insert(new DistanceMarker(
						getOffset().y + dy, before, after));
				}
			}
		}
	}

	/**
	* Creates SnapPair items between moving anchor points.
	*/
	private void buildSnapPairs()
	{
		// The list is created before the trackPairs check so snapPoint and addSnapPair always have
		// one after startSnapping.
		snapPairs = new ArrayList();
		if (!trackPairs) return;

		Map shapeMap = new HashMap(movedShapes.size());
		Map anchorMap = new HashMap(fixedAnchors.size());
		Set movingNodes = new HashSet(Math.min(32, movedShapes.size()));
		indexFixed(shapeMap, anchorMap, movingNodes);

		// Build marker lists for every affected edge.
		GraphView diagram = getView().getModel();
		Iterator iter = movingNodes.iterator();
		while (iter.hasNext())
		{
			AbstractEdge edge = diagram.getEdgeRealizer((Edge)iter.next());
			// The anchor point lists are in order.
			Anchor[] anchors = buildAnchors(edge, shapeMap, anchorMap);

			// Uses the same affected edges and ordered anchors as buildHorizontalSweeps and looks
			// for segments that are axis-parallel now.
			for (int i = 1; i < anchors.length; i++)
			{
				Anchor before = anchors[i - 1];
				Anchor after = anchors[i];
				double dx = before.getPosition().x - after.getPosition().x;
				double dy = before.getPosition().y - after.getPosition().y;

				// A vertical candidate has equal x and either some length in y or ends that differ
				// in whether they follow y; both ends must follow the drag on x, or it is skipped.
				// Example: (50,10) and (50,90), both following x, give dx 0 and dy -80, so a pair
				// is made.
				if (dx == 0 && (dy != 0 || before.isFixedY() != after.isFixedY()))
				{
					if (before.isFixedX()) continue;
					if (after.isFixedX()) continue;
					snapPairs.add(new SnapPair(before, after));
				}
				else if (dy == 0 && (dx != 0 || before.isFixedX() != after.isFixedX())
					&& !before.isFixedY() && !after.isFixedY())
				{
					// The horizontal case mirrors the vertical one, with both ends required to
					// follow the drag on y.
					snapPairs.add(new SnapPair(before, after));
				}
			}
		}
	}

	/**
	* Indexes the moving bend anchors and the port anchors and collects the affected edges.
	*/
	private void indexFixed(Map shapeIndex, Map anchorIndex, Set movingNodes)
	{
		// First pass: every moving bend anchor is indexed by its bend, and its edge is recorded
		// when edges are being collected.
		Iterator iter = fixedNodes.iterator();
		while (iter.hasNext())
		{
			ShapeAnchor anchor = (ShapeAnchor)iter.next();
			shapeIndex.put(anchor.getShape(), anchor);
			// A null set means the caller wants only the two maps, as collectSegmentLines does.
			if (movingNodes == null) continue;
			movingNodes.add(anchor.getShape().getEdge());
		}
		if (movingNodes != null)
		{
			// Add all edges at the moving nodes.
			iter = nodes.iterator();
			// Every incoming and outgoing edge of a moving node takes part, whether or not it has
			// moving bends.
			while (iter.hasNext())
			{
				Node2 node = (Node2)iter.next();
				Edge e = node.firstInEdge();
				while (e != null)
				{
					movingNodes.add(e);
					e = e.nextInEdge();
				}
				e = node.firstOutEdge();
				while (e != null)
				{
					movingNodes.add(e);
					e = e.nextOutEdge();
				}
			}
		}

		// Index port anchor points.
		iter = fixedAnchors.iterator();
		// Port anchors are indexed whether they move or not, so anchorFor can return the caller's
		// anchor for a port instead of making a new fixed one.
		while (iter.hasNext())
		{
			NodeAnchor anchor = (NodeAnchor)iter.next();
			if ((!anchor.isFixedX() || !anchor.isFixedY()) && movingNodes != null)
			{
				// The anchor moves on at least one axis, so its edge takes part.
				movingNodes.add(anchor.getNode().getOwner().getEdge());
			}
			// Keyed by the port so anchorFor can find it with the port object it receives.
			anchorIndex.put(anchor.getNode(), anchor);
		}
	}

	/**
	* Gather anchor points in order.
	*/
	private Anchor[] buildAnchors(AbstractEdge edge, Map shapeMap, Map anchorMap)
	{
		// One slot per bend plus the source and target ends; the loop fills slots 1 to bendCount,
		// leaving the last slot for the target end.
		Anchor[] result = new Anchor[edge.bendCount() + 2];
		result[0] = anchorFor(edge.getSourcePort(), anchorMap);
		int index = 1;
		BendIterator iter = edge.bends();
		while (iter.ok())
		{
			// A moving bend reuses its anchor from the map, keeping its flags and position object;
			// any other bend gets a fresh anchor fixed on both axes at its current location.
			ShapeAnchor shapedAnchor = (ShapeAnchor)shapeMap.get(iter.current());
			if (shapedAnchor == null)
			{
				shapedAnchor = new ShapeAnchor(iter.current(), new Point2(iter.current().getX(),
					iter.current().getY()), FLAG_NONE);
			}
			result[index++] = shapedAnchor;
			iter.next();
		}
		result[result.length - 1] = anchorFor(edge.getTargetPort(), anchorMap);
		return result;
	}

	/**
	* Locate the anchor for the port. Create it if not found.
	*/
	private Anchor anchorFor(Port port, Map anchorMap)
	{
		// Decides which end the port belongs to by identity against its edge's source port; every
		// other port is handled as the target end.
		if (port == port.getOwner().getSourcePort())
		{
			// A node outside candidateNodes is taken to move with the drag, so its port anchor
			// follows on both axes and no stored anchor is looked up.
			if (!candidateNodes.contains(
				port.getOwner().getEdge().source()))
			{
				// The node at this end is no snap candidate, so the anchor moves on both axes.
				return new NodeAnchor(port, port.getAnchorPoint(), FLAG_BOTH);
			}
			// The isEmpty test only skips the lookup; a missing entry falls through to a new
			// anchor that stays put on both axes.
			if (!anchorMap.isEmpty())
			{
				Anchor anchor = (Anchor)anchorMap.get(port);
				if (anchor != null) return anchor;
			}
			return new NodeAnchor(port, port.getAnchorPoint(), FLAG_NONE);
		}
		if (!candidateNodes.contains(
			port.getOwner().getEdge().target()))
		{
			// The node at this end is no snap candidate, so the anchor moves on both axes.
			return new NodeAnchor(port, port.getAnchorPoint(), FLAG_BOTH);
		}
		if (!anchorMap.isEmpty())
		{
			Anchor anchor = (Anchor)anchorMap.get(port);
			if (anchor != null) return anchor;
		}
		return new NodeAnchor(port, port.getAnchorPoint(), FLAG_NONE);
	}

	/**
	* Add a custom SnapPair.
	*/
	public void addSnapPair(SnapPair pair)
	{
		// Needs snapPairs from startSnapping; between reset and the next startSnapping the list is
		// null.
		snapPairs.add(pair);
	}

	/**
	* Add a SnapPair between two anchor points.
	*/
	public SnapPair createSnapPair(Anchor before, Anchor after)
	{
		// Differences are taken after minus before, but only whether each is zero matters, so
		// argument order does not change the outcome.
		double dx = after.getPosition().x - before.getPosition().x;
		double dy = after.getPosition().y - before.getPosition().y;

		SnapPair pair = null;
		// Vertical pairs need both anchors to follow the drag on x and horizontal ones need both
		// to follow on y; any other combination, including a diagonal segment, returns null and
		// adds nothing.
		if (dx == 0 && (dy != 0 || before.isFixedY() != after.isFixedY()))
		{
			if (before.isFixedX()) return null;
			if (after.isFixedX()) return null;
			pair = new SnapPair(before, after);
			snapPairs.add(pair);
		}
		else if (dy == 0 && (dx != 0 || before.isFixedX() != after.isFixedX()))
		{
			// Example: before at (10,40) and after at (70,40) give dx 60 and dy 0, so a pair is
			// added only if both anchors follow the drag on y.
			if (before.isFixedY()) return null;
			if (after.isFixedY()) return null;
			pair = new SnapPair(before, after);
			snapPairs.add(pair);
		}
		return pair;
	}

	public void removeSnapPair(SnapPair pair)
	{
		// Ignores a null pair and does nothing after reset, when snapPairs is null.
		if (pair != null && snapPairs != null)
		{
			snapPairs.remove(pair);
		}
	}

	/**
	* Populates the horizontal and vertical sweep lines for the first
	* segments of the edges at the moving nodes.
	*/
	private void buildVerticalSweeps()
	{
		// Gated by snapVertical, this covers edges at the moving nodes: for each edge it pairs an
		// anchor that stays put with the edge end at the moving node, which moves on both axes.
		if (!snapVertical) return;
		GraphView diagram = getView().getModel();
		Iterator iter = nodes.iterator();
		while (iter.hasNext())
		{
			Node2 node = (Node2)iter.next();
			Edge e = node.firstInEdge();
			while (e != null)
			{
				AbstractEdge edge = diagram.getEdgeRealizer(e);

				Anchor inner = null;
				// Without bends, the other end is used only when its node is a candidate and
				// therefore fixed; with bends, the first bend is used unless it moves.
				if (edge.bendCount() == 0)
				{
					if (candidateNodes.contains(e.source()))
					{
						inner = new NodeAnchor(edge.getSourcePort(),
							diagram.getSourcePoint(e), FLAG_NONE);
					}
				}
				else
				{
					Bend bend = edge.firstBend();
					if (!movedShapes.contains(bend))
					{
						inner = new ShapeAnchor(bend,
							bend.getLocation(), FLAG_NONE);
					}
				}
				if (inner != null)
				{
					// The end at the moving node is taken from the diagram's target point and
					// moves fully with the drag.
					Point2 outer = diagram.getTargetPoint(e);

					// The end at the moving node moves along on both axes.
					NodeAnchor outerAnchor = new NodeAnchor(edge.getTargetPort(),
						outer, FLAG_BOTH);
					// Both trees get a marker so either coordinate can line up: with offset y 200,
					// inner y 150 and outer y 180 the key is 170, and at mouse y 170 the delta of
					// -30 brings the outer end to 150.
					horizontalSweep.insert(
						new DistanceMarker(getOffset().x + (inner.getPosition().x - outer.x),
						inner, outerAnchor));
					verticalSweep.insert(
						new DistanceMarker(getOffset().y + (inner.getPosition().y - outer.y),
						inner, outerAnchor));
				}
				e = e.nextInEdge();
			}
			// Outgoing edges mirror the incoming case: the inner anchor is the target port when
			// there are no bends and the target is a candidate, otherwise the last bend unless it
			// moves, and the outer end is the source point.
			e = node.firstOutEdge();
			while (e != null)
			{
				AbstractEdge edge = diagram.getEdgeRealizer(e);
				Anchor inner = null;

				if (edge.bendCount() == 0)
				{
					if (candidateNodes.contains(e.target()))
					{
						inner = new NodeAnchor(edge.getTargetPort(),
							diagram.getTargetPoint(e), FLAG_NONE);
					}
				}
				else
				{
					Bend bend = edge.lastBend();
					if (!movedShapes.contains(bend))
					{
						inner = new ShapeAnchor(bend,
							bend.getLocation(), FLAG_NONE);
					}
				}
				if (inner != null)
				{
					Point2 outer = diagram.getSourcePoint(e);
					NodeAnchor outerAnchor = new NodeAnchor(edge.getSourcePort(),
						outer, FLAG_BOTH);
					horizontalSweep.insert(
						new DistanceMarker(getOffset().x + (inner.getPosition().x - outer.x),
						inner, outerAnchor));
					verticalSweep.insert(
						new DistanceMarker(getOffset().y + (inner.getPosition().y - outer.y),
						inner, outerAnchor));
				}
				e = e.nextOutEdge();
			}
		}
	}

	/**
	* Returns a snapped point. */
	public Point2 snapPoint(final Point2 newMouseCoordinates)
	{
		// Before startSnapping or after reset the mouse position comes back unchanged.
		if (!active) return newMouseCoordinates;

		List drawables = new ArrayList();
		// The spacing is divided by the zoom to get world units: a spacing of 10 at zoom 2 gives a
		// range of 5.
		double range = getSpacing() / getView().getZoom();
		// The mouse x is searched in the horizontal tree with the vertical flag set and the mouse
		// y in the vertical tree with it cleared, matching how the builders keyed their markers.
		collectSweepHits(range, horizontalSweep, newMouseCoordinates.x, drawables, true);
		collectSweepHits(range, verticalSweep, newMouseCoordinates.y, drawables, false);

		// Find snap pairs.
		double snapX = newMouseCoordinates.x - getOffset().x;
		double snapY = newMouseCoordinates.y - getOffset().y;
		// Every snap pair is matched against all segment lines and then against the overlays
		// returned by getOverlays.
		Iterator iter = snapPairs.iterator();
		while (iter.hasNext())
		{
			SnapPair pair = (SnapPair)iter.next();

			Iterator kIter = fixedSegmentLines.iterator();
			while (kIter.hasNext())
			{
				Overlay kb = (Overlay)kIter.next();
				collectPairHit(pair, snapX, snapY, range, drawables, kb);
			}

			// Without overlays only the inner overlay loop is skipped; the next pair is still
			// processed.
			if (getOverlays().isEmpty()) continue;

			Iterator jIter = getOverlays().iterator();
			while (jIter.hasNext())
			{
				Overlay kb = (Overlay)jIter.next();
				collectPairHit(pair, snapX, snapY, range, drawables, kb);
			}
		}

		// Each moving node's bounds come from the layout provider and are shifted by the drag
		// delta before being matched against the node lines.
		iter = nodes.iterator();
		while (iter.hasNext())
		{
			Node2 node = (Node2)iter.next();
			Rectangle2D.Double bounds;
			try
			{
				// A missing entry, a wrong type or any exception from the provider skips the node
				// instead of aborting the snap.
				bounds = (Rectangle2D.Double)layout.get(node);
				if (bounds == null) continue;
			}
			catch (Exception ex)
			{
				continue;
			}
			// Example: bounds (40, 60, 30, 20) with a delta of (5, -10) give left 45, right 75,
			// top 50 and bottom 70.
			double left = bounds.getX() + snapX;
			double right = left + bounds.getWidth();
			double top = bounds.getY() + snapY;
			double bottom = top + bounds.getHeight();

			NodeRealizer nr = getView().getModel().getRealizer(node);
			// SnapBounds reads the realizer's bounds on every call, so previews drawn later follow
			// the node as it is then.
			SnapBounds shape = new SnapBounds(nr);

			for (int i = 0; i < fixedNodeLines.size(); i++)
			{
				Overlay kb = (Overlay)fixedNodeLines.get(i);
				collectGuideHits(kb, shape, newMouseCoordinates, left, top, right, bottom, range, drawables);
			}
			if (getOverlays().isEmpty()) continue;

			Iterator jIter = getOverlays().iterator();
			while (jIter.hasNext())
			{
				Overlay kb = (Overlay)jIter.next();
				collectGuideHits(kb, shape, newMouseCoordinates, left, top,
					right, bottom, range, drawables);
			}
		}

		// Bend anchors are moved by the delta only on the axes they follow, then tested against
		// segment lines with collectFixedLine.
		if (includeAll)
		{
			iter = fixedNodes.iterator();
			while (iter.hasNext())
			{
				Anchor anchor = (Anchor)iter.next();
				Point2 anchoredPosition = anchor.getPosition();
				boolean fixedX = anchor.isFixedX();
				// A locked axis keeps its original coordinate, and collectFixedLine then ignores
				// lines that would need that axis to move.
				double x = fixedX ? anchoredPosition.x : anchoredPosition.x + snapX;
				boolean fixedY = anchor.isFixedY();
				double y = fixedY ? anchoredPosition.y : anchoredPosition.y + snapY;
				for (int i = 0; i < fixedSegmentLines.size(); i++)
				{
					Overlay kb = (Overlay)fixedSegmentLines.get(i);
					collectFixedLine(kb, newMouseCoordinates, fixedX, fixedY, x, y, drawables);
				}
				if (getOverlays().isEmpty()) continue;
				Iterator jIter = getOverlays().iterator();
				while (jIter.hasNext())
				{
					Overlay kb = (Overlay)jIter.next();
					collectFixedLine(kb, newMouseCoordinates, fixedX, fixedY, x, y, drawables);
				}
			}
		}

		// At most one guide is made, along the axis where the drag has moved least, and only when
		// that movement is within range.
		if (showGuides)
		{
			// Example: offset (100,100) and mouse (103,150) give snapX 3 and snapY 50; x is the
			// smaller move, so with a range of 10 a vertical guide at x 100 is added.
			if (Math.abs(snapX) < Math.abs(snapY))
			{
				// When the smaller move is still out of range, no guide is added and the hits
				// gathered so far are returned.
				if (!(Math.abs(snapX) < range)) return layoutItems(drawables, newMouseCoordinates);

				// Draws a vertical line through the offset from 60 above the upper point to 60
				// below the lower one, with a marker at the offset; in the example above it runs
				// from y 40 to y 210.
				SnapHit line = new SnapHit(10.0, new Drawable()
				{
					public void draw(Graphics2D graphics)
					{
						double y0 = Math.min(SnapController.this.getOffset().y, newMouseCoordinates.y);
						double y1 = Math.max(SnapController.this.getOffset().y, newMouseCoordinates.y);
						graphics.draw(new Line2D.Double(SnapController.this.getOffset().x, y0 - 60.0,
							SnapController.this.getOffset().x, y1 + 60.0));
						Overlay.drawMarker(graphics, SnapController.this.getOffset().x, SnapController.this.getOffset().y);
					}
					public Rectangle getBounds()
					{
						double y0 = Math.min(SnapController.this.getOffset().y, newMouseCoordinates.y);
						double y1 = Math.max(SnapController.this.getOffset().y, newMouseCoordinates.y);
						// The bounds add 10 on each side of the line and at each end: for the
						// example they are x 90, y 30, width 20 and height 190.
						return new Rectangle((int)(SnapController.this.getOffset().x - 10.0),
							(int)(y0 - 60.0 - 10.0),
							20,
							(int)(y1 - y0 + 140.0));
					}
				})
				{
					// Set by constrainDrag and read by overlapsMovers, so it reflects the last
					// constrainDrag call on this hit.
					boolean aligned;
					public boolean overlapsMovers(
						Point2 worldLocation, Point2 example, byte violation)
					{
						// Reports an overlap only when the last constraint newly locked x and the
						// example point sits on the guide away from the offset itself.
						return aligned &&
							example.x == SnapController.this.getOffset().x &&
							example.y != SnapController.this.getOffset().y;
					}
					public byte constrainDrag(Point2 worldLocation, Point2D.Double mutableDest,
						byte allowedMovement)
					{
						// aligned records whether x was still free before this guide took it; the
						// destination x is then set to the offset and X is added to the returned
						// axes.
						aligned = (allowedMovement & FLAG_X) == 0;
						mutableDest.x = SnapController.this.getOffset().x;
						return (byte)(FLAG_X | allowedMovement);
					}
				};
				drawables.add(line);
				return layoutItems(drawables, newMouseCoordinates);
			}
			// Mirrors the vertical case for a horizontal guide through the offset; it is reached
			// when snapY is at most snapX in size.
			if (Math.abs(snapY) < range)
			{
				SnapHit line = new SnapHit(10.0,
					new Drawable()
					{
						public void draw(Graphics2D graphics)
						{
							double x0 = Math.min(SnapController.this.getOffset().x, newMouseCoordinates.x);
							double x1 = Math.max(SnapController.this.getOffset().x, newMouseCoordinates.x);
							graphics.draw(new Line2D.Double(x0 - 60.0, SnapController.this.getOffset().y,
								x1 + 60.0, SnapController.this.getOffset().y));
							Overlay.drawMarker(graphics, SnapController.this.getOffset().x, SnapController.this.getOffset().y);
						}
						public Rectangle getBounds()
						{
							double x0 = Math.min(SnapController.this.getOffset().x, newMouseCoordinates.x);
							double x1 = Math.max(SnapController.this.getOffset().x, newMouseCoordinates.x);
							// Example: offset (100,100) and mouse (150,104) give bounds at x 30, y
							// 80, width 180 and height 40, around a line from x 40 to 210.
							return new Rectangle((int)(x0 - 60.0 - 10.0),
								(int)(SnapController.this.getOffset().y - 20.0),
								(int)(x1 - x0 + 130.0), 40);
						}
					})
					{
						boolean aligned;
						public boolean overlapsMovers(
							Point2 worldLocation, Point2 example, byte violation)
						{
							return aligned &&
								example.x != SnapController.this.getOffset().x &&
								example.y == SnapController.this.getOffset().y;
						}
						public byte constrainDrag(Point2 worldLocation, Point2D.Double mutableDest,
							byte allowedMovement)
						{
							aligned = (allowedMovement & FLAG_Y) == 0;
							mutableDest.y = SnapController.this.getOffset().y;
							return (byte)(FLAG_Y | allowedMovement);
						}
					};
				drawables.add(line);
			}
		}
		// Hits from every pass go to layoutItems together with the mouse position.
		return layoutItems(drawables, newMouseCoordinates);
	}

	/**
	* Snaps a moving anchor to a segment snap line.
	*/
	private void collectFixedLine(Overlay kb, Point2 pWorld,
		boolean fixedX, boolean fixedY, double x, double y, List drawables)
	{
		// Orientation 0 lines are horizontal: they need a free y and an x within the line's
		// extent; the window of 5 world units does not scale with zoom.
		if (kb.getOrientation() == 0)
		{
			if (fixedY || !(kb.getFrom() <= x) || !(kb.getTo() >= x)) return;
			// Example: a line at y 100 from 0 to 200 and an anchor at (50, 97) give dy 3, so the
			// hit targets the mouse y plus 3.
			double dy = kb.getPosition().y - y;
			if (!(Math.abs(dy) < 5.0)) return;
			// Weight 0.1; the target is the mouse coordinate that puts the anchor on the line.
			SnapHit line = SnapHit.createFixed(0.1, kb, false, pWorld.y + dy);
			drawables.add(line);
			return;
		}

		// Horizontal alignments.
		if (!fixedX && kb.getFrom() <= y && kb.getTo() >= y)
		{
			// Vertical lines mirror that: free x, y within the extent, and x within 5 of the line.
			double dx = kb.getPosition().x - x;
			if (Math.abs(dx) < 5.0)
			{
				SnapHit line = SnapHit.createFixed(0.1, kb, true, pWorld.x + dx);
				drawables.add(line);
			}
		}
	}

	/**
	* Collects a node boundary guide hit.
	*/
	private void collectGuideHits(Overlay kb, Rectangle2D shape, Point2 pWorld,
		double left, double top, double right, double bottom, double range, List drawables)
	{
		// The line's type picks the side of the moving node it is matched with: 1 the top, 2 the
		// bottom, 4 the left, 8 the right and 16 the center on the axis given by the orientation;
		// hits are weighted by (range - distance) times the line weight.
		switch (kb.getSnapType())
		{
			case 1:
				// The node's extent along the line must overlap the open interval from getFrom to
				// getTo.
				if (left < kb.getTo() && right > kb.getFrom())
				{
					double dy = kb.getPosition().y - top;
					double distance = Math.abs(dy);
					if (distance < range)
					{
						Drawable entry = kb instanceof Previewable ?
							((Previewable)kb).toPreview(shape) : kb;
						// Example: range 10, a line at y 200 with weight 0.9 and a node top at 195
						// give dy 5 and weight (10 - 5) * 0.9 = 4.5, with the target at the mouse
						// y plus 5.
						drawables.add(SnapHit.createFixedWithData((range - distance) * kb.getWeight(),
							entry, false, pWorld.y + dy, kb.getKey()));
					}
				}
				return;
			case 2:
				if (left < kb.getTo() && right > kb.getFrom())
				{
					// Matches the bottom: ranged type 2 lines from collectSnapLines lie on fixed
					// nodes' tops, so a moving bottom meets them, while the non-ranged type 2
					// lines lie on bottoms and align bottom with bottom.
					double dy = kb.getPosition().y - bottom;
					double distance = Math.abs(dy);
					if (distance < range)
					{
						Drawable entry = kb instanceof Previewable ?
							((Previewable)kb).toPreview(shape) : kb;
						drawables.add(SnapHit.createFixedWithData((range - distance) * kb.getWeight(),
							entry, false, pWorld.y + dy, kb.getKey()));
					}
				}
				return;
			case 4:
				if (top < kb.getTo() && bottom > kb.getFrom())
				{
					// Matches the node's left side, which ranged type 4 lines on fixed right sides
					// and the gap side lines supply.
					double dx = kb.getPosition().x - left;
					double distance = Math.abs(dx);
					if (distance < range)
					{
						Drawable entry = kb instanceof Previewable ?
							((Previewable)kb).toPreview(shape) : kb;
						drawables.add(SnapHit.createFixedWithData((range - distance) * kb.getWeight(),
							entry, true, pWorld.x + dx, kb.getKey()));
					}
				}
				return;
			case 8:
				if (top < kb.getTo() && bottom > kb.getFrom())
				{
					// Matches the node's right side, the mirror of the type 4 case.
					double dx = kb.getPosition().x - right;
					double distance = Math.abs(dx);
					if (distance < range)
					{
						Drawable entry = kb instanceof Previewable ?
							((Previewable)kb).toPreview(shape) : kb;
						drawables.add(SnapHit.createFixedWithData((range - distance) * kb.getWeight(),
							entry, true, pWorld.x + dx, kb.getKey()));
					}
				}
				return;
			case 16:
				// Center lines with orientation 1 are vertical and compare with the node's
				// horizontal middle; the others compare with its vertical middle.
				if (kb.getOrientation() == 1)
				{
					if (top < kb.getTo() && bottom > kb.getFrom())
					{
						double dx = kb.getPosition().x - (left + right) * 0.5;
						double distance = Math.abs(dx);
						if (distance < range)
						{
							Drawable entry = kb instanceof Previewable ?
								((Previewable)kb).toPreview(shape) : kb;
							drawables.add(SnapHit.createFixedWithData((range - distance) * kb.getWeight(),
								entry, true, pWorld.x + dx, kb.getKey()));
						}
					}
					return;
				}
				if (left < kb.getTo() && right > kb.getFrom())
				{
					double dy = kb.getPosition().y - (top + bottom) * 0.5;
					double distance = Math.abs(dy);
					if (distance < range)
					{
						Drawable entry = kb instanceof Previewable ?
							((Previewable)kb).toPreview(shape) : kb;
						drawables.add(SnapHit.createFixedWithData((range - distance) * kb.getWeight(),
							entry, false, pWorld.y + dy, kb.getKey()));
					}
				}
				return;
			// Other types give no hit.
			default:
		}
	}

	/**
	* Generates the hit for a SnapPair.
	*/
	private void collectPairHit(SnapPair pair,
		double dx, double dy, double range, List drawables, Overlay kb)
	{
		// The pair decides whether the line is parallel, near enough and overlapping; this method
		// only drops the UNBOUNDED result.
		SnapHit hit = pair.createHit(kb, getOffset(), dx, dy, range);
		// Compared by identity with the shared sentinel.
		if (hit != SnapHit.UNBOUNDED) drawables.add(hit);
	}

	/**
	* Finds sweep markers within the range of the coordinate and adds
	* all markers at the nearest distance.
	*/
	private void collectSweepHits(double range,
		SortedTree sweep, double w, List drawables, boolean vertical)
	{
		// An empty tree gives no hit.
		if (sweep.size() == 0) return;

		DistanceMarker pair;

		// The probe carries only the coordinate, since markers compare by distance alone; the
		// upper neighbour is the successor of the lower one, or the first entry when none is found
		// below.
		SortedTree.TreeNode lowerNode = sweep.findLower(
			new DistanceMarker(w, null, null));
		SortedTree.TreeNode upperNode = lowerNode != null ? lowerNode.next() :
			sweep.first();
		// A missing neighbour counts as infinitely far, so it is never chosen.
		double dLower = lowerNode != null ?
			((DistanceMarker)lowerNode.getValue()).distance : Double.POSITIVE_INFINITY;
		double dUpper = upperNode != null ?
			((DistanceMarker)upperNode.getValue()).distance : Double.POSITIVE_INFINITY;

		// Locate the nearest marker.
		dLower -= w;
		// Both values are now signed distances from the mouse coordinate.
		dUpper -= w;
		// The lower neighbour wins ties; the upper one is taken when strictly nearer or when only
		// it is in range. Example: markers at 70 and 75 with w 73 and range 5 give -3 and 2, so 75
		// is chosen.
		if (Math.abs(dLower) < range)
		{
			if (Math.abs(dUpper) < Math.abs(dLower))
			{
				pair = (DistanceMarker)upperNode.getValue();
			}
			else
			{
				pair = (DistanceMarker)lowerNode.getValue();
			}
		}
		else if (Math.abs(dUpper) < range)
		{
			pair = (DistanceMarker)upperNode.getValue();
		}
		else
		{
			pair = null;
		}

		// Add markers.
		if (pair != null)
		{
			// All markers with exactly the chosen distance are added, walking up from the upper
			// neighbour and down from the lower one; in the example only markers at 75 are added.
			while (upperNode != null &&
				((DistanceMarker)upperNode.getValue()).distance == pair.distance)
			{
				drawables.add(((DistanceMarker)upperNode.getValue()).createMarker(vertical));
				upperNode = upperNode.next();
			}
			while (lowerNode != null &&
				((DistanceMarker)lowerNode.getValue()).distance == pair.distance)
			{
				drawables.add(((DistanceMarker)lowerNode.getValue()).createMarker(vertical));
				lowerNode = lowerNode.previous();
			}
		}
	}

	/**
	* Collect node bounds where applicable.
	*/
	protected void collectNodeSnapLines(Node2 node, Collection nodeFixes, Collection segmentFixes)
	{
		// Overridable hook; only nodes whose realizer meets the view contribute lines.
		NodeRealizer nr = getView().getModel().getRealizer(node);
		if (intersectsView(nr))
		{
			// Collect the snap lines of the visible node.
			collectSnapLines(node, nr, nodeFixes, segmentFixes);
		}
	}

	/**
	* Collect node bounds snapping lines.
	*/
	protected void collectSnapLines(Node2 node, NodeRealizer nr, Collection nodeFixes, Collection segmentFixes)
	{
		// Table groups add row and column center lines first, then get the same side lines as
		// every other node.
		if (nr instanceof TableGroupNodeRealizer)
		{
			collectSegmentSnaps(node, (TableGroupNodeRealizer)nr,
				nodeFixes, segmentFixes);
		}
		double cx = nr.getCenterX();
		double cy = nr.getCenterY();
		double left = nr.getX();
		double width = nr.getWidth();
		double top = nr.getY();
		double height = nr.getHeight();
		double right = left + width;
		double bottom = top + height;
		// Key data for vertical lines is fetched with Boolean.TRUE and for horizontal lines with
		// Boolean.FALSE, the convention used for edges and node pairs elsewhere here.
		Object vertical = Attributes.get(node, Boolean.TRUE);
		Object horizontal = Attributes.get(node, Boolean.FALSE);
		double range = snapRange;
		// The four ranged side lines extend snapRange past the node. Example: x 100, y 50, width
		// 40, height 20 and range 40 put the top line at (120, 50), running from 60 to 180; being
		// type 2, it meets a moving node's bottom.
		nodeFixes.add(new PointSnap((byte)0, (byte)2, new Point2(cx, top),
			left - range, right + range, horizontal, 0.9));
		nodeFixes.add(new PointSnap((byte)0, (byte)1, new Point2(cx, bottom),
			left - range, right + range, horizontal, 0.9));
		nodeFixes.add(new PointSnap((byte)1, (byte)8, new Point2(left, cy),
			top - range, bottom + range, vertical, 0.9));
		nodeFixes.add(new PointSnap((byte)1, (byte)4, new Point2(right, cy),
			top - range, bottom + range, vertical, 0.9));
		// Stub lines sit len outside each side and go into the node list.
		double len = stubLength;
		if (len > 0)
		{
			nodeFixes.add(new ExtendedPointSnap((byte)0, (byte)2, new Point2(cx, top - len),
				left - range, right + range, horizontal, 0.95, len));
			nodeFixes.add(new ExtendedPointSnap((byte)0, (byte)1, new Point2(cx, bottom + len),
				left - range, right + range, horizontal, 0.95, len));
			nodeFixes.add(new ExtendedPointSnap((byte)1, (byte)8, new Point2(left - len, cy),
				top - range, bottom + range, vertical, 0.95, len));
			nodeFixes.add(new ExtendedPointSnap((byte)1, (byte)4, new Point2(right + len, cy),
				top - range, bottom + range, vertical, 0.95, len));
		}
		// Zero is accepted here, which places secondary lines on the sides themselves; they go
		// into the segment list for snap pairs.
		len = secondaryGap;
		if (len >= 0)
		{
			segmentFixes.add(new ExtendedPointSnap((byte)0, (byte)2, new Point2(cx, top - len),
				left - range, right + range, horizontal, 0.95, len));
			segmentFixes.add(new ExtendedPointSnap((byte)0, (byte)1, new Point2(cx, bottom + len),
				left - range, right + range, horizontal, 0.95, len));
			segmentFixes.add(new ExtendedPointSnap((byte)1, (byte)8, new Point2(left - len, cy),
				top - range, bottom + range, vertical, 0.95, len));
			segmentFixes.add(new ExtendedPointSnap((byte)1, (byte)4, new Point2(right + len, cy),
				top - range, bottom + range, vertical, 0.95, len));
		}
		// Center lines have no explicit extent, and the same objects go into both lists;
		// sweepSnapLines gathers lines into a set before clipping, so shared objects are handled
		// once.
		PointSnap center = new PointSnap((byte)0, (byte)16,
			new Point2(cx, cy), horizontal, 1.0);

		PointSnap middle = new PointSnap((byte)1, (byte)16,
			new Point2(cx, cy), vertical, 1.0);
		nodeFixes.add(center);
		nodeFixes.add(middle);
		segmentFixes.add(center);
		segmentFixes.add(middle);

		// Add non-ranged snap lines.
		nodeFixes.add(new PointSnap((byte)0, (byte)1, new Point2(cx, top),
			horizontal, 0.5));
		// Non-ranged lines that align equal sides, such as the moving top with this node's top, at
		// weight 0.5.
		nodeFixes.add(new PointSnap((byte)0, (byte)2, new Point2(cx, bottom),
			horizontal, 0.5));
		nodeFixes.add(new PointSnap((byte)1, (byte)4, new Point2(left, cy),
			vertical, 0.5));
		nodeFixes.add(new PointSnap((byte)1, (byte)8, new Point2(right, cy),
			vertical, 0.5));
	}

	/**
	* Collect lines through the innermost rows and columns of table groups.
	*/
	protected void collectSegmentSnaps(Node2 node, TableGroupNodeRealizer nr, Collection nodeFixes, Collection segmentFixes)
	{
		// Uses the same key convention as collectSnapLines.
		Object vertical = Attributes.get(node, Boolean.TRUE);
		Object horizontal = Attributes.get(node, Boolean.FALSE);

		// Descend through each row and locate the deepest within the group.
		List openRows = new ArrayList();
		// Rows are visited breadth-first with the list as a queue; only rows without sub-rows add
		// a line.
		openRows.addAll(nr.getTable().getRows());
		while (!openRows.isEmpty())
		{
			TableGroupNodeRealizer.Row2 row = (TableGroupNodeRealizer.Row2)
				openRows.remove(0);
			if (row.getRows().isEmpty())
			{
				Rectangle2D bounds = row.getBounds();
				// A plain Overlay through the row's vertical center, spanning the row's width, so
				// previews draw the line itself.
				nodeFixes.add(new Overlay((byte)0, (byte)16,
					new Point2(bounds.getX(), bounds.getCenterY()),
					bounds.getX(), bounds.getMaxX(),
					horizontal, 0.9));
				continue;
			}
			openRows.addAll(row.getRows());
		}
		List openColumns = new ArrayList();
		// Columns are handled the same way, each leaf column giving a vertical line through its
		// horizontal center along its height.
		openColumns.addAll(nr.getTable().getColumns());
		while (!openColumns.isEmpty())
		{
			TableGroupNodeRealizer.Column column = (TableGroupNodeRealizer.Column)
				openColumns.remove(0);
			if (column.getColumns().isEmpty())
			{
				Rectangle2D bounds = column.getBounds();
				nodeFixes.add(new Overlay((byte)1, (byte)16,
					new Point2(bounds.getCenterX(), bounds.getY()),
					bounds.getY(), bounds.getMaxY(),
					vertical, 0.9));
				continue;
			}
			openColumns.addAll(column.getColumns());
		}
	}

	/**
	* Locate the edges and visible nodes within the diagram view.
	*/
	protected void collectFixedSnaps(final Collection fixedNodeSnapLines, final Collection fixedSegmentSnapLines)
	{
		// Order matters: segment and node lines come first, the neighbour gap lines next, and
		// clipping runs last over everything in both lists.
		final GraphView diagram = getView().getModel();
		// Add guide points for each segment.
		if (snapToSegments) collectSegmentLines(fixedNodeSnapLines, fixedSegmentSnapLines);

		// Snap to node sides.
		if (snapToNodes) collectNodeSnaps(fixedNodeSnapLines, fixedSegmentSnapLines);

		// Snap lines between neighbouring nodes.
		if (snapToMidpoints || snapToSides)
		{
			// Neighbours along the X axis.
			new Sweeper()
			{
				// Receives a pair a, b that are neighbours along x, with from and to bounding
				// their shared span along y.
				protected void onOverlap(Node2 a, Node2 b,
					boolean alongX, double from, double to)
				{
					// Overlaps shorter than SNAP_DISTANCE give no gap lines.
					if (to - from < SNAP_DISTANCE) return;

					NodeRealizer ar = diagram.getRealizer(a);
					double aLow = ar.getX();
					double aHigh = aLow + ar.getWidth();
					double aMid = (aLow + aHigh) * 0.5;
					NodeRealizer br = diagram.getRealizer(b);
					double bLow = br.getX();
					double bHigh = bLow + br.getWidth();
					// lower and upper span both nodes on y plus snapRange; mid is the center of
					// their shared y range and anchors every line for the pair.
					double lower = Math.min(ar.getY(), br.getY()) - snapRange;
					double upper = Math.max(ar.getY() + ar.getHeight(), br.getY() + br.getHeight()) + snapRange;
					double overlapLow = Math.max(ar.getY(), br.getY());
					double overlapHigh = Math.min(ar.getY() + ar.getHeight(), br.getY() + br.getHeight());
					Object aData = Attributes.get(a, alongX ? Boolean.TRUE : Boolean.FALSE);
					Object bData = Attributes.get(b, alongX ? Boolean.TRUE : Boolean.FALSE);
					Object abData;
					// Ordering by index makes the pair key the same whichever node the sweep
					// reports first.
					if (a.index() < b.index())
					{
						abData = Attributes.getPair(a, b, alongX ? Boolean.TRUE : Boolean.FALSE);
					}
					else
					{
						abData = Attributes.getPair(b, a, alongX ? Boolean.TRUE : Boolean.FALSE);
					}

					double mid = (overlapLow + overlapHigh) * 0.5;
					// a lies left of b. Example: a spans x 0 to 40 and b spans 100 to 140: the gap
					// is 60, the primary line sits at 70, the side lines at 200 and -60, the
					// mirrored centers at 220 and -80, and the bisection at 70.
					if (aHigh < bLow)
					{
						if (snapToSides)
						{
							// Primary alignment line (closest to nodes).
							SnapLine line = new SnapLine((byte)1, (byte)16,
								new Point2((aHigh + bLow) * 0.5, mid),
								lower, upper, abData, 1.0, aHigh, bLow);
							// The primary gap line centers a moving node between the two and is
							// also offered to snap pairs.
							fixedNodeSnapLines.add(line);
							fixedSegmentSnapLines.add(line);

							// Secondary alignment lines (extending at the offset).
							fixedNodeSnapLines.add(new SideSnapLine((byte)1, (byte)4, new Point2(
								bHigh + (bLow - aHigh), mid),
								lower, upper, bData, 0.5, bLow, aHigh, bHigh));
							// Each side line repeats the gap beyond one node: type 4 at bHigh plus
							// the gap meets a moving node's left side, type 8 at aLow minus the
							// gap its right side.
							fixedNodeSnapLines.add(new SideSnapLine((byte)1, (byte)8, new Point2(
								aLow - (bLow - aHigh), mid),
								lower, upper, aData, 0.5, bLow, aHigh, aLow));
						}
						// Without midpoint snapping nothing more is added for this pair.
						if (!snapToMidpoints) return;
						double bMid = (bLow + bHigh) * 0.5;
						// Mirrors each node's center across the other, so a third node can keep
						// equal center spacing; weight 0.1.
						fixedNodeSnapLines.add(new Overlay((byte)1, (byte)16, new Point2(
							bMid + bMid - aMid, mid),
							lower, upper, bData, 0.1));
						fixedNodeSnapLines.add(new Overlay((byte)1, (byte)16, new Point2(
							aMid - (bMid - aMid), mid),
							lower, upper, aData, 0.1));

						// Bisection.
						fixedNodeSnapLines.add(new Overlay((byte)1, (byte)16, new Point2(
							(aMid + bMid) * 0.5, mid),
							lower, upper, abData, 0.25));
						// Returns so the mirrored branch below is not tested.
						return;
					}
					// Mirror case with b left of a; nodes that touch or overlap along x match
					// neither branch and give no lines.
					if (bHigh < aLow)
					{
						if (snapToSides)
						{
							// Primary alignment line (closest to nodes).
							SnapLine line = new SnapLine((byte)1, (byte)16,
								new Point2((bHigh + aLow) * 0.5, mid),
								lower, upper, abData, 1.0, bHigh, aLow);
							fixedNodeSnapLines.add(line);
							fixedSegmentSnapLines.add(line);

							// Secondary alignment lines (extending at the offset).
							fixedNodeSnapLines.add(new SideSnapLine((byte)1, (byte)4, new Point2(
								aHigh + (aLow - bHigh), mid),
								lower, upper, aData, 0.5, aLow, bHigh, aHigh));
							fixedNodeSnapLines.add(new SideSnapLine((byte)1, (byte)8, new Point2(
								bLow - (aLow - bHigh), mid),
								lower, upper, bData, 0.5, aLow, bHigh, bLow));
						}
						if (snapToMidpoints)
						{
							double bMid = (bLow + bHigh) * 0.5;
							fixedNodeSnapLines.add(new Overlay((byte)1, (byte)16, new Point2(
								aMid + aMid - bMid, mid),
								lower, upper, aData, 0.1));
							fixedNodeSnapLines.add(new Overlay((byte)1, (byte)16, new Point2(
								bMid - (aMid - bMid), mid),
								lower, upper, bData, 0.1));

							// Bisection.
							fixedNodeSnapLines.add(new Overlay((byte)1, (byte)16, new Point2(
								(aMid + bMid) * 0.5, mid),
								lower, upper, abData, 0.25));
						}
					}
				}
			}.sweep(diagram, candidateNodes,
				getView().getVisibleRect().getBounds2D(), true);

			// Neighbours along the Y axis.
			new Sweeper()
			{
				// The second sweep runs along y with x and y swapped; its lines are horizontal
				// (orientation 0) and its side lines use types 1 and 2.
				protected void onOverlap(Node2 a, Node2 b,
					boolean alongX, double from, double to)
				{
					if (to - from < SNAP_DISTANCE) return;

					NodeRealizer ar = diagram.getRealizer(a);
					double aLow = ar.getY();
					double aHigh = aLow + ar.getHeight();
					double aMid = (aLow + aHigh) * 0.5;
					NodeRealizer br = diagram.getRealizer(b);
					double bLow = br.getY();
					double bHigh = bLow + br.getHeight();
					double lower = Math.min(ar.getX(), br.getX()) - snapRange;
					double upper = Math.max(ar.getX() + ar.getWidth(), br.getX() + br.getWidth()) + snapRange;
					double overlapLow = Math.max(ar.getX(), br.getX());
					double overlapHigh = Math.min(ar.getX() + ar.getWidth(), br.getX() + br.getWidth());
					Object aData = Attributes.get(a, alongX ? Boolean.TRUE : Boolean.FALSE);
					Object bData = Attributes.get(b, alongX ? Boolean.TRUE : Boolean.FALSE);
					Object abData;
					if (a.index() < b.index())
					{
						abData = Attributes.getPair(a, b, alongX ? Boolean.TRUE : Boolean.FALSE);
					}
					else
					{
						abData = Attributes.getPair(b, a, alongX ? Boolean.TRUE : Boolean.FALSE);
					}

					double mid = (overlapLow + overlapHigh) * 0.5;
					if (aHigh < bLow)
					{
						if (snapToSides)
						{
							// Primary alignment line (closest to nodes).
							SnapLine line = new SnapLine((byte)0, (byte)16,
								new Point2(mid, (aHigh + bLow) * 0.5),
								lower, upper, abData, 1.0, aHigh, bLow);
							fixedNodeSnapLines.add(line);
							fixedSegmentSnapLines.add(line);

							// Secondary alignment lines (extending at the offset).
							fixedNodeSnapLines.add(new SideSnapLine((byte)0, (byte)1, new Point2(
								mid, bHigh + (bLow - aHigh)),
								lower, upper, bData, 0.5, bLow, aHigh, bHigh));
							// Type 1 at bHigh plus the gap meets a moving node's top; type 2 at
							// aLow minus the gap meets its bottom.
							fixedNodeSnapLines.add(new SideSnapLine((byte)0, (byte)2, new Point2(
								mid, aLow - (bLow - aHigh)),
								lower, upper, aData, 0.5, bLow, aHigh, aLow));
						}
						if (!snapToMidpoints) return;
						double bMid = (bLow + bHigh) * 0.5;
						fixedNodeSnapLines.add(new Overlay((byte)0, (byte)16, new Point2(
							mid, bMid + bMid - aMid),
							lower, upper, bData, 0.1));
						fixedNodeSnapLines.add(new Overlay((byte)0, (byte)16, new Point2(
							mid, aMid - (bMid - aMid)),
							lower, upper, aData, 0.1));

						// Bisection.
						fixedNodeSnapLines.add(new Overlay((byte)0, (byte)16, new Point2(
							mid, (aMid + bMid) * 0.5),
							lower, upper, abData, 0.25));
						return;
					}
					if (bHigh < aLow)
					{
						if (snapToSides)
						{
							// Primary alignment line (closest to nodes).
							SnapLine line = new SnapLine((byte)0, (byte)16,
								new Point2(mid, (bHigh + aLow) * 0.5),
								lower, upper, abData, 1.0, bHigh, aLow);
							fixedNodeSnapLines.add(line);
							fixedSegmentSnapLines.add(line);

							// Secondary alignment lines (extending at the offset).
							fixedNodeSnapLines.add(new SideSnapLine((byte)0, (byte)1, new Point2(
								mid, aHigh + (aLow - bHigh)),
								lower, upper, aData, 0.5, aLow, bHigh, aHigh));
							fixedNodeSnapLines.add(new SideSnapLine((byte)0, (byte)2, new Point2(
								mid, bLow - (aLow - bHigh)),
								lower, upper, bData, 0.5, aLow, bHigh, bLow));
						}
						if (snapToMidpoints)
						{
							double bMid = (bLow + bHigh) * 0.5;
							fixedNodeSnapLines.add(new Overlay((byte)0, (byte)16, new Point2(
								mid, aMid + aMid - bMid),
								lower, upper, aData, 0.1));
							fixedNodeSnapLines.add(new Overlay((byte)0, (byte)16, new Point2(
								mid, bMid - (aMid - bMid)),
								lower, upper, bData, 0.1));

							// Bisection.
							fixedNodeSnapLines.add(new Overlay((byte)0, (byte)16, new Point2(
								mid, (aMid + bMid) * 0.5),
								lower, upper, abData, 0.25));
						}
					}
				}
			}.sweep(diagram, candidateNodes,
				getView().getVisibleRect().getBounds2D(), false);
		}

		// Clip the snap lines at the node bounds.
		if (snapToBounds) sweepSnapLines(fixedNodeSnapLines, fixedSegmentSnapLines);
	}

	/**
	* Collect the snap lines of the visible candidate nodes.
	*/
	private void collectNodeSnaps(Collection nodeFixes, Collection segmentFixes)
	{
		// Only candidate nodes meeting the view contribute, through the overridable
		// collectNodeSnapLines.
		GraphView diagram = getView().getModel();
		Iterator iter = candidateNodes.iterator();
		while (iter.hasNext())
		{
			Node2 node = (Node2)iter.next();
			if (!intersectsView(diagram.getRealizer(node))) continue;
			collectNodeSnapLines(node, nodeFixes, segmentFixes);
		}
	}

	/**
	* Uses a plane sweep to clip the snap lines at the bounds of the visible candidate nodes.
	* @param nodeLines The node snap lines.
	* @param segmentLines The segment snap lines.
	*/
	private void sweepSnapLines(Collection nodeLines, Collection segmentLines)
	{
		// Nothing to clip without lines or without candidate nodes.
		if (nodeLines.isEmpty() && segmentLines.isEmpty() || candidateNodes.isEmpty()) return;

		GraphView diagram = getView().getModel();
		List horizontalBounds = new ArrayList();
		List verticalBounds = new ArrayList();
		Iterator iter = candidateNodes.iterator();
		while (iter.hasNext())
		{
			Node2 node = (Node2)iter.next();
			NodeRealizer nr = diagram.getRealizer(node);
			// Only nodes meeting the view clip lines, the same nodes that contributed node lines.
			if (!intersectsView(nr)) continue;

			// Register the points.
			horizontalBounds.add(new SweepBound(nr.getX(),
				nr.getY(), nr.getY() + nr.getHeight(), true));
			// Each node gives an opening event at its left side and a closing event at its right
			// side for the x sweep, both carrying its y span; the y sweep gets its top and bottom
			// the same way.
			horizontalBounds.add(new SweepBound(nr.getX() + nr.getWidth(),
				nr.getY(), nr.getY() + nr.getHeight(), false));
			verticalBounds.add(new SweepBound(nr.getY(),
				nr.getX(), nr.getX() + nr.getWidth(), true));
			verticalBounds.add(new SweepBound(nr.getY() + nr.getHeight(),
				nr.getX(), nr.getX() + nr.getWidth(), false));
		}

		// Add the snap lines as sweep events.
		Set snapLineSet = new HashSet();
		// The set removes lines that were put into both lists, so each is clipped once.
		snapLineSet.addAll(nodeLines);
		snapLineSet.addAll(segmentLines);
		// Horizontal lines become events in the x sweep list and vertical lines in the y sweep
		// list, next to the node sides.
		buildSweepEvents(horizontalBounds, verticalBounds, snapLineSet);

		// Each axis is swept on its own.
		sweepAndAssign(horizontalBounds);
		sweepAndAssign(verticalBounds);
	}

	/**
	* Sort the list and clip each snap line at the node bounds it meets.
	*/
	private void sweepAndAssign(List bounds)
	{
		// Sort the events by coordinate.
		Sorter.sort(bounds, null);

		// Active lines, ordered by their position across the sweep.
		SortedTree intersections = new SortedTree(
			new Comparator()
			{
				// Active lines are ordered by their position across the sweep, so a node's span
				// can be looked up as a range.
				public int compare(Object a, Object b)
				{
					SweepEvent ae = (SweepEvent)a;
					SweepEvent be = (SweepEvent)b;
					return Sorter.compare(ae.value, be.value);
				}
			});

		// Events are processed in coordinate order; the order of equal coordinates is left to
		// Sorter.
		Iterator iter = bounds.iterator();
		while (iter.hasNext())
		{
			Object e = iter.next();
			if (e instanceof SweepBound)
			{
				SweepBound begin = (SweepBound)e;

				// Locate all lines that are currently in range.
				SweepEvent start = new SweepEvent(null, 0.0, begin.low, 0.0, null);
				// Probes for the node's span; only value matters to the comparator.
				SweepEvent end = new SweepEvent(null, 0.0, begin.high, 0.0, null);
				// With no active lines there is nothing to clip.
				if (intersections.size() == 0) continue;
				SortedTree.TreeNode first = intersections.findHigher(end);
				SortedTree.TreeNode at = intersections.findLower(start);
				// Walks the active lines from the entry after findLower(start), or the first
				// entry, up to the node returned by findHigher(end).
				at = at != null ? at.next() : intersections.first();
				while (at != first)
				{
					SweepEvent event = (SweepEvent)at.getValue();
					// Advances before the current line may be removed from the tree.
					at = at.next();
					if (begin.opening)
					{
						// An opening side beyond the line's anchor ends the line there: a
						// horizontal line at y 50 anchored at x 120, met by a node spanning x 200
						// to 240 and y 30 to 70, gets its end set to 200 and leaves the active
						// set.
						if (begin.coordinate > event.limit)
						{
							event.line.setTo(begin.coordinate);
							intersections.remove(event.treeNode);
							event.treeNode = null;
						}
					}
					else if (begin.coordinate < event.limit)
					{
						// A closing side before the anchor moves the line's start: the same line
						// starting at 0, met by a node from x 20 to 40, starts at 40 instead.
						event.line.setFrom(begin.coordinate);
					}
				}
				continue;
			}

			SweepEvent event = (SweepEvent)e;
			// Begin events carry no partner; they add the line to the active set and remember its
			// tree node.
			if (event.partner == null)
			{
				// Start of a line: add it to the active lines.
				event.treeNode = intersections.insert(event);
				continue;
			}
			// A null tree node on the begin event means an opening side already clipped and
			// removed the line.
			if (event.partner.treeNode == null)
			{
				// The line has already been clipped and removed.
				continue;
			}
			// The end event removes the line through its begin partner.
			intersections.remove(event.partner.treeNode);
			event.partner.treeNode = null;
		}
	}

	/**
	* Populates the begin and end points so they can be sorted into an efficient sweep.
	*/
	private void buildSweepEvents(List entries, List overlays, Collection lines)
	{
		// Each line gives a begin and an end event along its direction: horizontal lines use
		// getFrom and getTo on x, their y as value and their anchor x as limit; vertical lines
		// swap the axes.
		Iterator iter = lines.iterator();
		while (iter.hasNext())
		{
			Overlay kb = (Overlay)iter.next();
			Point2 location = kb.getPosition();
			if (kb.getOrientation() == 0)
			{
				// Horizontal lines.
				SweepEvent begin = new SweepEvent(kb, kb.getFrom(), location.y,
					location.x, null);
				entries.add(begin);
				// The end event links to its begin event so sweepAndAssign can find the line's
				// tree node.
				entries.add(new SweepEvent(kb, kb.getTo(), location.y,
					location.x, begin));
				continue;
			}
			SweepEvent begin = new SweepEvent(kb, kb.getFrom(), location.x,
				location.y, null);
			overlays.add(begin);
			overlays.add(new SweepEvent(kb, kb.getTo(), location.x,
				location.y, begin));
		}
	}

	/**
	* Collect snap lines for the segments of all edges.
	*/
	private void collectSegmentLines(Collection nodeLines, Collection segmentLines)
	{
		// Walks every edge in the diagram; the null set makes indexFixed fill only the maps, so
		// moving bends and ports keep their flags in buildAnchors.
		GraphView diagram = getView().getModel();
		Map shapeMap = new HashMap(movedShapes.size());
		Map anchorMap = new HashMap(fixedAnchors.size());
		indexFixed(shapeMap, anchorMap, null);

		// Build marker lists for every edge in the diagram.
		EdgeCursor cursor = diagram.edges();
		while (cursor.ok())
		{
			AbstractEdge edge = diagram.getEdgeRealizer(cursor.edge());

			// The anchor point lists are in order.
			Anchor[] anchors = buildAnchors(edge, shapeMap, anchorMap);

			for (int i = 1; i < anchors.length; i++)
			{
				Anchor before = anchors[i - 1];
				Anchor after = anchors[i];
				// A segment counts as fixed on an axis only when both its ends stay put on that
				// axis.
				collectEdgeSnaps(nodeLines, segmentLines, edge,
					before.getPosition(), after.getPosition(),
					before.isFixedX() && after.isFixedX(), before.isFixedY() && after.isFixedY());
			}
			cursor.next();
		}
	}

	/**
	* Populates the node and segment sweeps with snap lines calculated from
	* a fixed segment of the edge.
	*/
	private void collectEdgeSnaps(Collection nodeLines, Collection segmentLines, AbstractEdge edge,
		Point2 p0, Point2 p1, boolean fixedX, boolean fixedY)
	{
		// Only segments that are exactly vertical or horizontal and fixed across their direction
		// give lines.
		double len = secondaryGap;
		double len2 = tertiaryGap;
		if (p0.x == p1.x && fixedX)
		{
			// Vertical segment line.
			if (!intersectsLine2(edge, p0, p1)) return;
			// Lines pass through the segment midpoint; y0 and y1 are the segment's ends widened by
			// snapRange.
			Object data = Attributes.get(edge.getEdge(), Boolean.TRUE);
			Point2 sum = new Point2(p0.x, (p1.y + p0.y) * 0.5);
			double y0 = Math.min(p0.y, p1.y) - snapRange;
			double y1 = Math.max(p0.y, p1.y) + snapRange;
			// Type 4 and type 8 lines let either side of a moving shape meet the segment, at
			// weight 0.2, for snap pairs.
			segmentLines.add(new PointSnap((byte)1, (byte)4, sum, data, 0.2));
			segmentLines.add(new PointSnap((byte)1, (byte)8, sum, data, 0.2));

			// Add extended snap line to node sweeps.
			if (len > 0)
			{
				// Secondary lines at len on each side go into the node list for moving node sides.
				nodeLines.add(new ExtendedPointSnap((byte)1, (byte)4,
					new Point2(sum.x + len, sum.y), y0, y1, data, 0.4, len));
				nodeLines.add(new ExtendedPointSnap((byte)1, (byte)8,
					new Point2(sum.x - len, sum.y), y0, y1, data, 0.4, len));
			}
			// Tertiary lines go into the segment list; a value of zero or less ends the method
			// here.
			if (!(len2 > 0)) return;
			segmentLines.add(new ExtendedPointSnap((byte)1, (byte)4,
				new Point2(sum.x + len2, sum.y), y0, y1, data, 0.4, len2));
			segmentLines.add(new ExtendedPointSnap((byte)1, (byte)8,
				new Point2(sum.x - len2, sum.y), y0, y1, data, 0.4, len2));
			return;
		}
		// Mirrors the vertical case for horizontal fixed segments, using types 1 and 2.
		if (p0.y == p1.y && fixedY && intersectsLine2(edge, p0, p1))
		{
			// Horizontal segment line.
			Object data = Attributes.get(edge.getEdge(), Boolean.FALSE);
			Point2 sum = new Point2((p0.x + p1.x) * 0.5, p1.y);
			double x0 = Math.min(p0.x, p1.x) - snapRange;
			double x1 = Math.max(p0.x, p1.x) + snapRange;
			segmentLines.add(new PointSnap((byte)0, (byte)1, sum, data, 0.2));
			segmentLines.add(new PointSnap((byte)0, (byte)2, sum, data, 0.2));

			// Add extended snap line.
			if (len > 0)
			{
				nodeLines.add(new ExtendedPointSnap((byte)0, (byte)1,
					new Point2(sum.x, sum.y + len), x0, x1, data, 0.4, len));
				nodeLines.add(new ExtendedPointSnap((byte)0, (byte)2,
					new Point2(sum.x, sum.y - len), x0, x1, data, 0.4, len));
			}
			if (len2 > 0)
			{
				segmentLines.add(new ExtendedPointSnap((byte)0, (byte)1,
					new Point2(sum.x, sum.y + len2), x0, x1, data, 0.4, len2));
				segmentLines.add(new ExtendedPointSnap((byte)0, (byte)2,
					new Point2(sum.x, sum.y - len2), x0, x1, data, 0.4, len2));
			}
		}
	}

	/**
	* Draws a parallel space with a pair of lines.
	*/
	private static class SnapLine extends Overlay implements Previewable
	{
		/** The minimum and maximum to draw for the guides. */
		protected final double spanStart;
		protected final double spanEnd;

		/**
		 * spanStart and spanEnd are the two facing sides of the gap between the neighbour nodes,
		 * measured across the line.
		 */
		public SnapLine(byte orientation, byte location, Point2 offset,
			double lower, double upper, Object keyInfo, double spacing,
			double spanStart, double spanEnd)
		{
			super(orientation, location, offset, lower, upper, keyInfo, spacing);
			this.spanStart = spanStart;
			this.spanEnd = spanEnd;
		}

		/**
		 * The preview is bound to the given rectangle, which for moving nodes is a SnapBounds that
		 * follows the realizer.
		 */
		public Drawable toPreview(final Rectangle2D rect)
		{
			return new Drawable()
			{
				public void draw(Graphics2D g)
				{
					SnapLine.this.drawPreview(g, rect);
				}
				public Rectangle getBounds()
				{
					return SnapLine.this.previewBounds(rect);
				}
			};
		}

		/**
		 * Covers the four lines drawn by drawPreview, grown by 20 on each side.
		 */
		public Rectangle previewBounds(Rectangle2D rect)
		{
			if (getOrientation() == 0)
			{
				double x0;
				double x1;
				// The guides reach from the rectangle toward the line's anchor, starting 8 beyond
				// the nearer end of the line's extent; which side of the anchor the rectangle's
				// center lies on picks the end.
				if (rect.getCenterX() < getPosition().x)
				{
					x0 = Math.min(rect.getX(), getFrom()) - 8.0;
					x1 = Math.max(rect.getX(), getPosition().x);
				}
				else
				{
					x1 = Math.min(rect.getX() + rect.getWidth(), getPosition().x);
					x0 = Math.max(rect.getX() + rect.getWidth(), getTo()) + 8.0;
				}
				double y0 = rect.getY();
				double y1 = y0 + rect.getHeight();
				Rectangle2D.Double shape = new Rectangle2D.Double(
					Math.min(x0, x1),
					Math.min(Math.min(y0, y1), Math.min(spanStart, spanEnd)),
					Math.abs(x1 - x0), 0.0);
				// The height covers both the rectangle's span and both gap sides.
				shape.height = Math.max(Math.max(y0, y1), Math.max(spanStart, spanEnd)) - shape.y;
				Rectangle bounds = shape.getBounds();
				bounds.grow(20, 20);
				return bounds;
			}
			double x0 = rect.getX();
			double x1 = rect.getX() + rect.getWidth();
			double y0;
			double y1;
			if (rect.getCenterY() < getPosition().y)
			{
				y0 = Math.min(rect.getY(), getFrom()) - 8.0;
				y1 = Math.max(rect.getY(), getPosition().y);
			}
			else
			{
				y1 = Math.min(rect.getY() + rect.getHeight(), getPosition().y);
				y0 = Math.max(rect.getY() + rect.getHeight(), getTo()) + 8.0;
			}
			Rectangle2D.Double shape = new Rectangle2D.Double(
				Math.min(Math.min(x0, x1), Math.min(spanStart, spanEnd)),
				Math.min(y0, y1), 0.0, Math.abs(y1 - y0));
			shape.width = Math.max(Math.max(x0, x1), Math.max(spanStart, spanEnd)) - shape.x;
			Rectangle bounds = shape.getBounds();
			bounds.grow(20, 20);
			return bounds;
		}

		/**
		 * Draws the gap's two sides and the rectangle's two sides as parallel lines, then a double
		 * arrow from the first gap side to the rectangle's near side and one from its far side to
		 * the second gap side; when centered, the arrows are equal.
		 */
		public void drawPreview(Graphics2D g, Rectangle2D rect)
		{
			// Extent of the guide lines along the snap line and the sides of the rectangle.
			double from;
			double to;
			double sideStart;
			double sideEnd;
			if (getOrientation() == 0)
			{
				if (rect.getCenterX() < getPosition().x)
				{
					from = Math.min(rect.getX(), getFrom()) - 8.0;
					to = Math.max(rect.getX(), getPosition().x);
				}
				else
				{
					to = Math.min(rect.getX() + rect.getWidth(), getPosition().x);
					from = Math.max(rect.getX() + rect.getWidth(), getTo()) + 8.0;
				}
				sideStart = rect.getY();
				sideEnd = sideStart + rect.getHeight();
			}
			else
			{
				sideStart = rect.getX();
				sideEnd = rect.getX() + rect.getWidth();
				if (rect.getCenterY() < getPosition().y)
				{
					from = Math.min(rect.getY(), getFrom()) - 8.0;
					to = Math.max(rect.getY(), getPosition().y);
				}
				else
				{
					to = Math.min(rect.getY() + rect.getHeight(), getPosition().y);
					from = Math.max(rect.getY() + rect.getHeight(), getTo()) + 8.0;
				}
			}
			if (getOrientation() == 0)
			{
				g.draw(new Line2D.Double(from, spanStart, to, spanStart));
				g.draw(new Line2D.Double(from, spanEnd, to, spanEnd));
				g.draw(new Line2D.Double(from, sideStart, to, sideStart));
				g.draw(new Line2D.Double(from, sideEnd, to, sideEnd));
				Connector2.drawDoubleArrow(g, from, spanStart, from, sideStart);
				Connector2.drawDoubleArrow(g, from, sideEnd, from, spanEnd);
				return;
			}
			g.draw(new Line2D.Double(spanStart, from, spanStart, to));
			g.draw(new Line2D.Double(spanEnd, from, spanEnd, to));
			g.draw(new Line2D.Double(sideStart, from, sideStart, to));
			g.draw(new Line2D.Double(sideEnd, from, sideEnd, to));
			Connector2.drawDoubleArrow(g, spanStart, from, sideStart, from);
			Connector2.drawDoubleArrow(g, spanEnd, from, sideEnd, from);
		}
	}

	/**
	* Snap line that repeats the distance between two nodes on the outer side of one of them.
	*/
	private static class SideSnapLine extends SnapLine
	{
		/**
		 * The outer side of the neighbour node beyond which the gap is repeated.
		 */
		private final double midCoord;

		public SideSnapLine(byte orientation, byte location, Point2 offset,
			double lower, double upper, Object keyshapes, double spacing,
			double spanStart, double spanEnd, double midCoord)
		{
			super(orientation, location, offset, lower, upper, keyshapes, spacing,
				spanStart, spanEnd);
			this.midCoord = midCoord;
		}

		public Drawable toPreview(final Rectangle2D rect)
		{
			return new Drawable()
			{
				public void draw(Graphics2D g)
				{
					SideSnapLine.this.drawPreview(g, rect);
				}
				public Rectangle getBounds()
				{
					return SideSnapLine.this.previewBounds(rect);
				}
			};
		}

		/**
		 * Like SnapLine, but the span covers the gap, the outer side and the matched rectangle
		 * side, and the guides always reach from 8 before the line's start to the anchor or the
		 * rectangle.
		 */
		public Rectangle previewBounds(Rectangle2D rect)
		{
			if (getOrientation() == 0)
			{
				double x0 = Math.min(rect.getX(), getFrom()) - 8.0;
				double x1 = Math.max(rect.getX(), getPosition().x);
				// Type 1 matches the rectangle's top and any other type its bottom; for vertical
				// lines type 4 matches its left side.
				double side = getSnapType() == 1 ? rect.getY() :
					rect.getY() + rect.getHeight();
				Rectangle2D.Double shape = new Rectangle2D.Double(
					Math.min(x0, x1),
					Math.min(Math.min(midCoord, side), Math.min(spanStart, spanEnd)),
					Math.abs(x1 - x0), 0.0);
				shape.height = Math.max(Math.max(midCoord, side), Math.max(spanStart, spanEnd)) - shape.y;
				Rectangle bounds = shape.getBounds();
				bounds.grow(20, 20);
				return bounds;
			}
			double side = getSnapType() == 4 ? rect.getX() :
				rect.getX() + rect.getWidth();
			double y0 = Math.min(rect.getY(), getFrom()) - 8.0;
			double y1 = Math.max(rect.getY(), getPosition().y);
			Rectangle2D.Double shape = new Rectangle2D.Double(
				Math.min(Math.min(midCoord, side), Math.min(spanStart, spanEnd)),
				Math.min(y0, y1), 0.0, Math.abs(y1 - y0));
			shape.width = Math.max(Math.max(midCoord, side), Math.max(spanStart, spanEnd)) - shape.x;
			Rectangle bounds = shape.getBounds();
			bounds.grow(20, 20);
			return bounds;
		}

		public void drawPreview(Graphics2D g, Rectangle2D rect)
		{
			double from;
			double to;
			double side;
			if (getOrientation() == 0)
			{
				from = Math.min(rect.getX(), getFrom()) - 8.0;
				to = Math.max(rect.getX(), getPosition().x);
				side = getSnapType() == 1 ? rect.getY() :
					rect.getY() + rect.getHeight();
			}
			else
			{
				side = getSnapType() == 4 ? rect.getX() :
					rect.getX() + rect.getWidth();
				from = Math.min(rect.getY(), getFrom()) - 8.0;
				to = Math.max(rect.getY(), getPosition().y);
			}
			if (getOrientation() == 0)
			{
				g.draw(new Line2D.Double(from, spanStart, to, spanStart));
				g.draw(new Line2D.Double(from, spanEnd, to, spanEnd));
				g.draw(new Line2D.Double(from, midCoord, to, midCoord));
				g.draw(new Line2D.Double(from, side, to, side));
				// One double arrow spans the existing gap and the other the distance from the
				// outer side to the rectangle side, so equal arrows show the repeated gap.
				Connector2.drawDoubleArrow(g, from, spanStart, from, spanEnd);
				Connector2.drawDoubleArrow(g, from, midCoord, from, side);
				return;
			}
			g.draw(new Line2D.Double(spanStart, from, spanStart, to));
			g.draw(new Line2D.Double(spanEnd, from, spanEnd, to));
			g.draw(new Line2D.Double(midCoord, from, midCoord, to));
			g.draw(new Line2D.Double(side, from, side, to));
			Connector2.drawDoubleArrow(g, spanStart, from, spanEnd, from);
			Connector2.drawDoubleArrow(g, midCoord, from, side, from);
		}
	}

	/**
	* Anchor for a port of an edge.
	*/
	public static class NodeAnchor extends Anchor
	{
		private Port node;

		/**
		* Create a port anchor.
		* @param originalNode The port.
		* @param anchor The anchor point.
		* @param flags The axes along which the anchor moves.
		*/
		public NodeAnchor(Port originalNode, Point2 anchor, byte flags)
		{
			super(anchor, flags);
			this.node = originalNode;
		}

		public Port getNode()
		{
			return node;
		}

		/**
		* Moves the port by the given offset, relative to the center of its node.
		*/
		public void applyOffset(double dxWorld, double dyWorld)
		{
			// The port's location is stored relative to the center of the node at its end.
			// Example: an anchor at (120, 80) following both axes, an offset of (5, 0) and a node
			// center of (100, 80) give the port location (25, 0).
			AbstractEdge edge = node.getOwner();
			NodeRealizer vertex;
			if (edge.getSourcePort() == node)
			{
				vertex = edge.getSourceRealizer();
			}
			else
			{
				vertex = edge.getTargetRealizer();
			}
			double cX = vertex.getCenterX();
			double cY = vertex.getCenterY();
			node.setLocation(xAt(dxWorld) - cX,
				yAt(dyWorld) - cY);
		}
	}

	/**
	* Container for a snap line end and its position that may be sorted.
	*/
	private static final class SweepEvent extends SortableValue
	{
		/**
		 * line is the snap line; value is its position across the sweep and limit its anchor
		 * position along it; partner links an end event to its begin event; treeNode is set only
		 * while the line is active.
		 */
		final Overlay line;
		final double value;
		final double limit;
		final SweepEvent partner;
		SortedTree.TreeNode treeNode;

		public SweepEvent(Overlay line, double coordinate,
			double low, double high, SweepEvent other)
		{
			// The sort key is the coordinate along the sweep, the line's from or to.
			super(coordinate);
			this.line = line;
			this.value = low;
			this.limit = high;
			this.partner = other;
		}
	}

	/**
	* Container for a low and high coordinate.
	*/
	private static final class SweepBound extends SortableValue
	{
		/**
		 * low and high are the node's span across the sweep; opening marks the left or top side.
		 */
		final double low;
		final boolean opening;
		final double high;

		public SweepBound(double coordinate, double low, double high, boolean opening)
		{
			super(coordinate);
			this.low = low;
			this.high = high;
			this.opening = opening;
		}
	}

	/**
	* Encapsulation for all objects that can be sorted along one axis.
	*/
	private static class SortableValue implements Comparable
	{
		double coordinate;

		private SortableValue(double coordinate)
		{
			this.coordinate = coordinate;
		}

		/**
		 * Ordered by coordinate alone, so events at equal coordinates compare as equal.
		 */
		public int compareTo(Object o)
		{
			SortableValue b = (SortableValue)o;
			return Sorter.compare(coordinate, b.coordinate);
		}
	}

	/**
	* Sweeps over the nodes and reports pairs of nodes whose extents overlap
	* across the sweep direction.
	*/
	abstract static class Sweeper
	{
		/**
		 * Collects start and end points of each node inside the clip, sorts them and keeps a tree
		 * recording, for each stretch across the sweep, the node whose far side was passed last;
		 * each starting node reports the nodes in that tree whose stretches it overlaps.
		 */
		public void sweep(LayoutGraph graph, Collection nodes, Rectangle2D clip, boolean alongX)
		{
			ArrayList points = new ArrayList(nodes.size() * 2);
			Iterator iter = nodes.iterator();
			while (iter.hasNext())
			{
				Node2 node = (Node2)iter.next();
				NodeLayout nodeLayout = graph.getNodeLayout(node);
				// A null clip keeps every node.
				if (clip != null && !clip.intersects(nodeLayout.getX(), nodeLayout.getY(),
					nodeLayout.getWidth(), nodeLayout.getHeight()))
				{
					continue;
				}
				double start;
				double end;
				double low;
				double high;
				if (alongX)
				{
					start = nodeLayout.getX();
					end = start + nodeLayout.getWidth();
					low = nodeLayout.getY();
					high = low + nodeLayout.getHeight();
				}
				else
				{
					start = nodeLayout.getY();
					end = start + nodeLayout.getHeight();
					low = nodeLayout.getX();
					high = low + nodeLayout.getWidth();
				}
				// Each node gives a start point at its near side and an end point at its far side,
				// both carrying its span across the sweep.
				points.add(new SweepPoint(start, node, true, low, high));
				points.add(new SweepPoint(end, node, false, low, high));
			}
			// SweepPoint orders ends before starts at equal coordinates, so a node ending where
			// another begins can still be reported as its neighbour.
			Sorter.sort(points, null);

			// Entries mark where the span of a node begins across the sweep.
			SortedTree tree = new SortedTree();
			// Sentinel entries with no node bound the tree, so every real entry has a successor
			// whose coordinate ends its stretch.
			tree.insert(new SweepEntry(-Double.MAX_VALUE, null));
			tree.insert(new SweepEntry(Double.MAX_VALUE, null));
			iter = points.iterator();
			while (iter.hasNext())
			{
				SweepPoint point = (SweepPoint)iter.next();
				SweepEntry entry = new SweepEntry(point.low, point.node);
				// Found before any insert; for an end point it is where the node's own entry goes.
				SortedTree.TreeNode lowNode = tree.findLower(entry);
				if (point.start)
				{
					// Report the nodes whose spans overlap the span of this node.
					SortedTree.TreeNode at = lowNode;
					// Reports every node owning a stretch that overlaps the new span, with the
					// shared part as from and to. Example: after a (x 0 to 40, y 0 to 20) ends,
					// the tree holds (0, a) and (20, no node); b starting at x 100 with y 10 to 30
					// walks from (0, a) and reports a with from 10 and to 20.
					while (at != null && ((SweepEntry)at.getValue()).coordinate < point.high)
					{
						SweepEntry covering = (SweepEntry)at.getValue();
						if (covering.node != null)
						{
							double from = Math.max(point.low, covering.coordinate);
							double to = Math.min(point.high, ((SweepEntry)at.next().getValue()).coordinate);
							// The starting node is passed first, the earlier neighbour second.
							onOverlap(point.node, covering.node, alongX, from, to);
						}
						at = at.next();
					}
					continue;
				}
				// The stretch owner at this node's far edge is kept so it can own the part above
				// this node again.
				SortedTree.TreeNode highNode = tree.findLower(new SweepEntry(point.high, point.node));
				Node2 highOwner = ((SweepEntry)highNode.getValue()).node;
				SortedTree.TreeNode inserted = tree.insertAfter(lowNode, entry);
				// If both ends fall into the same stretch, the closing entry goes after the newly
				// inserted one.
				if (lowNode == highNode)
				{
					highNode = inserted;
				}
				// Entries strictly inside the node's span are removed, since this node now owns
				// that stretch.
				SortedTree.TreeNode closing = tree.insertAfter(highNode, new SweepEntry(point.high, highOwner));
				if (inserted.next() == closing) continue;
				tree.removeRange(inserted.next(), closing.previous());
			}
		}

		/**
		 * Called once per reported pair with the shared span across the sweep; alongX tells which
		 * axis was swept.
		 */
		protected abstract void onOverlap(Node2 a, Node2 b, boolean alongX, double from, double to);

		private static class SweepPoint implements Comparable
		{
			final double coordinate;
			final Node2 node;
			final boolean start;
			final double low;
			final double high;

			public SweepPoint(double coordinate, Node2 node, boolean start, double low, double high)
			{
				this.coordinate = coordinate;
				this.node = node;
				this.start = start;
				this.low = low;
				this.high = high;
			}

			public int compareTo(Object o)
			{
				SweepPoint b = (SweepPoint)o;
				int result = Sorter.compare(coordinate, b.coordinate);
				if (result != 0)
				{
					return result;
				}
				// Ends sort before starts at the same coordinate.
				if (start != b.start)
				{
					return start ? 1 : -1;
				}
				return 0;
			}
		}

		private static final class SweepEntry implements Comparable
		{
			final double coordinate;
			final Node2 node;

			private SweepEntry(double coordinate, Node2 node)
			{
				this.coordinate = coordinate;
				this.node = node;
			}

			public int compareTo(Object o)
			{
				// Compares by coordinate only; the node does not break ties.
				return Sorter.compare(coordinate, ((SweepEntry)o).coordinate);
			}

			public String toString()
			{
				return new StringBuffer().append("SweepEntry{coordinate=").append(coordinate).append(", node=").append(node)
					.append('}').toString();
			}
		}
	}

	/**
	* Distance between two anchors of a segment, stored in a sweep tree.
	*/
	private static final class DistanceMarker implements Comparable
	{
		/**
		 * distance is the mouse coordinate at which the moving anchor lines up with the other one;
		 * before and after are the segment's ends, drawn by createMarker.
		 */
		final double distance;
		private final Anchor before;
		private final Anchor after;

		public int compareTo(Object o)
		{
			return Sorter.compare(distance, ((DistanceMarker)o).distance);
		}

		protected DistanceMarker(double distance,
			Anchor before, Anchor after)
		{
			this.distance = distance;
			this.before = before;
			this.after = after;
		}

		public Drawable getDrawable()
		{
			// Returns null; markers are drawn through createMarker instead.
			return null;
		}

		/**
		* Create a hit that draws the segment at the current drag offset.
		*/
		public SnapHit createMarker(boolean vertical)
		{
			// The hit targets the stored coordinate on one axis with weight 0.5; its renderer
			// draws the segment between the two anchors as they sit at the current drag delta.
			return new SnapHit.FixedAnchor(0.5, null, vertical, distance, null)
			{
				public Drawable getRenderer(Connector2 connector, Point2 location)
				{
					// The delta is recomputed from the location passed to the renderer and the
					// connector's offset, not taken from snapPoint.
					final double dx = location.x - connector.getOffset().x;
					final double dy = location.y - connector.getOffset().y;
					return new Drawable()
					{
						public void draw(Graphics2D g)
						{
							double x1 = DistanceMarker.this.after.xAt(dx);
							double y1 = DistanceMarker.this.after.yAt(dy);
							// Sets LineStyles.GUIDE for this line and LineStyles.DEFAULT
							// afterwards.
							g.setStroke(LineStyles.GUIDE);
							g.draw(new Line2D.Double(DistanceMarker.this.before.xAt(dx),
								DistanceMarker.this.before.yAt(dy), x1, y1));
							g.setStroke(LineStyles.DEFAULT);
						}

						public Rectangle getBounds()
						{
							double x1 = DistanceMarker.this.after.xAt(dx);
							double y1 = DistanceMarker.this.after.yAt(dy);
							Rectangle2D.Double shape = new Rectangle2D.Double(x1, y1, 0.0, 0.0);
							shape.add(DistanceMarker.this.before.xAt(dx), DistanceMarker.this.before.yAt(dy));
							Rectangle bounds = shape.getBounds();
							bounds.grow(5, 5);
							return bounds;
						}
					};
				}
			};
		}
	}

	/**
	* Moving item tracked for grid snapping.
	*/
	private static class MovingPoint
	{
		/**
		 * origin is the item's location when the mover was created; the fixed flags lock axes;
		 * width and height size the marks drawn around it.
		 */
		private Point2 origin;
		private boolean fixedX;
		private boolean fixedY;
		private double width;
		private double height;

		public MovingPoint(Point2 origin, boolean fixedX, boolean fixedY, double width, double height)
		{
			this.origin = origin;
			this.fixedX = fixedX;
			this.fixedY = fixedY;
			this.width = width;
			this.height = height;
		}

		public MovingPoint(Point2 origin, double width, double height)
		{
			this(origin, false, false, width, height);
		}

		/**
		* Returns true if this point does not move along the vertical axis.
		*/
		public boolean isFixedY()
		{
			return fixedY;
		}

		/**
		* Returns true if this point does not move along the horizontal axis.
		*/
		public boolean isFixedX()
		{
			return fixedX;
		}

		/**
		* Width of the element being tracked.
		*/
		public double getWidth2()
		{
			return width;
		}

		/**
		* Height of the element being tracked.
		*/
		public double getHeight2()
		{
			return height;
		}

		public Point2 locationAt(double dx, double dy)
		{
			return new Point2(offsetX(dx), offsetY(dy));
		}

		/**
		* Calculates the offsets to the nearest grid point.
		*/
		public Vector2 gridOffset(double grid, double dx, double dy)
		{
			double distanceX = snapDistance(offsetX(dx), grid);
			// A locked axis that is off the grid becomes MAX_VALUE, so it never falls within
			// tolerance; a locked axis already on the grid keeps 0.
			if (isFixedX() && Math.abs(distanceX) > 0) distanceX = Double.MAX_VALUE;
			double distanceY = snapDistance(offsetY(dy), grid);
			if (isFixedY() && Math.abs(distanceY) > 0) distanceY = Double.MAX_VALUE;
			return new Vector2(distanceX, distanceY);
		}

		/**
		* Larger distance to the grid on either axis.
		*/
		public double maxGridOffset(double grid,
			double dx, double dy)
		{
			Vector2 vector = gridOffset(grid, dx, dy);
			// Zero only when the point lies on the grid on both axes, which overlapsMovers relies
			// on.
			return Math.max(Math.abs(vector.getX()), Math.abs(vector.getY()));
		}

		/**
		* Smaller distance to the grid on either axis.
		*/
		public double minGridOffset(double grid,
			double dx, double dy)
		{
			Vector2 vector = gridOffset(grid, dx, dy);
			// Ranks items by how close they are to snapping on at least one axis.
			return Math.min(Math.abs(vector.getX()), Math.abs(vector.getY()));
		}

		/** Calculates the effective offset of this point. */
		public final double offsetX(double dx)
		{
			// A locked axis ignores the delta.
			if (isFixedX())
			{
				return origin.x;
			}
			return origin.x + dx;
		}

		/** Calculates the effective offset of this point. */
		public final double offsetY(double dy)
		{
			if (isFixedY())
			{
				return origin.y;
			}
			return origin.y + dy;
		}

		/**
		* Signed distance from the coordinate to the nearest grid line.
		*/
		private static double snapDistance(double coordinate, double grid)
		{
			// Rounds half up: coordinate 23 on grid 10 gives -3, 27 gives 3, and 25 gives 5.
			return Math.floor(coordinate / grid + 0.5) * grid - coordinate;
		}
	}

	/**
	* Drag tracker used to show snapping of the moved items to the grid.
	*/
	private static class MoveDrag extends SnapHit
	{
		private GraphComponent view;
		private double tolerance;
		private Point2 origin;
		private List movingPoints;
		private List blockers;

		/**
		* Create a movement drag tracker.
		* @param world Starting position of the movement.
		* @param movingPoints Collection of MovingPoint objects.
		*/
		public MoveDrag(double spacing, GraphComponent view,
			double tolerance, Point2 world,
			List movingPoints)
		{
			super(spacing);
			// createMover returns null before reaching this case.
			if (movingPoints.isEmpty())
			{
				throw new IllegalArgumentException("movingObjects is empty.");
			}
			this.view = view;
			this.tolerance = tolerance;
			this.origin = world;
			this.movingPoints = movingPoints;
			this.blockers = new ArrayList();
		}

		/**
		* Snaps the destination to the grid on the axes within tolerance.
		* @return the axes that have been snapped.
		*/
		public byte constrainDrag(Point2 worldLocation, Point2D.Double mutableDest,
			byte allowedMovement)
		{
			// The delta is measured from the drag start to the proposed destination.
			Vector2 vector = nearestOffset(mutableDest.x - origin.x, mutableDest.y - origin.y);
			double dx = Math.abs(vector.getX());
			double dy = Math.abs(vector.getY());
			// The tolerance is divided by the zoom: 10 at zoom 2 allows 5 world units.
			double tolerance = this.tolerance / view.getZoom();
			// Both axes in range snap both and report FLAG_BOTH; otherwise the first axis in range
			// snaps alone. Example: tolerance 5 and offsets (3, 8) move only x and return FLAG_X.
			if (Math.max(dx, dy) < tolerance)
			{
				mutableDest.x += vector.getX();
				mutableDest.y += vector.getY();
				return FLAG_BOTH;
			}
			if (dx < tolerance)
			{
				mutableDest.x += vector.getX();
				return FLAG_X;
			}
			if (dy < tolerance)
			{
				mutableDest.y += vector.getY();
				return FLAG_Y;
			}
			return FLAG_NONE;
		}

		/**
		* Finds the offset to the nearest grid point of the best matching items.
		*/
		private Vector2 nearestOffset(double dx, double dy)
		{
			// Keeps the best and second-best items by their smaller axis distance to the grid.
			MovingPoint mp = null;
			MovingPoint mp2 = null;
			double value = Double.MAX_VALUE;
			double value2 = Double.MAX_VALUE;

			double grid = view.getGridResolution();
			for (int i = 0; i < movingPoints.size(); i++)
			{
				MovingPoint mp3 = (MovingPoint)movingPoints.get(i);
				double d = mp3.minGridOffset(grid, dx, dy);
				// On a new best, the previous best moves to second place.
				if (d < value)
				{
					value2 = value;
					value = d;
					mp2 = mp;
					mp = mp3;
				}
				else if (d < value2)
				{
					value2 = d;
					mp2 = mp3;
				}
			}
			// Reached only with an empty list, giving offsets that never fall within tolerance.
			if (mp == null)
			{
				return new Vector2(Double.MAX_VALUE, Double.MAX_VALUE);
			}
			Vector2 best = mp.gridOffset(grid, dx, dy);
			// With a single item its offsets are used as they are.
			if (mp2 == null) return best;

			// Take the axes the best item cannot snap on from the second best.
			double offsetX = best.getX();
			double offsetY = best.getY();
			Vector2 best2 = mp2.gridOffset(grid, dx, dy);
			// Where the best item is locked on an axis, the second item's offset for that axis is
			// used if it is finite.
			if (best2.getX() < Double.MAX_VALUE && mp.isFixedX())
			{
				offsetX = best2.getX();
			}
			if (best2.getY() < Double.MAX_VALUE && mp.isFixedY())
			{
				offsetY = best2.getY();
			}
			return new Vector2(offsetX, offsetY);
		}

		public boolean overlapsMovers(Point2 worldLocation, Point2 example, byte violation)
		{
			// Collect the items that lie exactly on the grid.
			blockers.clear();
			// The example point's delta from the drag start.
			double dx = example.x - origin.x;
			double dy = example.y - origin.y;

			double grid = view.getGridResolution();
			for (int i = 0; i < movingPoints.size(); i++)
			{
				MovingPoint mp = (MovingPoint)movingPoints.get(i);
				// Items on the grid on both axes become blockers; the renderer reads this list, so
				// it shows the result of the last overlapsMovers call.
				if (mp.maxGridOffset(grid, dx, dy) == 0.0)
				{
					blockers.add(mp);
				}
			}
			return !blockers.isEmpty();
		}

		/**
		 * Draws a 3 by 3 pattern of small crosses around each blocker, spaced by half its size
		 * plus 15 on each axis, at its location for the given mouse position.
		 */
		public Drawable getRenderer(Connector2 connector, final Point2 mouseCoordinates)
		{
			return new Drawable()
			{
				private static final double MARGIN_X = 15.0;
				private static final double MARGIN_Y = 15.0;
				private int steps = 1;
				private int armLength = 3;
				private float strokeWidth = 2.0F;

				public void draw(Graphics2D graphics)
				{
					Stroke oldStroke = graphics.getStroke();
					graphics.setStroke(new BasicStroke(strokeWidth));

					for (int i = 0; i < blockers.size(); i++)
					{
						MovingPoint mp = (MovingPoint)blockers.get(i);
						Point2 mark = mp.locationAt(
							mouseCoordinates.x - origin.x,
							mouseCoordinates.y - origin.y);
						double centerX = mark.getX();
						double centerY = mark.getY();
						// Example: a node 40 wide and 20 high gives a cross spacing of 35 on x and
						// 25 on y.
						double markX = mp.getWidth2() / 2.0 + 15.0;
						double markY = mp.getHeight2() / 2.0 + 15.0;
						for (int x = -steps; x <= steps; x++)
						{
							int registerX = (int)(centerX + x * markX);
							for (int y = -steps; y <= steps; y++)
							{
								int registerY = (int)(centerY + y * markY);
								graphics.drawLine(registerX, registerY - armLength,
									registerX, registerY + armLength);
								graphics.drawLine(registerX - armLength, registerY,
									registerX + armLength, registerY);
							}
						}
					}
					graphics.setStroke(oldStroke);
				}

				public Rectangle getBounds()
				{
					// Bounds are built from the mark area around each blocker and combined by
					// union.
					Rectangle x = new Rectangle();
					for (int i = 0; i < blockers.size(); i++)
					{
						MovingPoint mp = (MovingPoint)blockers.get(i);
						Point2 mark = mp.locationAt(
							mouseCoordinates.x - origin.x,
							mouseCoordinates.y - origin.y);
						int left = (int)(mark.getX() - steps * mp.getWidth2() / 2.0 - 15.0);
						int top = (int)(mark.getY() - steps * mp.getHeight2() / 2.0 - 15.0);
						int clipX = (int)((steps + 1) * mp.getWidth2() + 2 * armLength);
						int clipY = (int)((steps + 1) * mp.getHeight2() + 2 * armLength);
						Rectangle renderBounds = new Rectangle(left - armLength,
							top - armLength,
							clipX, clipY);
						renderBounds.grow(armLength, armLength);
						if (x.getWidth() < 0.0)
						{
							x = renderBounds;
						}
						else
						{
							x = x.union(renderBounds);
						}
					}
					return x;
				}
			};
		}
	}

	/**
	* An anchor point of an edge, optionally following the drag on either axis.
	*/
	public abstract static class Anchor
	{
		/**
		 * flags hold FLAG_X and FLAG_Y bits; a set bit means the anchor follows the drag on that
		 * axis.
		 */
		final byte flags;
		final Point2 position;

		protected Anchor(Point2 position, byte flags)
		{
			this.position = position;
			this.flags = flags;
		}

		public final Point2 getPosition()
		{
			return position;
		}

		/**
		 * True only when both bits are set.
		 */
		public final boolean isMovable()
		{
			return (flags & FLAG_BOTH) == FLAG_BOTH;
		}

		public final boolean isFixedY()
		{
			return (flags & FLAG_Y) == FLAG_NONE;
		}

		public final boolean isFixedX()
		{
			return (flags & FLAG_X) == FLAG_NONE;
		}

		final Point2 positionAt(double dx, double dy)
		{
			return new Point2(xAt(dx), yAt(dy));
		}

		/**
		 * Example: position x 80 with FLAG_X set and dx -30 gives 50; without the bit the result
		 * stays 80.
		 */
		final double xAt(double dx)
		{
			if ((flags & FLAG_X) == FLAG_NONE)
			{
				return position.x;
			}
			return position.x + dx;
		}

		final double yAt(double dy)
		{
			if ((flags & FLAG_Y) == FLAG_NONE)
			{
				return position.y;
			}
			return position.y + dy;
		}

		/**
		* Moves the anchored item by the given offset.
		*/
		public abstract void applyOffset(double dxWorld, double dyWorld);
	}

	/**
	* Anchor for a bend.
	*/
	public static final class ShapeAnchor extends Anchor
	{
		/** The bend for this item. */
		private Bend shape;

		public ShapeAnchor(Bend shape, Point2 positionWorld, byte flags)
		{
			super(positionWorld, flags);
			this.shape = shape;
		}

		public Bend getShape()
		{
			return shape;
		}

		public void applyOffset(double dx, double dy)
		{
			// The bend is moved to its position plus the offset on the axes it follows.
			shape.setLocation(xAt(dx), yAt(dy));
		}
	}

	/**
	* Pair of anchors forming an axis-parallel segment that can snap to snap lines.
	*/
	public static final class SnapPair
	{
		/**
		 * vertical tells the segment's direction; active is false for segments that are neither
		 * vertical nor horizontal.
		 */
		final boolean vertical;
		private final Anchor first;
		private final Anchor second;
		private final boolean active;

		public Anchor getSecond()
		{
			return second;
		}

		public Anchor getFirst()
		{
			return first;
		}

		/**
		* Moves both anchors by the given offset.
		*/
		void applyOffset(double dx, double dy)
		{
			// Each anchor applies its own flags, so a fixed end stays put.
			first.applyOffset(dx, dy);
			second.applyOffset(dx, dy);
		}

		/**
		* Creates a snap pair between two anchors.
		*/
		public SnapPair(Anchor first, Anchor second)
		{
			double dx = first.getPosition().x -
				second.getPosition().x;
			double dy = first.getPosition().y -
				second.getPosition().y;
			// Same direction rules as createSnapPair and buildSnapPairs, but it does not check
			// whether the ends follow the drag; a diagonal pair is kept with active false.
			if (dx == 0 && (dy != 0 || first.isFixedY() != second.isFixedY()))
			{
				vertical = true;
				active = true;
			}
			else if (dy == 0 && (dx != 0 || first.isFixedX() != second.isFixedX()))
			{
				vertical = false;
				active = true;
			}
			else
			{
				vertical = true;
				active = false;
			}
			this.first = first;
			this.second = second;
		}

		/**
		* Creates the hit of this pair's segment against a snap line.
		* @param fixedSnapLine The snap line.
		* @param offset The base offset for this current drag interaction.
		*/
		SnapHit createHit(final Overlay fixedSnapLine, Point2 offset, double dx, double dy, double snapRange)
		{
			// Inactive pairs never produce a hit.
			if (!active) return SnapHit.UNBOUNDED;
			// The line must be parallel to the segment; vertical lines have orientation 1.
			if (vertical == (fixedSnapLine.getOrientation() == 1))
			{
				Point2 p = fixedSnapLine.getPosition();
				if (vertical)
				{
					// Distance from the line to the first anchor at the current delta; the target
					// is the mouse coordinate that removes it. Example: offset x 100, dx 12, first
					// anchor x 50 (62 after the delta) and a line at 65 give distanceX 3 and a
					// target of 115.
					double distanceX = p.x - first.xAt(dx);
					if (Math.abs(distanceX) < snapRange)
					{
						double y0 = Math.min(first.yAt(dy), second.yAt(dy));
						double y1 = Math.max(first.yAt(dy), second.yAt(dy));

						// The segment must overlap the snap line.
						if (y0 < fixedSnapLine.getTo() && y1 > fixedSnapLine.getFrom())
						{
							// Previewable lines get a renderer that passes the segment as a
							// zero-width rectangle at the current cursor delta, so the preview
							// follows the drag.
							if (fixedSnapLine instanceof Previewable)
							{
								// Weight is half the line weight, whether previewed or not.
								return new SnapHit.FixedAnchor(0.5 * fixedSnapLine.getWeight(),
									null, true, offset.x + dx + distanceX, fixedSnapLine.getKey())
								{
									public Drawable getRenderer(Connector2 cb, Point2 cursorLocation)
									{
										double offsetX = cursorLocation.x - cb.getOffset().x;
										double offsetY = cursorLocation.y - cb.getOffset().y;
										double top = Math.min(SnapPair.this.first.yAt(offsetY), SnapPair.this.second.yAt(offsetY));
										double bottom = Math.max(SnapPair.this.first.yAt(offsetY), SnapPair.this.second.yAt(offsetY));
										double x = SnapPair.this.first.xAt(offsetX);
										return ((Previewable)fixedSnapLine)
											.toPreview(new Rectangle2D.Double(x, top, 0.0, bottom - top));
									}
								};
							}
							return SnapHit.createFixedWithData(0.5 * fixedSnapLine.getWeight(),
								fixedSnapLine, true, offset.x + dx + distanceX, fixedSnapLine.getKey());
						}
					}
				}
				else
				{
					// Horizontal segments mirror the vertical case on y.
					double distanceY = p.y - first.yAt(dy);
					if (Math.abs(distanceY) < snapRange)
					{
						double x0 = Math.min(first.xAt(dx), second.xAt(dx));
						double x1 = Math.max(first.xAt(dx), second.xAt(dx));

						// The segment must overlap the snap line.
						if (x0 < fixedSnapLine.getTo() && x1 > fixedSnapLine.getFrom())
						{
							if (fixedSnapLine instanceof Previewable)
							{
								return new SnapHit.FixedAnchor(0.5 * fixedSnapLine.getWeight(),
									null, false, offset.y + dy + distanceY, fixedSnapLine.getKey())
								{
									public Drawable getRenderer(Connector2 cb, Point2 cursorLocation)
									{
										double offsetX = cursorLocation.x - cb.getOffset().x;
										double offsetY = cursorLocation.y - cb.getOffset().y;
										double left = Math.min(SnapPair.this.first.xAt(offsetX), SnapPair.this.second.xAt(offsetX));
										double right = Math.max(SnapPair.this.first.xAt(offsetX), SnapPair.this.second.xAt(offsetX));
										double y = SnapPair.this.first.yAt(offsetY);
										return ((Previewable)fixedSnapLine)
											.toPreview(new Rectangle2D.Double(left, y, right - left, 0.0));
									}
								};
							}
							return SnapHit.createFixedWithData(0.5 * fixedSnapLine.getWeight(),
								fixedSnapLine, false, offset.y + dy + distanceY, fixedSnapLine.getKey());
						}
					}
				}
			}
			return SnapHit.UNBOUNDED;
		}
	}

	/**
	* Snap line through a point, previewed as a line from the point to the moved shape.
	*/
	private static class PointSnap extends Overlay implements Previewable
	{
		/**
		 * Ranged form: the line covers lower to upper.
		 */
		PointSnap(byte orientation, byte location, Point2 offset, double lower,
			double upper, Object keyshapes, double spacing)
		{
			super(orientation, location, offset, lower, upper, keyshapes, spacing);
		}

		/**
		 * Form without an explicit extent, used for center and same-side lines.
		 */
		PointSnap(byte orientation, byte location, Point2 offset, Object keyshapes,
			double spacing)
		{
			super(orientation, location, offset, keyshapes, spacing);
		}

		public Drawable toPreview(final Rectangle2D rect)
		{
			return new Drawable()
			{
				public void draw(Graphics2D g)
				{
					PointSnap.this.drawPreview(g, rect);
				}
				public Rectangle getBounds()
				{
					return PointSnap.this.previewBounds(rect);
				}
			};
		}

		/**
		 * The preview runs from the line's anchor point to the rectangle's center projected onto
		 * the line, so the bounds span those two points, grown by 22.
		 */
		protected Rectangle previewBounds(Rectangle2D rect)
		{
			double anchorX = getPosition().x;
			double anchorY = getPosition().y;
			double markX = anchorX;
			double markY = anchorY;
			// Types 1 and 2 move the mark along x, types 4 and 8 along y, and other types follow
			// the orientation.
			switch (getSnapType())
			{
				case 1:
				case 2:
					markX = rect.getCenterX();
					break;
				case 4:
				case 8:
					markY = rect.getCenterY();
					break;
				default:
					if (getOrientation() == 0)
					{
						markX = rect.getCenterX();
					}
					else
					{
						markY = rect.getCenterY();
					}
			}

			Rectangle renderBounds = new Rectangle((int)anchorX, (int)anchorY, 0, 0);
			renderBounds.add(markX, markY);
			renderBounds.grow(22, 22);
			return renderBounds;
		}

		protected void drawPreview(Graphics2D g, Rectangle2D rect)
		{
			double anchorX = getPosition().x;
			double anchorY = getPosition().y;
			double markX = anchorX;
			double markY = anchorY;
			boolean alongX;
			switch (getSnapType())
			{
				case 1:
				case 2:
					alongX = true;
					markX = rect.getCenterX();
					break;
				case 4:
				case 8:
					markY = rect.getCenterY();
					alongX = false;
					break;
				default:
					if (getOrientation() == 0)
					{
						markX = rect.getCenterX();
						alongX = true;
					}
					else
					{
						markY = rect.getCenterY();
						alongX = false;
					}
			}

			// The line extends 20 past both points, with a marker at each.
			if (alongX)
			{
				g.draw(new Line2D.Double(
					Math.min(anchorX, markX) - 20.0, anchorY,
					Math.max(anchorX, markX) + 20.0, markY));
				Overlay.drawMarker(g, anchorX, anchorY);
				Overlay.drawMarker(g, markX, markY);
				return;
			}
			g.draw(new Line2D.Double(
				anchorX, Math.min(anchorY, markY) - 20.0,
				markX, Math.max(anchorY, markY) + 20.0));
			Overlay.drawMarker(g, anchorX, anchorY);
			Overlay.drawMarker(g, markX, markY);
		}
	}

	/**
	* Point snap line at a distance from a side, previewed with the distance.
	*/
	private static class ExtendedPointSnap extends PointSnap
	{
		/** The distance of the snap line from the side. */
		private final double thickness;

		/**
		 * thickness is the distance from the line back to the side it was derived from.
		 */
		ExtendedPointSnap(byte orientation, byte location, Point2 offset,
			double lower, double upper, Object keyshapes, double keyWeight,
			double alignment)
		{
			super(orientation, location, offset, lower, upper, keyshapes, keyWeight);
			this.thickness = alignment;
		}

		/**
		 * Grown by that distance so the arrow back to the side fits.
		 */
		protected Rectangle previewBounds(Rectangle2D rect)
		{
			Rectangle renderBounds = super.previewBounds(rect);
			renderBounds.grow((int)thickness, (int)thickness);
			return renderBounds;
		}

		protected void drawPreview(Graphics2D g, Rectangle2D rect)
		{
			Point2 location = getPosition();
			double low;
			double high;
			// Each case draws a double arrow of the stored distance from the line toward the side,
			// at the middle of the overlap between the line's extent and the rectangle, plus a
			// line along that side from the anchor to the arrow; other types draw nothing.
			switch (getSnapType())
			{
				case 1:
					low = Math.max(getFrom(), rect.getX());
					high = Math.min(getTo(), rect.getX() + rect.getWidth());
					// Example: type 1 at y 100 with thickness 15 draws the arrow from y 100 to y
					// 85.
					Connector2.drawDoubleArrow(g, (low + high) * 0.5, location.y, (low + high) * 0.5, location.y - thickness);
					g.draw(new Line2D.Double(location.x, location.y - thickness, (low + high) * 0.5, location.y - thickness));
					return;
				case 2:
					low = Math.max(getFrom(), rect.getX());
					high = Math.min(getTo(), rect.getX() + rect.getWidth());
					Connector2.drawDoubleArrow(g, (low + high) * 0.5, location.y, (low + high) * 0.5, location.y + thickness);
					g.draw(new Line2D.Double(location.x, location.y + thickness, (low + high) * 0.5, location.y + thickness));
					return;
				case 4:
					low = Math.max(getFrom(), rect.getY());
					high = Math.min(getTo(), rect.getY() + rect.getHeight());
					Connector2.drawDoubleArrow(g, location.x, (low + high) * 0.5, location.x - thickness, (low + high) * 0.5);
					g.draw(new Line2D.Double(location.x - thickness, location.y, location.x - thickness, (low + high) * 0.5));
					return;
				case 8:
					low = Math.max(getFrom(), rect.getY());
					high = Math.min(getTo(), rect.getY() + rect.getHeight());
					Connector2.drawDoubleArrow(g, location.x, (low + high) * 0.5, location.x + thickness, (low + high) * 0.5);
					g.draw(new Line2D.Double(location.x + thickness, location.y, location.x + thickness, (low + high) * 0.5));
					return;
				default:
			}
		}
	}

	/**
	* Rectangle view of the current bounds of a node realizer.
	*/
	static final class SnapBounds extends Rectangle2D
	{
		/**
		 * Bounds are read from the realizer on every call, so the rectangle follows the node
		 * without a copy.
		 */
		private final NodeRealizer shape;

		protected SnapBounds(NodeRealizer shape)
		{
			this.shape = shape;
		}

		public Rectangle2D createIntersection(Rectangle2D other)
		{
			return null;
		}

		public Rectangle2D createUnion(Rectangle2D other)
		{
			return null;
		}

		public int outcode(double x, double y)
		{
			return 0;
		}

		/**
		 * Writes are ignored; the rectangle always reflects the realizer.
		 */
		public void setRect(double x, double y, double w, double h)
		{
		}

		public double getHeight()
		{
			return shape.getHeight();
		}

		public double getWidth()
		{
			return shape.getWidth();
		}

		public double getX()
		{
			return shape.getX();
		}

		public double getY()
		{
			return shape.getY();
		}

		public boolean isEmpty()
		{
			// Always reports non-empty, whatever the realizer's size.
			return false;
		}
	}
}
