/*
 * Places the nodes of a rooted tree by pulling each subtree along its parent edge toward the
 * parent, as far as a halving search allows without creating new overlaps among nodes, node labels
 * and edge segments. layoutGraph finds the root and orders the nodes with NodeOrderComparator over
 * three node maps: sector, subtree area and ring index. It then builds one LayoutItem per node,
 * label box, edge and multi-edge segment, and a first sweep with OverlapCollector records every
 * overlap already present in the shared conflictMap. For each non-root node in sorted order,
 * placeChildren moves the node's subtree in trial steps. In each step, splitCandidates and
 * checkCandidate refresh the item geometry, and a second sweep reports only overlaps missing from
 * that baseline. Shape, label box and multi-edge data come from optional data providers read at
 * the start of layoutGraph.
 */
package com.welneria.obf.labeling.placement.circular;

import com.welneria.obf.labeling.base.DataProvider;
import com.welneria.obf.labeling.base.NodeList2;
import com.welneria.obf.labeling.base.Node2;
import com.welneria.obf.labeling.base.NodeCursor;
import com.welneria.obf.labeling.base.CandidateList;
import com.welneria.obf.labeling.base.Edge;
import com.welneria.obf.labeling.base.EdgeList;
import com.welneria.obf.labeling.base.EdgeCursor;
import com.welneria.obf.labeling.base.Flags;
import com.welneria.obf.labeling.base.NodeMap;
import com.welneria.obf.labeling.base.ObjectCursor;
import com.welneria.obf.labeling.util.Sorter;
import com.welneria.obf.labeling.util.Factory;
import com.welneria.obf.labeling.centrality.GraphChecks;
import com.welneria.obf.labeling.centrality.NodeLayering;
import com.welneria.obf.labeling.centrality.TreeSupport;
import com.welneria.obf.labeling.placement.LayoutTools;
import com.welneria.labeling.placement.LayoutStage;
import com.welneria.labeling.placement.LayoutGraph;
import com.welneria.labeling.placement.Bounds;
import com.welneria.obf.labeling.geom.Bounded;
import com.welneria.obf.labeling.geom.Point2;
import com.welneria.obf.labeling.geom.Segment;
import com.welneria.obf.labeling.geom.Box2;
import com.welneria.obf.labeling.geom.Sweepline;

import java.util.Comparator;
import java.util.HashMap;

class CircularLayouter extends LayoutStage
{
	/**
	 * Keys of the data providers read in layoutGraph; each provider is optional, and a missing one
	 * means no shape info, no label boxes or no multi-edges.
	 */
	public static final String NODE_SHAPE_DP_KEY = "NODE_SHAPE_DP";
	public static final String NODE_TO_LABEL_BOXES_KEY = "NODE_TO_LABEL_BOXES";
	public static final String EDGE_TO_MULTI_EDGES_KEY =
		"EDGE_TO_MULTI_EDGES";

	/**
	 * Values returned by the shape provider; composite nodes are measured as circles whose radius
	 * is half their larger side.
	 */
	public static final byte SHAPE_SIMPLE = 0;
	public static final byte SHAPE_COMPOSITE = 1;

	/**
	 * Halving in placeChildren stops once the remaining segment is at most this long.
	 */
	private static final double DEFAULT_MARGIN = 10.0;
	/**
	 * Gap the secondary sort key must exceed before it decides the node order.
	 */
	private static final double MAX_NEIGHBOR_DISTANCE = 100.0;

	/**
	 * Shortest allowed distance between the end points of a placed edge, and also the shortest
	 * allowed length of each of its multi-edge segments.
	 */
	private int minDistance = 10;
	/**
	 * Margin added around subtree nodes and search boxes, and the gap isFarApart requires;
	 * layoutGraph clamps it to at least 1.
	 */
	private int spacing = 10;
	/**
	 * Extra clearance a node must keep from an edge segment in isNearSegment; layoutGraph also
	 * clamps it to at least 1.
	 */
	private int padding = 1;

	/**
	 * Set at the start of each layoutGraph call; the helpers below read these fields, so they work
	 * only during that call.
	 */
	private LayoutGraph graph;
	/**
	 * Baseline of overlaps keyed by ConflictPair, filled by the collecting sweep in
	 * buildCandidates and consulted by later checking sweeps.
	 */
	private HashMap conflictMap;
	private DataProvider nodeShapeData;
	private DataProvider nodeLabelBoxesData;
	private DataProvider edgeMultiEdgesData;

	/**
	 * Slots of the two-element array built by splitCandidates: one holds the items that move with
	 * the subtree, the other every item near the search box.
	 */
	private byte nodeListIndex = 0;
	private byte allListIndex = 1;

	/**
	 * Results of edgeType: both end nodes marked, neither marked, or exactly one marked.
	 */
	private static final byte KIND_LOCAL = 0;
	private static final byte KIND_EXTERNAL = 1;
	private static final byte KIND_DANGLING = 2;

	/**
	* Gets the attribute minDistance of the Layouter object
	*
	* @return The minDistance value
	*/
	public int getMinDistance()
	{
		return minDistance;
	}

	/**
	* Sets the attribute minDistance of the Layouter object
	*
	* @param  value  The new minDistance value
	*/
	public void setMinDistance(int value)
	{
		minDistance = value;
	}

	/**
	* Gets the attribute spacing of the Layouter object
	*
	* @return The spacing value
	*/
	public int getSpacing()
	{
		return spacing;
	}

	/**
	* Sets the attribute spacing of the Layouter object
	*
	* @param  value  The new spacing value
	*/
	public void setSpacing(int value)
	{
		spacing = value;
	}

	/**
	 * Label boxes are stored relative to the node center; returns null when no label box provider
	 * is set.
	 */
	private CandidateList getNodeLabelBoxes(Node2 node)
	{
		if(nodeLabelBoxesData == null)
		{
			return  null;
		}
		return  (CandidateList)nodeLabelBoxesData.get(node);
	}
	/**
	 * Entries are EdgeGeometry objects, one per extra segment of the edge; returns null when no
	 * multi-edge provider is set.
	 */
	private CandidateList getEdgeMultiEdges(Edge edge)
	{
		if(edgeMultiEdgesData == null)
		{
			return  null;
		}
		return  (CandidateList)edgeMultiEdgesData.get(edge);
	}

	/**
	 * Without a shape provider every node is simple and, by isCompositeNode, none is composite.
	 */
	private boolean isSimpleNode(Node2 node)
	{
		return(
		nodeShapeData == null || nodeShapeData.getInt(node) == SHAPE_SIMPLE);
	}

	private boolean isCompositeNode(Node2 node)
	{
		return(
		nodeShapeData != null
			&& nodeShapeData.getInt(node) == SHAPE_COMPOSITE);
	}

	/**
	 * Runs in a fixed order: read the providers, clamp spacing and padding, find the root, and
	 * reset the paths of the tree edges. Next it computes the three sort keys, builds the
	 * candidate items with their baseline overlaps, and moves each subtree toward its parent in
	 * sorted order. Last it reverses and resets the tree edges and frees the node maps.
	 */
	public void layoutGraph(LayoutGraph lg)
	{
		int guard = Guard.state;
		conflictMap = new HashMap();
		graph = lg;
		nodeShapeData = lg.getDataProvider(NODE_SHAPE_DP_KEY);
		nodeLabelBoxesData = lg.getDataProvider(NODE_TO_LABEL_BOXES_KEY);
		edgeMultiEdgesData = lg.getDataProvider(EDGE_TO_MULTI_EDGES_KEY);

		// Clamping keeps inflated boxes at least one unit larger than the nodes, even when spacing
		// or padding was set to zero or below.
		spacing = Math.max(1, spacing);
		padding = Math.max(1, padding);

		Node2 res = findRoot();
		// The edges returned here have their paths cleared now and are reversed after placement.
		EdgeList tree = TreeSupport.directTree(lg, res);
		EdgeCursor cur = tree.edges();
		while (cur.ok())
		{
			LayoutTools.resetPath(lg.getEdgeLayout(cur.edge()));
			cur.next();
			if (guard != 0)
			{
				break;
			}
		}

		// Copy of all nodes, sorted below to decide which subtree moves first.
		NodeList2 nl = new NodeList2(lg.nodes());
		NodeMap sectors = lg.createNodeMap();
		assignSectors(res, sectors);
		NodeMap sizes = lg.createNodeMap();
		setSubtreeSizes(res, sizes);
		NodeMap ringIndices = lg.createNodeMap();// der node map für die ring-indizes

		assignRingIndices(ringIndices);

		// Larger sector values come first. Subtree size decides only when two sizes differ by more
		// than MAX_NEIGHBOR_DISTANCE, and the ring index breaks the remaining ties in ascending
		// order.
		nl.sortNodes(new NodeOrderComparator(sectors, sizes, ringIndices));

		// Must run before any placeChildren call: its collecting sweep clears conflictMap and
		// records the overlaps of the unmoved drawing as the baseline.
		CandidateList candidates = buildCandidates();
		// Scratch map for saved centers; each trial step in placeChildren saves and restores the
		// subtree's centers through it.
		NodeMap positions = lg.createNodeMap();
		NodeCursor ec = nl.nodes();

		while (ec.ok())
		{
			Node2 n = ec.node();
			// The root has no parent edge to move along, so it stays fixed.
			if (n != res)
			{
				// Descendants are found through successors and the parent through in-edges, so the
				// tree edges must point away from the root during placement.
				Edge edge = getParentEdge(n);
				placeChildren(edge, positions, candidates);
			}
			ec.next();
			if (guard != 0)
			{
				break;
			}
		}

		// After placement each tree edge is reversed and its path cleared, and then all four node
		// maps are disposed.
		cur = tree.edges();
		while (true)
		{
			if (cur.ok())
			{
				Edge edge = cur.edge();

				lg.reverseEdge(edge);
				LayoutTools.resetPath(lg.getEdgeLayout(edge));

				cur.next();
				if (guard != 0)
				{
					break;
				}
				continue;
			}
			lg.disposeNodeMap(positions);
			lg.disposeNodeMap(ringIndices);
			lg.disposeNodeMap(sectors);
			lg.disposeNodeMap(sizes);
			break;
		}
		if (Flags.active)
		{
			guard++;
			Guard.state = guard;
		}
	}
	/**
	 * Gives the children of nodes with more than four out-edges alternating ring numbers in
	 * angular order, so neighbouring children land on different rings.
	 */
	private void assignRingIndices(final NodeMap nm)
	{
		int guard = Guard.state;
		// der node map für die ring-indizes
		NodeCursor ec = graph.nodes();
		while (ec.ok())
		{
			Node2 nCenter = ec.node();
			examine:
			{
				// nur knoten mit mehr als vier ausgehenden kanten
				// werden betrachtet
				if (nCenter.outDegree() > 4)
				{
					// The direction to the source of the first in-edge, when one exists, is the
					// zero angle for sorting the children.
					final Point2 pCenter = graph.getCenter(nCenter);

					Point2 pAntecessor = null;
					if (nCenter.inDegree() > 0)
					{
						Node2 nAntecessor = nCenter.firstInEdge().source();
						pAntecessor = graph.getCenter(nAntecessor);
					}

					// winkel zwischen horizontaler achse und vorgänger
					// entspricht 0 Grad, verwendet für Winkel-Vergleich
					final double angle0 =
						((pAntecessor == null) ? Math.PI
							: angleBetween(pCenter, pAntecessor));

					// die nachfolger werden nach ihrem winkel um den
					// mittelpunkt sortiert
					Comparator comparator = new Comparator()
						{
								// Angles below angle0 are shifted by a full turn, so every child
								// lies in [angle0, angle0 + 2π) and the order starts just past the
								// parent direction. Returning 1 when angle1 is smaller puts larger
								// angles first.
								public int compare(Object o1, Object o2)
							{
								Node2 n1 = ((Edge)o1).target();
								Node2 n2 = ((Edge)o2).target();

								Point2 p1 = graph.getCenter(n1);
								Point2 p2 = graph.getCenter(n2);
								double angle1 = angleBetween(pCenter, p1);
								if (angle1 < angle0)
								{
									angle1 += Math.PI * 2.0;
								}
								double angle2 = angleBetween(pCenter, p2);
								if (angle2 < angle0)
								{
									angle2 += Math.PI * 2.0;
								}
								if (angle1 < angle2)
								{
									return  1;
								}
								else if (angle1 > angle2)
								{
									return  -1;
								}
								return  0;
							}
						};

					// The sort runs on a new list, so the node's own out-edge order stays as it
					// was.
					EdgeList el = new EdgeList(nCenter.outEdges());
					el.sortEdges(comparator);

					// erzeuge die liste der nachfolger
					NodeList2 nl = new NodeList2();
					EdgeCursor ecp = el.edges();
					while (ecp.ok())
					{
						nl.add(ecp.edge().target());
						ecp.next();
						if (guard != 0)
						{
							break examine;
						}
					}

					// durchlaufe die nachfolger und belege jeden zweiten mit
					// dem aktuellen ring-index; die liste wird in jeder
					// dieser "runden" halbiert
					int ring = 1;
					// Example with seven children a to g in sorted order: ring 1 takes a, c, e and
					// g, leaving b, d and f. Ring 2 then takes b and f, and d gets ring 3. Each
					// round removes at least the first node, so the loop ends.
					while (!nl.isEmpty())
					{
						boolean every2nd = true;
						NodeCursor nc = nl.nodes();
						if (guard != 0)
						{
							break examine;
						}
						while (nc.ok())
						{
							if (every2nd)
							{
								nm.setInt(nl.removeNode(nc), ring);
							}
							every2nd = !every2nd; // wechsel von true zu false etc.
							nc.next();
							if (guard != 0)
							{
								break;
							}
						}
						ring++;
					}
				}
				ec.next();
			}
			if (guard != 0)
			{
				break;
			}
		}
	}

	/**
	* calculates the angle between line and the horizontal
	*/
	private static double angleBetween(Point2 p1, Point2 p2)
	{
		double deltax = p2.x - p1.x;
		double deltay = p2.y - p1.y;
		return  Math.atan2(deltay, deltax);
	}

	/**
	 * Halving point used by the binary search in placeChildren.
	 */
	private Point2 segmentMidpoint(Segment segment)
	{
		return  Point2.midpoint(segment.getFirstEndPoint(), segment.getSecondEndPoint());
	}

	/**
	* Moves the subtree below the edge's target towards the edge's source by
	* repeated halving, keeping each move that causes no conflict.
	*/
	private void placeChildren(Edge edge, NodeMap nodeMap,
		CandidateList candidates)
	{
		int guard = Guard.state;
		Node2 root = edge.target();

		// The flags mark the subtree, so splitCandidates can tell moving items from fixed ones.
		NodeMap nodeFlags = Factory.createNodeMap(new boolean[graph.nodeCount()]);
		NodeList2 descendants = collectDescendants(root);
		NodeCursor cur = descendants.nodes();
		while (cur.ok())
		{
			nodeFlags.setBool(cur.node(), true);
			cur.next();
			if (guard != 0)
			{
				break;
			}
		}

		// The working segment runs from the edge's target end toward its source end. Moving by
		// half of it in each step is a binary search for the closest spot without a conflict.
		Segment working = new Segment(graph.getTargetPointAbs(edge), graph.getSourcePointAbs(edge));
		// Covers the area the subtree sweeps over the whole segment, so one split of the
		// candidates serves every trial position.
		Box2 searchBox = computeSearchBox(working, descendants, spacing);

		// Split only once; checkCandidate refreshes the geometry of the moving items on each
		// trial.
		CandidateList[] init = splitCandidates(nodeFlags, searchBox, candidates);
		// Example: a segment of length 80 first tries a move of 40. If it passes, the remaining 40
		// is halved into a move of 20; if it fails, the move is undone and 20 is tried from the
		// old spot. The loop stops when at most DEFAULT_MARGIN remains.
		while (working.length() > DEFAULT_MARGIN)
		{
			// Centers are saved before every trial, so a rejected move returns exactly to the
			// state after the last accepted one.
			saveCenters(descendants.nodes(), nodeMap);

			Point2 source = working.getFirstEndPoint();
			Point2 target = segmentMidpoint(working);

			double offsetX = target.getX() - source.getX();
			double offsetY = target.getY() - source.getY();
			NodeCursor nc = descendants.nodes();

			LayoutTools.moveNodes(graph, nc, offsetX, offsetY);

			if (canPlaceEdge(edge, init))
			{
				// Accepted: the subtree stays moved and the search continues on the half nearer
				// the source.
				working = new Segment(segmentMidpoint(working), working.getSecondEndPoint());
				if (guard == 0)
				{
					continue;
				}
			}
			// Rejected: the search keeps the near half, and the move is undone.
			working = new Segment(working.getFirstEndPoint(), segmentMidpoint(working));
			restorePositions(descendants.nodes(), nodeMap);
			if (guard != 0)
			{
				break;
			}
		}
	}

	/**
	 * Sorts the shared candidate items into the moving list and the all list, rewriting their
	 * geometry for this subtree. Items whose box misses searchBox are dropped, because no trial
	 * position can reach them. The routed flag lives on the shared items and persists between
	 * calls, which is why previously routed items are reset here.
	 */
	private CandidateList[] splitCandidates(NodeMap nodeFlags, Box2 searchBox,
		CandidateList mix)
	{
		int guard = Guard.state;
		CandidateList[] res = new CandidateList[2];
		res[nodeListIndex] = new CandidateList();
		res[allListIndex] = new CandidateList();

		ObjectCursor mc = mix.cursor();
		while (mc.ok())
		{
			LayoutItem hs = (LayoutItem)mc.current();

			classify:
			{
				if (hs.isNodeKind())
				{
					Node2 node = (Node2)hs.getOwner();

					// Subtree nodes become routed and their item grows by spacing, while bounds
					// keeps the plain rectangle that edgeNodeOverlap uses.
					boolean isInSubtree = nodeFlags.getBool(node);
					if (isInSubtree)
					{
						Box2 oldBounds = graph.getRectangle(node);
						Box2 newBounds = inflate(oldBounds, spacing);

						hs.setItem(newBounds);
						hs.setBounds(oldBounds);
						hs.setRouted(isInSubtree);

						if (!Box2.intersects(newBounds, searchBox))
						{
							break classify;
						}
						res[nodeListIndex].add(hs);
						res[allListIndex].add(hs);
						if (guard == 0)
						{
							break classify;
						}
					}
					// A node routed for an earlier subtree goes back to its plain rectangle and is
					// marked unrouted.
					if (hs.isRouted())
					{
						Box2 nodeBounds = graph.getRectangle(node);

						hs.setItem(nodeBounds);
						hs.setBounds(nodeBounds);
						hs.setRouted(false);

						if (!Box2.intersects(nodeBounds, searchBox))
						{
							break classify;
						}
						res[allListIndex].add(hs);
						if (guard == 0)
						{
							break classify;
						}
					}
					// Other nodes keep their current item and enter the all list only if they
					// touch the search box.
					if (!Box2.intersects(hs.getBoundingBox(), searchBox))
					{
						break classify;
					}
					res[allListIndex].add(hs);
					if (guard == 0)
					{
						break classify;
					}
				}

				if (hs.isLabelKind())
				{
					// Label items keep their offset from the node center in bounds, so their
					// absolute box is rebuilt from the node's current center.
					boolean isInSubtree = nodeFlags.getBool(hs.getOwner());
					if (isInSubtree || hs.isRouted())
					{
						Node2 node = (Node2)hs.getOwner();
						Point2 center = graph.getCenter(node);
						Box2 relBounds = hs.getBounds();
						Box2 absBounds =
							new Box2(center.getX() + relBounds.getX(), center.getY()
							+ relBounds.getY(), relBounds.getWidth(), relBounds.getHeight());
						hs.setItem(absBounds);
						hs.setRouted(isInSubtree);

						if (!Box2.intersects(absBounds, searchBox))
						{
							break classify;
						}
						if (isInSubtree)
						{
							res[nodeListIndex].add(hs);
						}
						res[allListIndex].add(hs);
						if (guard == 0)
						{
							break classify;
						}
					}
					if (!Box2.intersects(hs.getBoundingBox(), searchBox))
					{
						break classify;
					}
					res[allListIndex].add(hs);
					if (guard == 0)
					{
						break classify;
					}
				}

				// Only edge items reach this point in the normal path; node and label items have
				// already left through break classify.
				Edge edge = (Edge)hs.getOwner();
				// An edge moves with the subtree if either end node is in it; its main segment and
				// each multi-edge segment are then rebuilt from the current positions.
				boolean isSubtree =
					nodeFlags.getBool(edge.source()) || nodeFlags.getBool(edge.target());
				if (isSubtree || hs.isRouted())
				{
					Segment segGeom;
					if (hs.hasPortInfo())
					{
						EdgeGeometry portInfo = hs.getPortInfo();
						segGeom = portInfo.toSegment(graph);
					}
					else
					{
						segGeom = edgeCenterSegment(edge);
					}

					hs.setItem(segGeom);
					hs.setRouted(isSubtree);

					if (!Box2.intersects(segGeom.getBoundingBox(), searchBox))
					{
						break classify;
					}
					if (isSubtree)
					{
						res[nodeListIndex].add(hs);
					}
					res[allListIndex].add(hs);
					if (guard == 0)
					{
						break classify;
					}
				}

				// Fixed edges with no earlier routing take part only if they lie near the search
				// box.
				if (Box2.intersects(hs.getBoundingBox(), searchBox))
				{
					res[allListIndex].add(hs);
				}
			}

			mc.next();
			if (guard != 0)
			{
				break;
			}
		}

		return  res;
	}

	/**
	 * Example: a node at x = 0 with width 20 and deltax = 50 spans x from 0 to 70; with deltax =
	 * -50 it spans -50 to 20. The margin s is then added on every side, giving the area the nodes
	 * sweep when moved by the full segment.
	 */
	private Box2 computeSearchBox(Segment linesegment, NodeList2 nl, double s)
	{
		int guard = Guard.state;
		double deltax = linesegment.getSecondEndPoint().getX() - linesegment.getFirstEndPoint().getX();
		double deltay = linesegment.getSecondEndPoint().getY() - linesegment.getFirstEndPoint().getY();

		double minx = Double.MAX_VALUE;
		double miny = Double.MAX_VALUE;
		double maxx = -Double.MAX_VALUE;
		double maxy = -Double.MAX_VALUE;

		NodeCursor nc = nl.nodes();
		while (nc.ok())
		{
			Node2 node = nc.node();
			Bounds b = graph.getNodeLayout(node);
			if (deltax > 0)
			{
				minx = Math.min(minx, b.getX());
				maxx = Math.max(maxx, b.getX() + b.getWidth() + deltax);
				if (guard != 0)
				{
					minx = Math.min(minx, b.getX() + deltax);
					maxx = Math.max(maxx, b.getX() + b.getWidth());
				}
			}
			else
			{
				minx = Math.min(minx, b.getX() + deltax);
				maxx = Math.max(maxx, b.getX() + b.getWidth());
			}
			if (deltay > 0)
			{
				miny = Math.min(miny, b.getY());
				maxy = Math.max(maxy, b.getY() + b.getHeight() + deltay);
				if (guard != 0)
				{
					miny = Math.min(miny, b.getY() + deltay);
					maxy = Math.max(maxy, b.getY() + b.getHeight());
				}
			}
			else
			{
				miny = Math.min(miny, b.getY() + deltay);
				maxy = Math.max(maxy, b.getY() + b.getHeight());
			}

			nc.next();
			if (guard != 0)
			{
				break;
			}
		}
		return
			new Box2(
			minx - s,
			miny - s,
			maxx - minx + 2 * s,
			maxy - miny + 2 * s);
	}

	/**
	 * Box around the nodes and their label boxes, plus spacing on every side; an empty cursor
	 * yields a box at the origin with width and height -1.
	 */
	private Box2 computeBounds(LayoutGraph n, NodeCursor nc, double spacing)
	{
		int guard = Guard.state;
		double minx, miny, maxx, maxy;
		minx = miny = Double.MAX_VALUE;
		maxx = maxy = -Double.MAX_VALUE;

		if (!nc.ok())
		{
			return  new Box2(0, 0, -1, -1);
		}

		while (nc.ok())
		{
			Node2 v = nc.node();
			Bounds b = n.getNodeLayout(v);
			minx = Math.min(minx, b.getX());
			miny = Math.min(miny, b.getY());
			maxx = Math.max(maxx, b.getX() + b.getWidth());
			maxy = Math.max(maxy, b.getY() + b.getHeight());

			CandidateList boxes = getNodeLabelBoxes(v);
			labels:
			{
				if (boxes != null && !boxes.isEmpty())
				{
					Point2 pnt = graph.getCenter(v);
					ObjectCursor bc = boxes.cursor();
					do
					{
						if (!bc.ok())
						{
							break;
						}

						Box2 labelbox = (Box2)bc.current();

						// Label boxes are offsets from the node center, so they are shifted by the
						// center before they widen the box.
						minx = Math.min(minx, pnt.getX() + labelbox.getX());
						miny = Math.min(miny, pnt.getY() + labelbox.getY());
						maxx = Math.max(maxx, pnt.getX() + labelbox.getX() + labelbox.getWidth());
						maxy = Math.max(maxy, pnt.getY() + labelbox.getY() + labelbox.getHeight());

						bc.next();
						if (guard != 0)
						{
							break labels;
						}
					}
					while (guard == 0);
				}
				nc.next();
			}
			if (guard != 0)
			{
				break;
			}
		}
		return
			new Box2(
			minx - spacing,
			miny - spacing,
			maxx - minx + 2 * spacing,
			maxy - miny + 2 * spacing);
	}

	/**
	 * Stores each node's current center in savings; restorePositions reads the centers back, so
	 * both calls need the same node set.
	 */
	private void saveCenters(NodeCursor cur, NodeMap savings)
	{
		int guard = Guard.state;
		while (cur.ok())
		{
			Node2 node = cur.node();
			savings.set(node, graph.getCenter(node));

			cur.next();
			if (guard != 0)
			{
				break;
			}
		}
	}

	private void restorePositions(NodeCursor cur, NodeMap savings)
	{
		int guard = Guard.state;
		while (cur.ok())
		{
			Node2 node = cur.node();
			graph.setCenter(node, (Point2)savings.get(node));

			cur.next();
			if (guard != 0)
			{
				break;
			}
		}
	}

	/**
	 * Radius used for composite nodes: half the larger side, for example 15 for a 30 by 20 node.
	 */
	private double halfExtent(Node2 node)
	{
		return  0.5 * Math.max(graph.getWidth(node), graph.getHeight(node));
	}

	/**
	 * Classifies an edge by how many of its end nodes are marked true in map.
	 */
	private byte edgeType(Edge edge, NodeMap map)
	{
		if (map.getBool(edge.source()) && map.getBool(edge.target()))
		{
			return  KIND_LOCAL;
		}
		if (
		!map.getBool(edge.source()) && !map.getBool(
			edge.target()))
		{
			return  KIND_EXTERNAL;
		}
		return  KIND_DANGLING;
	}

	/**
	 * Accepts the current trial only if the edge is at least minDistance long, every multi-edge
	 * segment is too, and checkCandidate finds no new overlap.
	 */
	private boolean canPlaceEdge(Edge edge, CandidateList[] init)
	{
		int guard = Guard.state;
		if (Point2.distance(graph.getSourcePointAbs(edge), graph.getTargetPointAbs(edge)) < minDistance)
		{
			return  false;
		}

		CandidateList multis = getEdgeMultiEdges(edge);
		int cmp;
		decide:
		{
			if (multis != null)
			{
				ObjectCursor mc = multis.cursor();
				do
				{
					if (!mc.ok())
					{
						break;
					}
					double dist = ((EdgeGeometry)mc.current()).toSegment(graph).length();
					// cmp is -1 for a segment shorter than minDistance; a segment of exactly that
					// length still passes.
					cmp = ((dist < minDistance) ? -1 : (dist == minDistance) ? 0 : 1);
					if (guard != 0)
					{
						break decide;
					}
					if (cmp < 0)
					{
						return  false;
					}
					mc.next();
				}
				while (guard == 0);
			}

			// cmp becomes 1 when a new conflict exists, which rejects the trial.
			cmp = (checkCandidate(init, edge) ? 1 : 0);
		}

		if (cmp != 0)
		{
			return  false;
		}
		return  true;
	}

	/**
	* Returns the points where the segment meets the border of the box,
	* or null if there are none.
	*/
	private static Point2[] intersectRectLine(Box2 b, Segment line)
	{
		int guard = Guard.state;
		Point2 nw = b.getLocation();
		Point2 sw = new Point2(nw.x, nw.y + b.getHeight());
		Point2 se = new Point2(sw.x + b.getWidth(), sw.y);
		Point2 ne = new Point2(se.x, nw.y);

		CandidateList inter = new CandidateList();

		// Results are gathered in a fixed order: the sides at x, at x plus width, at y and at y
		// plus height, then the corners that lie on the segment.
		Point2 ip1 =
			Segment.getIntersection(
			new Segment(nw, sw),
			line);
		if (ip1 != null)
		{
			inter.add(ip1);
		}
		Point2 ip2 =
			Segment.getIntersection(
			new Segment(ne, se),
			line);
		if (ip2 != null)
		{
			inter.add(ip2);
		}
		Point2 ip3 =
			Segment.getIntersection(
			new Segment(nw, ne),
			line);
		if (ip3 != null)
		{
			inter.add(ip3);
		}
		Point2 ip4 =
			Segment.getIntersection(
			new Segment(sw, se),
			line);
		if (ip4 != null)
		{
			inter.add(ip4);
		}

		// corners lying on the segment count as intersections too
		if (line.contains(nw))
		{
			inter.add(nw);
		}
		if (line.contains(ne))
		{
			inter.add(ne);
		}
		if (line.contains(sw))
		{
			inter.add(sw);
		}
		if (line.contains(se))
		{
			inter.add(se);
		}

		if (inter.isEmpty())
		{
			return  null;
		}

		// Copies the points into an array in the order they were found.
		Point2[] res = new Point2[inter.size()];
		int count = 0;
		ObjectCursor cur = inter.cursor();
		while (cur.ok())
		{
			if (guard != 0)
			{
				return  res;
			}
			res[count++] = (Point2)cur.current();
			cur.next();
			if (guard != 0)
			{
				break;
			}
		}
		return  res;
	}

	/**
	* Gets the distance between both boxes, measured along the
	* line connecting their centers.
	*/
	private static double boxDistance(Box2 b1, Box2 b2)
	{
		if (Box2.intersects(b1, b2))
		{
			return  0;
		}
		else
		{
			// The segment between the two centers starts inside each box and, because the boxes
			// are disjoint, ends outside it. It therefore leaves each box at exactly one border
			// point, element 0 of each result is that point, and their gap is the distance.
			Point2 centerB1 =
				new Point2(b1.getX() + b1.getWidth() * 0.5,
					b1.getY() + b1.getHeight() * 0.5);
			Point2 centerB2 =
				new Point2(b2.getX() + b2.getWidth() * 0.5,
					b2.getY() + b2.getHeight() * 0.5);
			Segment line = new Segment(centerB1, centerB2);

			Point2[] endpoints1 = intersectRectLine(b1, line);
			Point2[] endpoints2 = intersectRectLine(b2, line);
			return  Point2.distance(endpoints1[0], endpoints2[0]);
		}
	}

	/**
	 * Returns 0 for a point inside the box; otherwise the least distance to its four sides.
	 */
	private static double pointRectDistance(Box2 r, Point2 p)
	{
		if (r.contains(p))
		{
			return  0.0;
		}
		else
		{
			Point2 nw = r.getLocation();
			Point2 sw = new Point2(nw.x, nw.y + r.getHeight());
			Point2 se = new Point2(sw.x + r.getWidth(), sw.y);
			Point2 ne = new Point2(se.x, nw.y);

			double d1 =
				pointSegmentDistance(new Segment(nw, sw), p);
			double d2 =
				pointSegmentDistance(new Segment(ne, se), p);
			double d3 =
				pointSegmentDistance(new Segment(nw, ne), p);
			double d4 =
				pointSegmentDistance(new Segment(sw, se), p);

			return  Math.min(Math.min(Math.min(d1, d2), d3), d4);
		}
	}

	/**
	 * Node/node test on the items' boxes, which for subtree nodes are inflated by spacing. Two
	 * simple nodes overlap when their boxes meet, and two composite nodes are compared as circles
	 * with half the larger side as radius.
	 */
	private boolean overlapsEachOther(LayoutItem hs1, LayoutItem hs2)
	{
		Node2 v1 = (Node2)hs1.getOwner();
		Node2 v2 = (Node2)hs2.getOwner();

		if (!Box2.intersects(hs1.getBoundingBox(), hs2.getBoundingBox()))
		{
			return  false;
		}

		if (isSimpleNode(v1) && isSimpleNode(v2))
		{
			return  true;
		}
		else if (isCompositeNode(v1) && isCompositeNode(v2))
		{
			double r1 = Math.max(hs1.getBoundingBox().getWidth(), hs1.getBoundingBox().getHeight()) * 0.5;
			double r2 = Math.max(hs2.getBoundingBox().getWidth(), hs2.getBoundingBox().getHeight()) * 0.5;
			double dist = Point2.distance(graph.getCenter(v1), graph.getCenter(v2)) - r1 - r2;
			return  dist < 0.0;
		}
		else
		{
			// one of them is a simple node, the other a composite node
			LayoutItem simpleItem = isSimpleNode(v1) ? hs1 : hs2;
			LayoutItem compositeItem = isCompositeNode(v1) ? hs1 : hs2;
			double w = simpleItem.getBoundingBox().getWidth();
			double h = simpleItem.getBoundingBox().getHeight();
			double r1 = Math.sqrt(h * h + w * w) * 0.5;
			double r2 =
				Math.max(compositeItem.getBoundingBox().getWidth(), compositeItem.getBoundingBox().getHeight()) * 0.5;

			double dist = Point2.distance(graph.getCenter(v1), graph.getCenter(v2)) - r2 - r1;

			return  dist < 0.0;
		}
	}

	/**
	 * True when the node comes closer to the segment than padding; a bounding box test first
	 * rejects nodes that are far away.
	 */
	private boolean isNearSegment(Node2 node, Segment seg)
	{
		if (!Box2.intersects(graph.getRectangle(node), seg.getBoundingBox()))
		{
			return  false;
		}

		double dist;
		if (isCompositeNode(node))
		{
			dist = pointSegmentDistance(seg, graph.getCenter(node))
				- halfExtent(node) - padding;

			if (Guard.state != 0)
			{
				double r = Point2.distance(graph.getCenter(node), graph.getLocation(node));
				dist = pointSegmentDistance(seg, graph.getCenter(node)) - r - padding;
			}
		}
		else
		{ // simple node

			// The distance from the center to the location corner is half the diagonal, so a
			// simple node is treated as its circumscribed circle.
			double r = Point2.distance(graph.getCenter(node), graph.getLocation(node));
			dist = pointSegmentDistance(seg, graph.getCenter(node)) - r
				- padding;
		}
		return  dist < 0.0;
	}

	/**
	 * Grows the box by m on every side; a 10 by 4 box at (0,0) with m = 2 becomes 14 by 8 at
	 * (-2,-2).
	 */
	private static Box2 inflate(Box2 b, double m)
	{
		Point2 pnt = b.getLocation();
		return  new Box2(pnt.getX() - m, pnt.getY() - m, b.getWidth() + 2 * m, b.getHeight() + 2 * m);
	}

	/**
	 * True when the gap between the two nodes exceeds spacing, measuring composite nodes as
	 * circles and simple nodes by their boxes or circumscribed circles.
	 */
	private boolean isFarApart(Node2 n1, Node2 n2)
	{
		if (isCompositeNode(n1) && isCompositeNode(n2))
		{
			return  Point2.distance(graph.getCenter(n1), graph.getCenter(n2))
				- halfExtent(n1) - halfExtent(n2) > spacing;
		}
		else if (isSimpleNode(n1) && isSimpleNode(n2))
		{
			return  !Box2.intersects(inflate(graph.getRectangle(n1), spacing), graph.getRectangle(n2));
		}
		else
		{
			// one of the node is simple and one of them is composite
			Node2 simpleNode = (isSimpleNode(n1)) ? n1 : n2;
			Node2 compositeNode = (isCompositeNode(n1)) ? n1 : n2;

			double r = Point2.distance(graph.getCenter(simpleNode), graph.getLocation(simpleNode));
			return  Point2.distance(graph.getCenter(n1), graph.getCenter(n2))
				- r - halfExtent(compositeNode) > spacing;
		}
	}

	/**
	 * Gap between two nodes, never below 0. Composite pairs are measured as circles and simple
	 * pairs with boxDistance; a mixed pair puts the composite circle against the simple box.
	 */
	private double nodeDistance(Node2 n1, Node2 n2)
	{
		int guard = Guard.state;
		double dist;

		if (isCompositeNode(n1) && isCompositeNode(n2))
		{
			dist = Point2.distance(graph.getCenter(n1), graph.getCenter(n2))
					- halfExtent(n1) - halfExtent(n2);
			if (guard == 0)
			{
				return  Math.max(0.0, dist);
			}
		}

		if (isSimpleNode(n1) && isSimpleNode(n2))
		{
			dist = boxDistance(graph.getRectangle(n1), graph.getRectangle(n2));
			if (guard != 0)
			{
				Node2 simpleNode = isSimpleNode(n1) ? n1 : n2;
				Node2 compositeNode = isCompositeNode(n1) ? n1 : n2;
				dist = pointRectDistance(graph.getRectangle(simpleNode), graph.getCenter(compositeNode))
					- halfExtent(compositeNode);
			}
		}
		else
		{
			// one of the nodes is simple and one of them is
			// composite
			Node2 simpleNode = (isSimpleNode(n1)) ? n1 : n2;
			Node2 compositeNode = (isCompositeNode(n1)) ? n1 : n2;
			dist =
				pointRectDistance(graph.getRectangle(simpleNode), graph.getCenter(compositeNode))
					- halfExtent(compositeNode);
		}
		return  Math.max(0.0, dist);
	}

	/**
	* Gets the distance between both segments.
	*
	* @param s1, s2 both segments, identified by startpoint and endpoint.
	*/
	private static double segmentDistance(Segment s1, Segment s2)
	{
		// if s1 and s2 are intersecting, the distance is zero.
		if (Segment.getIntersection(s1, s2) != null)
		{
			return  0.0;
		}
		// Two plane segments that do not cross have their nearest points at an end point of one of
		// them, so the least of the four end point distances is the gap.
		double dist1 = pointSegmentDistance(s1, s2.getFirstEndPoint());
		double dist2 = pointSegmentDistance(s1, s2.getSecondEndPoint());
		double dist3 = pointSegmentDistance(s2, s1.getFirstEndPoint());
		double dist4 = pointSegmentDistance(s2, s1.getSecondEndPoint());

		return  Math.min(Math.min(Math.min(dist1, dist2), dist3), dist4);
	}

	/**
	 * Returns 0 when the segment meets the box; otherwise the least distance from the segment to
	 * the box's four sides.
	 */
	private static double rectSegmentDistance(Box2 b, Segment seg)
	{
		if (seg.intersects(b))
		{
			return  0.0;
		}
		else
		{
			Point2 nw = b.getLocation();
			Point2 sw = new Point2(nw.x, nw.y + b.getHeight());
			Point2 se = new Point2(sw.x + b.getWidth(), sw.y);
			Point2 ne = new Point2(se.x, nw.y);

			Segment line1 = new Segment(nw, sw);
			Segment line2 = new Segment(ne, se);
			Segment line3 = new Segment(nw, ne);
			Segment line4 = new Segment(sw, se);

			double dist1 = segmentDistance(seg, line1);
			double dist2 = segmentDistance(seg, line2);
			double dist3 = segmentDistance(seg, line3);
			double dist4 = segmentDistance(seg, line4);

			return  Math.min(Math.min(Math.min(dist1, dist2), dist3), dist4);
		}
	}

	/**
	 * Gap between a node and the straight segment joining the edge's end points, clamped to 0; a
	 * composite node is measured as a circle and a simple node by its rectangle.
	 */
	private double nodeEdgeDistance(Node2 node, Edge edge)
	{
		double dist = 0.0;

		Segment edgeSegment = edgeCenterSegment(edge);

		if (isCompositeNode(node))
		{
			dist =
				pointSegmentDistance(edgeSegment, graph.getCenter(node))
					- halfExtent(node);
			if (Guard.state != 0)
			{
				dist = rectSegmentDistance(graph.getRectangle(node), edgeSegment);
			}
		}
		else
		{
			// node is simple
			dist = rectSegmentDistance(graph.getRectangle(node), edgeSegment);
		}

		return  Math.max(0.0, dist);
	}

	/**
	 * Node/label test; hsNode.getBounds is the plain node rectangle, not the item inflated by
	 * spacing.
	 */
	private boolean edgeNodeOverlap(LayoutItem hsNode, LayoutItem hsLabel)
	{
		Node2 node = (Node2)hsNode.getOwner();
		Box2 labelBox = hsLabel.getBoundingBox();

		// if the label box does not intersect the node bounds then
		// there is no overlap
		if (!Box2.intersects(hsNode.getBounds(), labelBox))
		{
			return  false;
		}
		else
		{

			if (isSimpleNode(node))
			{
				// a simple node and an intersection of its
				// bounds with the box means overlap.
				return  true;
			}
			else
			{
				// node is composite

				double r1 = Math.sqrt(
					(labelBox.getHeight() * labelBox.getHeight())
						+ (labelBox.getWidth() * labelBox.getWidth())) * 0.5;
				// A composite node is measured as a circle of half its larger side against the
				// label's circumscribed circle. For example, a 6 by 8 label gives r1 = 5 and a 20
				// by 10 node gives r2 = 10, so centers 14 apart give 14 - 10 - 5 = -1, an overlap.
				double r2 = Math.max(hsNode.getBounds().getWidth(), hsNode.getBounds().getHeight()) * 0.5;

				Point2 labelBoxCenter =
					new Point2(labelBox.getX() + labelBox.getWidth() * 0.5, labelBox
					.getY()
					+ labelBox.getHeight()
					* 0.5);
				double dist = Point2.distance(graph.getCenter(node), labelBoxCenter) - r2
					- r1;

				return  dist < 0.0;
			}
		}
	}

	/**
	 * In checking sweeps only pairs with one moving and one fixed item count, so pairs inside the
	 * subtree or among fixed items are ignored.
	 */
	private boolean exactlyOneRouted(LayoutItem hs1, LayoutItem hs2)
	{
		int num = 0;
		if (hs1.isRouted())
		{
			num++;
		}
		if (hs2.isRouted())
		{
			num++;
		}

		// true if exactly one item is routed and the other is not
		return  (num == 1);
	}

	/**
	* Gets the distance between a point and a linesegment.
	*/
	private static double pointSegmentDistance(Segment line, Point2 point)
	{
		double Ax = line.getFirstEndPoint().x;
		double Bx = line.getSecondEndPoint().x;
		double Ay = line.getFirstEndPoint().y;
		double By = line.getSecondEndPoint().y;
		double Cx = point.getX();
		double Cy = point.getY();

		// With C taken relative to A, a dot product of 0 or less means A is the nearest point and
		// the result is |AC|. Otherwise C becomes the vector from the point to B: a dot product of
		// 0 or less there makes B the nearest point, and else the squared projection is subtracted
		// to leave the squared perpendicular distance.
		double Rx = Bx - Ax;
		double Ry = By - Ay;
		Cx -= Ax;
		Cy -= Ay;

		double dot = Cx * Rx + Cy * Ry;

		double sqrLen = 0;
		if (dot > 0.0)
		{
			Cx = Rx - Cx;
			Cy = Ry - Cy;
			dot = Cx * Rx + Cy * Ry;
			if (dot <= 0.0)
			{
				sqrLen = 0.0;

				if (Guard.state != 0)
				{
					sqrLen = (dot * dot) / (Rx * Rx + Ry * Ry);
				}
			}
			else
			{
				sqrLen = (dot * dot) / (Rx * Rx + Ry * Ry);
			}
		}

		// Example: A = (0,0), B = (10,0) and point (4,3) give dot 40, vector to B (6,-3), dot 60,
		// sqrLen 36 and d = 45 - 36 = 9, so the result is 3. A segment of length zero has dot 0
		// and never reaches the division. A negative d from rounding is clamped to 0.
		double d = Cx * Cx + Cy * Cy - sqrLen;
		if (d < 0.0)
		{
			return  0.0;
		}
		else
		{
			return  Math.sqrt(d);
		}
	}

	/**
	 * Refreshes the moving items' geometry at the current trial position and builds the box around
	 * it. It then sweeps all routed items plus the fixed items inside that box, and returns true
	 * when a conflict missing from the baseline appears.
	 */
	private boolean checkCandidate(CandidateList[] lists, Edge placedEdge)
	{
		int guard = Guard.state;
		double minx = Double.MAX_VALUE;
		double miny = Double.MAX_VALUE;
		double maxx = -Double.MAX_VALUE;
		double maxy = -Double.MAX_VALUE;

		ObjectCursor cur = lists[nodeListIndex].cursor();
		while (cur.ok())
		{
			LayoutItem hs = (LayoutItem)cur.current();

			extend:
			{
				if (hs.isNodeKind())
				{
					Node2 node = (Node2)hs.getOwner();

					Box2 oldBounds = graph.getRectangle(node);
					Box2 newBounds = inflate(oldBounds, spacing);
					hs.setBounds(oldBounds);
					hs.setItem(newBounds);
					minx = Math.min(minx, newBounds.getX());
					miny = Math.min(miny, newBounds.getY());
					maxx = Math.max(maxx, newBounds.getX() + newBounds.getWidth());
					maxy = Math.max(maxy, newBounds.getY() + newBounds.getHeight());
					if (guard == 0)
					{
						break extend;
					}
				}

				if (hs.isEdgeKind())
				{
					Edge edge = (Edge)hs.getOwner();
					Segment segGeom;
					if (hs.hasPortInfo())
					{
						EdgeGeometry portInfo = hs.getPortInfo();
						segGeom = portInfo.toSegment(graph);
						if (guard != 0)
						{
							segGeom = edgeCenterSegment(edge);
						}
					}
					else
					{
						segGeom = edgeCenterSegment(edge);
					}
					hs.setItem(segGeom);
					// The placed edge's main segment gets its new geometry but does not widen the
					// box; its multi-edge segments do.
					if (edge == placedEdge && !hs.hasPortInfo())
					{
						break extend;
					}
					Box2 segBox = segGeom.getBoundingBox();
					minx = Math.min(minx, segBox.getX());
					miny = Math.min(miny, segBox.getY());
					maxx = Math.max(maxx, segBox.getX() + segBox.getWidth());
					maxy = Math.max(maxy, segBox.getY() + segBox.getHeight());
					if (guard == 0)
					{
						break extend;
					}
				}

				// Items that are neither node nor edge items are labels; their absolute box is
				// rebuilt from the owner's current center plus the stored offset.
				Node2 labelNode = (Node2)hs.getOwner();

				Point2 labelNodeCenter = graph.getCenter(labelNode);

				Box2 relLabelBox = hs.getBounds();
				Box2 newLabelBox =
					new Box2(labelNodeCenter.getX()
						+ relLabelBox.getX(), labelNodeCenter.getY()
						+ relLabelBox.getY(), relLabelBox.getWidth(), relLabelBox
					.getHeight());
				hs.setItem(newLabelBox);
				minx = Math.min(minx, newLabelBox.getX());
				miny = Math.min(miny, newLabelBox.getY());
				maxx = Math.max(maxx, newLabelBox.getX() + newLabelBox.getWidth());
				maxy = Math.max(maxy, newLabelBox.getY() + newLabelBox.getHeight());
			}

			cur.next();
			if (guard != 0)
			{
				break;
			}
		}

		Box2 searchBox = new Box2(minx, miny, maxx - minx, maxy - miny);

		CandidateList cand = new CandidateList();
		ObjectCursor hcur = lists[allListIndex].cursor();
		while (hcur.ok())
		{
			LayoutItem hs = (LayoutItem)hcur.current();

			select:
			{
				// Routed items are always swept, even when they lie outside the box.
				if (hs.isRouted())
				{ // return all routed items
					cand.add(hs);
					if (guard == 0)
					{
						break select;
					}
				}

				// return all unrouted items that intersect with the
				// search box
				if (Box2.intersects(hs.getBoundingBox(), searchBox))
				{
					cand.add(hs);
				}
			}

			hcur.next();
			if (guard != 0)
			{
				break;
			}
		}

		// With false, overlaps are tested but not recorded, and only those missing from
		// conflictMap count.
		OverlapCollector op = new OverlapCollector(false);
		Sweepline.sweep(cand, op);

		return  op.hasConflict();
	}

	/**
	* Creates the layout items for all nodes, node labels, edges and
	* multi-edge segments and records the overlaps among them.
	*/
	private CandidateList buildCandidates()
	{
		int guard = Guard.state;
		CandidateList list = new CandidateList();
		// Ids start at 1 and are unique per item; ConflictPair and LayoutItem equality both rely
		// on them.
		int counter = 1;

		// create nodes.
		NodeCursor cur = graph.nodes();
		while (cur.ok())
		{
			Node2 node = cur.node();
			// Node items hold the rectangle both as their item and as their bounds.
			list.add(new LayoutItem(node, counter++, graph.getRectangle(node), graph.getRectangle(node), LayoutItem
				.KIND_NODE_TAG));
			if (guard != 0)
			{
				break;
			}
			CandidateList boxes = getNodeLabelBoxes(node);
			labels:
			{
				if (boxes != null && !boxes.isEmpty())
				{
					Point2 nodeCenter = graph.getCenter(node);
					ObjectCursor bc = boxes.cursor();
					do
					{
						if (!bc.ok())
						{
							break;
						}

						Box2 relBounds = (Box2)bc.current();
						Box2 absBounds =
							new Box2(nodeCenter.getX()
								+ relBounds.getX(), nodeCenter.getY()
								+ relBounds.getY(), relBounds.getWidth(), relBounds
							.getHeight());
						// Label items keep the absolute box as item and the center-relative box as
						// bounds, which the later refreshes need.
						list.add(new LayoutItem(node, counter++, absBounds, relBounds, LayoutItem
							.KIND_LABEL_TAG));
						bc.next();
						if (guard != 0)
						{
							break labels;
						}
					}
					while (guard == 0);
				}
				cur.next();
			}
			if (guard != 0)
			{
				break;
			}
		}

		// create edges.
		EdgeCursor ec = graph.edges();
		while (ec.ok())
		{
			Edge edge = ec.edge();
			// One item for the edge's main segment plus one per multi-edge segment, all owned by
			// the same edge; edge/edge tests skip pairs with the same owner.
			list.add(new LayoutItem(edge, counter++, edgeCenterSegment(edge), LayoutItem.KIND_EDGE_TAG));

			CandidateList multis = getEdgeMultiEdges(edge);
			multi:
			{
				if (multis != null && !multis.isEmpty())
				{
					ObjectCursor mc = multis.cursor();
					do
					{
						if (!mc.ok())
						{
							break;
						}
						EdgeGeometry portInfo = (EdgeGeometry)mc.current();
						Segment segGeom = portInfo.toSegment(graph);
						list.add(new LayoutItem(edge, counter++, segGeom, LayoutItem.KIND_EDGE_TAG, portInfo));
						mc.next();
						if (guard != 0)
						{
							break multi;
						}
					}
					while (guard == 0);
				}
				ec.next();
			}
			if (guard != 0)
			{
				break;
			}
		}

		// With true, this sweep clears conflictMap and records every overlap of the unmoved
		// drawing, whether or not the items are routed.
		OverlapCollector op = new OverlapCollector(true);
		Sweepline.sweep(list, op);

		return  list;
	}

	private Segment edgeCenterSegment(Edge edge)
	{
		return  new Segment(graph.getSourcePointAbs(edge), graph.getTargetPointAbs(edge));
	}

	/**
	 * Returns the root plus every node reachable through successors, added depth first.
	 */
	private NodeList2 collectDescendants(Node2 root)
	{
		NodeList2 nl = new NodeList2(root);
		addDescendants(root, nl);
		return  nl;
	}

	private static void addDescendants(Node2 root, NodeList2 nl)
	{
		int guard = Guard.state;
		NodeCursor cur = root.successors();
		while (cur.ok())
		{
			Node2 node = cur.node();
			nl.addNode(node);
			addDescendants(node, nl);

			cur.next();
			if (guard != 0)
			{
				break;
			}
		}
	}

	/**
	 * Returns the first in-edge, or null for a node without one; more than one in-edge only prints
	 * a warning.
	 */
	private Edge getParentEdge(Node2 node)
	{
		EdgeCursor cur = node.inEdges();
		if (cur.size() > 1)
		{
			System.out.println("wrong tree structure: node " + node + " has multiple parents");
		}
		return  cur.ok() ? cur.edge() : null;
	}

	/**
	 * Fills sizes for every node reachable from root through out-edges.
	 */
	public void setSubtreeSizes(Node2 root, NodeMap sizes)
	{
		computeSubtreeSize(root, sizes);
	}

	/**
	* Stores the summed node area of the subtree rooted at the given node.
	*/
	private double computeSubtreeSize(Node2 node, NodeMap sizes)
	{
		int guard = Guard.state;
		// Example: a 10 by 10 node with two 5 by 4 leaf children stores 140 for itself and 20 for
		// each leaf.
		double size = graph.getWidth(node) * graph.getHeight(node);
		Edge edge = node.firstOutEdge();
		while (edge != null)
		{
			size += computeSubtreeSize(edge.target(), sizes);
			edge = edge.nextOutEdge();
			if (guard != 0)
			{
				return  size;
			}
		}
		sizes.setDouble(node, size);
		return  size;
	}

	/**
	 * Fills sectors through NodeLayering, starting from the root; these values are the primary
	 * sort key.
	 */
	public void assignSectors(Node2 root, NodeMap sectors)
	{
		NodeLayering.assign(graph, new NodeList2(root), sectors);
	}

	public Node2 findRoot()
	{
		return  TreeSupport.findRoot(graph);
	}

	/**
	 * Accepts only graphs that TreeSupport reports as a tree and GraphChecks reports as connected.
	 */
	public boolean canLayout(LayoutGraph lg)
	{
		return  TreeSupport.isTree(lg) && GraphChecks.isConnected(lg);
	}


	/**
	 * Sweep listener with two modes: collecting mode records every overlap it confirms into
	 * conflictMap, and checking mode sets conflictFound for a relevant overlap not already
	 * recorded.
	 */
	class OverlapCollector implements Sweepline.SweepListener
	{
		private boolean conflictFound;
		private boolean collectAll;

		public OverlapCollector(boolean all)
		{
			collectAll = all;
			conflictFound = false;
			// Clearing only in collecting mode keeps the baseline intact across the checking
			// sweeps.
			if (all)
			{
				conflictMap.clear();
			}
		}

		public boolean hasConflict()
		{
			return  conflictFound;
		}

		private boolean isNew(ConflictPair conflict)
		{
			return  !conflictMap.containsKey(conflict);
		}

		/**
		 * Works through the kind pairs in turn: label/label, node/label, label/edge, node/node,
		 * edge/edge and node/edge. A pair counts only after its own finer test passes.
		 */
		public void overlapFound(Object o1, Object o2)
		{
			int guard = Guard.state;
			LayoutItem left = (LayoutItem)o1;
			LayoutItem right = (LayoutItem)o2;

			// if both boxes do not overlap - no conflict
			// can occur.
			if (!Box2.intersects(left.getBoundingBox(), right.getBoundingBox()))
			{
				return;
			}

			ConflictPair item = new ConflictPair(left, right);

			// conflicts involving at least one label
			if (left.isLabelKind() || right.isLabelKind())
			{
				// test for label/label conflict
				if (left.isLabelKind() && right.isLabelKind())
				{
					if (collectAll)
					{
						conflictMap.put(item, item);
						if (guard == 0)
						{
							return;
						}
					}
					if (!isNew(item))
					{
						return;
					}
					conflictFound = true;
					if (guard == 0)
					{
						return;
					}
				}

				// test for node/label conflict
				if (left.isNodeKind() || right.isNodeKind())
				{
					LayoutItem ni = left.isNodeKind() ? left : right;
					LayoutItem li = left.isLabelKind() ? left : right;

					if (!edgeNodeOverlap(ni, li))
					{
						return;
					}
					if (collectAll)
					{
						conflictMap.put(item, item);
						if (guard == 0)
						{
							return;
						}
					}
					if (!isNew(item))
					{
						return;
					}
					conflictFound = true;
					if (guard == 0)
					{
						return;
					}
				}

				// label/edge conflict
				LayoutItem label = left.isLabelKind() ? left : right;
				LayoutItem item2 = left.isLabelKind() ? right : left;

				// In checking mode a label/edge pair counts only when exactly one side is routed;
				// in both modes the edge segment must cross the label's box.
				if (!exactlyOneRouted(left, right) && !collectAll
					|| !((Segment)item2.getItem()).intersects(label.getItem().getBoundingBox()))
				{
					return;
				}
				if (collectAll)
				{
					conflictMap.put(item, item);
					if (guard == 0)
					{
						return;
					}
				}
				if (!isNew(item))
				{
					return;
				}
				conflictFound = true;
				if (guard == 0)
				{
					return;
				}
			}

			// test for node/node conflict
			if (left.isNodeKind() && right.isNodeKind())
			{
				// Node/node pairs follow the same routed rule and then need overlapsEachOther to
				// confirm the overlap.
				if (!exactlyOneRouted(left, right) && !collectAll || !overlapsEachOther(left, right))
				{
					return;
				}
				if (collectAll)
				{
					conflictMap.put(item, item);
					if (guard == 0)
					{
						return;
					}
				}
				if (!isNew(item))
				{
					return;
				}
				conflictFound = true;
				if (guard == 0)
				{
					return;
				}
			}

			// test for edge/edge conflict
			if (left.isEdgeKind() && right.isEdgeKind())
			{
				Edge eL = (Edge)left.getOwner();
				Edge eR = (Edge)right.getOwner();
				// Segments of the same edge never conflict with each other, and two segments count
				// only if they actually cross.
				if (eL == eR || !exactlyOneRouted(left, right) && !collectAll
					|| Segment.getIntersection((Segment)left.getItem(), (Segment)right.getItem()) == null)
				{
					return;
				}
				if (collectAll)
				{
					conflictMap.put(item, item);
					if (guard == 0)
					{
						return;
					}
				}
				if (!isNew(item))
				{
					return;
				}
				conflictFound = true;
				if (guard == 0)
				{
					return;
				}
			}

			// test for node/edge conflict
			if ((left.isNodeKind() && right.isEdgeKind())
				|| (left.isEdgeKind() && right.isNodeKind()))
			{
				Node2 node = (Node2)(left.isNodeKind() ? left.getOwner() : right.getOwner());
				Edge rawEdge = (Edge)(left.isEdgeKind() ? left.getOwner() : right.getOwner());
				// An edge never conflicts with its own end nodes.
				if (rawEdge.source() == node || rawEdge.target() == node
					|| !exactlyOneRouted(left, right) && !collectAll)
				{
					return;
				}
				Segment edge = (Segment)(left.isEdgeKind() ? left.getItem() : right.getItem());
				if (!isNearSegment(node, edge))
				{
					return;
				}
				if (collectAll)
				{
					conflictMap.put(item, item);
					if (guard == 0)
					{
						return;
					}
				}
				if (!isNew(item))
				{
					return;
				}
				conflictFound = true;
				if (guard == 0)
				{
					return;
				}
			}

			System.out.println("unhandled case detected");
		}
	}

	/**
	 * Unordered pair of item ids: equals matches (a, b) with (b, a), and hashCode XORs the ids,
	 * which is symmetric too; ids 3 and 5 give 6 either way.
	 */
	class ConflictPair
	{
		LayoutItem first, second;

		public ConflictPair(LayoutItem e1, LayoutItem e2)
		{
			first = e1;
			second = e2;
		}

		public boolean equals(Object o1)
		{
			if (o1 instanceof ConflictPair)
			{
				ConflictPair obj = (ConflictPair)o1;
				return  (first.id == obj.first.id
					&& second.id == obj.second.id)
					|| (first.id == obj.second.id
					&& second.id == obj.first.id);
			}
			else
			{
				return  false;
			}
		}

		public int hashCode()
		{
			return  first.hashCode() ^ second.hashCode();
		}
	}


	/**
	 * Sweep entry for a node, a label box or an edge segment. item is the geometry that gets
	 * swept, bounds keeps the plain node rectangle or the label's offset box, and routed marks the
	 * items moving with the current subtree.
	 */
	class LayoutItem implements Bounded
	{
		static final byte KIND_NODE_TAG = 0;
		static final byte KIND_EDGE_TAG = 1;
		static final byte KIND_LABEL_TAG = 2;

		private Object owner;
		private Bounded item;
		private byte kind;
		private int id;
		private Box2 bounds = null;
		private boolean routed;
		private EdgeGeometry portInfo = null;

		public LayoutItem(Object owner, int id, Bounded item, Box2 bounds, byte kind)
		{
			this.id = id;
			this.owner = owner;
			this.item = item;
			this.kind = kind;
			// Edge items carry no bounds.
			if (kind != LayoutItem.KIND_EDGE_TAG)
			{
				this.bounds = bounds;
			}
		}
		public LayoutItem(Object owner, int id, Bounded item, byte kind)
		{
			this.id = id;
			this.owner = owner;
			this.item = item;
			this.kind = kind;
		}
		public LayoutItem(Object owner, int id, Bounded item, byte kind, EdgeGeometry portInfo)
		{
			this.id = id;
			this.owner = owner;
			this.item = item;
			this.kind = kind;
			// Port info is kept only for edge items.
			if (kind == LayoutItem.KIND_EDGE_TAG)
			{
				this.portInfo = portInfo;
			}
		}

		public boolean hasPortInfo()
		{
			return  portInfo != null;
		}
		public EdgeGeometry getPortInfo()
		{
			return  portInfo;
		}
		public void setRouted(boolean val)
		{
			routed = val;
		}
		public boolean isRouted()
		{
			return  routed;
		}
		public boolean isRoutedNode()
		{
			return  (routed && kind == KIND_NODE_TAG);
		}
		public void setBounds(Box2 box)
		{
			this.bounds = box;
		}
		public void setItem(Bounded item)
		{
			this.item = item;
		}
		public Box2 getBounds()
		{
			return  bounds;
		}
		public boolean isNodeKind()
		{
			return  (kind == KIND_NODE_TAG);
		}
		public boolean isEdgeKind()
		{
			return  (kind == KIND_EDGE_TAG);
		}
		public boolean isLabelKind()
		{
			return  (kind == KIND_LABEL_TAG);
		}
		public Object getOwner()
		{
			return  owner;
		}
		public Bounded getItem()
		{
			return  item;
		}
		public byte getKind()
		{
			return  kind;
		}

		/**
		 * Sweeps and overlap tests use the current item's box, so callers must refresh item after
		 * nodes move.
		 */
		public Box2 getBoundingBox()
		{
			return  item.getBoundingBox();
		}
		/**
		 * Equality and hashing use only the id, so two items with the same id are the same map
		 * key.
		 */
		public boolean equals(Object o)
		{
			if (o instanceof LayoutItem)
			{
				LayoutItem hs2 = (LayoutItem)o;
				return  (hs2.id == id);
			}
			else
			{
				return  false;
			}
		}
		public int hashCode()
		{
			return  id;
		}
	}

	/**
	 * Multi-edge segment stored as offsets from the source and target centers, so toSegment
	 * follows the nodes when they move; a source center at (10,0) with start offset (0,5) starts
	 * the segment at (10,5).
	 */
	static class EdgeGeometry
	{
		private Edge edge;
		private Point2 startPoint;
		private Point2 endPoint;

		EdgeGeometry(Edge edge, Point2 stPoint, Point2 enPoint)
		{
			this.edge = edge;
			startPoint = stPoint;
			endPoint = enPoint;
		}

		Segment toSegment(LayoutGraph graph)
		{
			Point2 ptStart = graph.getCenter(edge.source());
			Point2 ptEnd = graph.getCenter(edge.target());
			return
				new Segment(Point2.add(ptStart, startPoint), Point2.add(ptEnd, endPoint));
		}
	}


	/**
	 * Three-key node order used by layoutGraph to decide which subtree is placed first.
	 */
	static class NodeOrderComparator implements Comparator, Sorter.Ordering
	{
		NodeMap primaryKey, secondaryKey, tertiaryKey;

		public NodeOrderComparator(NodeMap primary, NodeMap secondary,
			NodeMap tertiary)
		{
			primaryKey = primary;
			secondaryKey = secondary;
			tertiaryKey = tertiary;
		}

		public int compare(Object obj1, Object obj2)
		{
			Node2 n1 = (Node2)obj1;
			Node2 n2 = (Node2)obj2;

			// The larger primary value sorts first.
			if (primaryKey.getInt(n1) < primaryKey.getInt(n2))
			{
				return  1;
			}
			else if (primaryKey.getInt(n1) > primaryKey.getInt(n2))
			{
				return  -1;
			}
			else if (
				isBeyondThreshold(
				secondaryKey.getInt(n1),
					secondaryKey.getInt(n2)))
			{
				return  -1;
			}
			else if (
				isBeyondThreshold(
				secondaryKey.getInt(n2),
					secondaryKey.getInt(n1)))
			{
				return  1;
			}
			else if (tertiaryKey.getInt(n1) < tertiaryKey.getInt(n2))
			{
				return  -1;
			}
			else if (tertiaryKey.getInt(n1) > tertiaryKey.getInt(n2))
			{
				return  1;
			}
			else
			{
				return  0;
			}
		}

		/**
		 * True when the first value is smaller and the second exceeds it by more than
		 * MAX_NEIGHBOR_DISTANCE. Example: 10 and 150 differ by 140, so the node with 10 sorts
		 * first, while 10 and 90 fall through to the tertiary key.
		 */
		private boolean isBeyondThreshold(int criter_child1, int criter_child2)
		{
			if (criter_child1 < criter_child2)
			{
				if (criter_child1 > -1)
				{
					return  MAX_NEIGHBOR_DISTANCE < criter_child2 - criter_child1;
				}
				else
				{
					return  MAX_NEIGHBOR_DISTANCE + criter_child1 < criter_child2;
				}
			}
			else
			{
				return  false;
			}
		}
	}

}
