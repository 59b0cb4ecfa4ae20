/*
 * Routes bus-style connections by running a ChannelEdgeRouter, found in a layouter chain, several
 * times as a subroutine. route() swaps in its own node-id and port-route providers and then calls
 * buildBackbone and buildCrossSegments. buildBackbone links every route node to every movable
 * backbone, lays the graph out, ranks the resulting links by length and prunes weak route nodes
 * and competing backbones. buildCrossSegments then joins route nodes to each other along a
 * spanning tree of laid-out candidate links. Afterwards the old providers are restored, edge ends
 * are snapped onto the bus line, and each route node is split into per-edge endpoint nodes. The
 * edgeRoutes map is filled at the start of route and read by computeEdgeLength, so that helper
 * depends on being called within a route call.
 */
package com.welneria.obf.router.bus;

import com.welneria.obf.centrality.SpanningBuilder;
import com.welneria.obf.graph.base.DataProvider;
import com.welneria.obf.graph.base.Edge;
import com.welneria.obf.graph.base.EdgeCursor;
import com.welneria.obf.graph.base.EdgeList;
import com.welneria.obf.graph.base.EdgeMap;
import com.welneria.obf.graph.base.Graph;
import com.welneria.obf.graph.base.ListCell;
import com.welneria.obf.graph.base.Node;
import com.welneria.obf.graph.base.NodeCursor;
import com.welneria.obf.graph.base.NodeList2;
import com.welneria.obf.graph.base.NodeMap;
import com.welneria.obf.graph.geom.EdgePath;
import com.welneria.obf.graph.geom.Point2;
import com.welneria.labeling.placement.CoreLayouter;
import com.welneria.labeling.placement.LayoutGraph;
import com.welneria.labeling.placement.Layouter;
import com.welneria.labeling.placement.PortRoute;
import com.welneria.labeling.placement.StepFactory;
import com.welneria.obf.grouping.fixed.GroupingConstants;
import com.welneria.obf.router.bus.BusRouter.Backbone;
import com.welneria.obf.graph.util.EdgeCollector;
import com.welneria.obf.graph.util.Filter;
import com.welneria.obf.graph.util.Sorter;

import java.awt.geom.Point2D;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

class BackboneRouter {
	/**
	 * Key under which both layout passes publish the edge flags the core router should act on; the
	 * same key is handed to the router through setDataKey before each pass.
	 */
	private static final String backboneKey = "y.layout.router.SingleBusRouter.BACKBONE_SUBGRAPH_DPKEY";
	/**
	 * Factor applied to an edge's style width when its length cost is computed.
	 */
	private double scale;
	/**
	 * A route node stops being pruned once the set recorded for it has at least this many entries.
	 */
	private int minSize;
	/**
	 * Extra length charged in computeEdgeLength for a link whose target maps to a shifted route.
	 */
	private double offset;
	/**
	 * Maps each route node to its EdgeRoute; rebuilt on every route call and trimmed when route
	 * nodes are deleted.
	 */
	private Map edgeRoutes;
	private final CoreLayouter layouter;
	private final ChannelEdgeRouter coreRouter;

	BackboneRouter(CoreLayouter layouter) {
		this.layouter = layouter;
		// The constructor fails fast with IllegalArgumentException when no ChannelEdgeRouter
		// appears in the delegate chain.
		coreRouter = findCoreRouter(layouter);
		if (this.coreRouter == null) {
			throw new IllegalArgumentException("No OrthogonalEdgeRouter set as core layouter.");
		}
	}

	double getScale() {
		return scale;
	}

	void setScale(double scale) {
		this.scale = scale;
	}

	int getMinSize() {
		return minSize;
	}

	void setMinSize(int size) {
		minSize = size;
	}

	double getOffset() {
		return offset;
	}

	void setOffset(double offset) {
		this.offset = offset;
	}

	NodeList2 route(BusRouter.Bus path, List routes) {
		this.coreRouter.setEnabled(false);
		LayoutGraph graph = path.getGraph();
		this.edgeRoutes = new HashMap();
		// An existing node-id provider is wrapped so that nodes it has no id for map to
		// themselves. The original provider is put back once both passes are done.
		DataProvider oldNodeID = graph.getDataProvider(GroupingConstants.nodeIdKey);
		if (oldNodeID != null) {
			Filter filter = new Filter() {
				@Override
				public Object get(Object data) {
					Object result = oldNodeID.get(data);
					return result != null ? result : data;
				}
			};
			graph.addDataProvider(GroupingConstants.nodeIdKey, filter);
		}
		DataProvider oldPortProvider = graph.getDataProvider(PortRoute.portRouteKey);
		NodeMap nodeMap = path.getNodeTracks();
		// The bus's node-track map acts as the port-route provider during the passes. Its entries
		// for route nodes are reset to null afterwards, and any earlier provider is reinstated.
		graph.addDataProvider(PortRoute.portRouteKey, nodeMap);
		Iterator iter = routes.iterator();
		// All port routes share one rank, the number of movable backbones plus the number of
		// routes. For example, 2 backbones and 3 routes give rank 5.
		int rank = path.getMovableBackbones().size() + routes.size();
		while (iter.hasNext()) {
			EdgeRoute route = (EdgeRoute) iter.next();
			this.edgeRoutes.put(route.getNode(), route);
			nodeMap.set(route.getNode(), createPortRoute(route, rank));
		}
		// buildBackbone runs first because it deletes route nodes left without out edges, both
		// from the graph and from the routes list. The cross-segment pass therefore only sees
		// route nodes that survived.
		buildBackbone(path, routes);
		buildCrossSegments(graph, routes);
		if (oldNodeID != null) {
			graph.addDataProvider(GroupingConstants.nodeIdKey, oldNodeID);
		}
		iter = routes.iterator();
		while (iter.hasNext()) {
			EdgeRoute route = (EdgeRoute) iter.next();
			nodeMap.set(route.getNode(), null);
		}
		graph.removeDataProvider(PortRoute.portRouteKey);
		if (oldPortProvider != null) {
			graph.addDataProvider(PortRoute.portRouteKey, oldPortProvider);
		}
		// Clamping must precede collectSegments, which reads the endpoints at each route node and
		// then reconnects those edges to new nodes.
		clampCoordinates(graph, routes);
		return collectSegments(graph, routes);
	}

	private void buildBackbone(BusRouter.Bus path, List routes) {
		// With no routes there is nothing to link, and none of the temporary maps or providers are
		// created.
		if (routes.size() == 0) {
			return;
		}
		LayoutGraph graph = path.getGraph();
		// The step provider is replaced by a map that gives each link its backbone's segments. It
		// is removed after the layout passes, and the old provider is restored.
		DataProvider oldStepProvider = graph.getDataProvider(StepFactory.stepKey);
		EdgeMap stepMap = graph.createEdgeMap();
		graph.addDataProvider(StepFactory.stepKey, stepMap);
		NodeMap backboneRank = graph.createNodeMap();
		final EdgeMap edgeDataMap = graph.createEdgeMap();
		EdgeMap backboneEdges = graph.createEdgeMap();
		EdgeList edges = new EdgeList();
		NodeList2 tracks = new NodeList2();
		Iterator iter = routes.iterator();
		int slot = 0;
		while (iter.hasNext()) {
			Node node = ((EdgeRoute) iter.next()).getNode();
			// Earlier routes get higher ranks. With 3 routes, the ranks are 3, 2, 1 in list order,
			// and these later break ties in both comparators.
			backboneRank.setRank(node, routes.size() - slot);
			tracks.add(node);
			slot++;
		}
		iter = path.getMovableBackbones().iterator();
		while (iter.hasNext()) {
			Backbone backbone = (Backbone) iter.next();
			NodeCursor cursor = tracks.nodeCursor();
			while (cursor.valid()) {
				Node node = cursor.node();
				// Every route node is linked to every movable backbone. EdgeData attaches each new
				// edge to its backbone's edge list, and the edge is flagged for the core router.
				Edge e = graph.createEdge(node, backbone.getNode());
				edges.add(e);
				EdgeData data = new EdgeData(e, backbone, backboneRank.getRank(node));
				edgeDataMap.set(e, data);
				backboneEdges.setFlag(e, true);
				stepMap.set(e, backbone.getSegments());
				cursor.next();
			}
		}
		this.coreRouter.setMode((byte) 2);
		this.coreRouter.setDataKey(backboneKey);
		graph.addDataProvider(backboneKey, backboneEdges);
		EdgeCollector collector = new EdgeCollector(graph);
		// The graph is laid out once per route node. Between collector.select and
		// collector.collect each pass works on that node's links, so n route nodes cost n layout
		// runs.
		collector.begin(tracks.nodeCursor());
		NodeCursor track = tracks.nodeCursor();
		while (track.valid()) {
			Node node = track.node();
			collector.select(node, true);
			this.layouter.layout(graph);
			collector.collect(node);
			track.next();
		}
		collector.end();
		graph.disposeEdgeMap(backboneEdges);
		graph.disposeEdgeMap(stepMap);
		graph.removeDataProvider(backboneKey);
		graph.removeDataProvider(StepFactory.stepKey);
		if (oldStepProvider != null) {
			graph.addDataProvider(StepFactory.stepKey, oldStepProvider);
		}
		EdgeCursor backboneEdge = edges.edgeCursor();
		while (backboneEdge.valid()) {
			Edge e = backboneEdge.edge();
			EdgeData data = (EdgeData) edgeDataMap.get(e);
			// Each link's cost is its routed length, plus its width times scale, plus offset for
			// shifted routes (see computeEdgeLength).
			data.cost = computeEdgeLength(graph, e, false);
			backboneEdge.next();
		}
		// Orders links by cost, cheapest first; on equal cost the link from the higher-ranked
		// route node comes first.
		Comparator sorter = new Comparator() {
			@Override
			public int compare(Object obj1, Object obj2) {
				EdgeData data1 = (EdgeData) edgeDataMap.get(obj1);
				EdgeData data2 = (EdgeData) edgeDataMap.get(obj2);
				int result = BusRouter.compareDoubles(data1.cost, data2.cost);
				if (result != 0) {
					return result;
				}
				return Sorter.compare(data2.rank, data1.rank);
			}
		};
		Iterator loopIter = path.getMovableBackbones().iterator();
		while (loopIter.hasNext()) {
			Backbone backbone = (Backbone) loopIter.next();
			backbone.sortEdges(sorter);
			// After sorting, each EdgeData's cursor is re-pointed at the list cell now holding its
			// edge, because unbind removes the edge through that cell.
			ListCell e = backbone.getRightEdges().first();
			while (e != null) {
				EdgeData backboneData = (EdgeData) edgeDataMap.get(e.edge());
				backboneData.cursor = e;
				e = e.next();
			}
		}
		// Groups backbone nodes by the target node of each backbone's current right edge.
		final NodeMap backboneBestNode = graph.createNodeMap();
		Iterator pathIter = path.getMovableBackbones().iterator();
		while (pathIter.hasNext()) {
			Backbone backbone = (Backbone) pathIter.next();
			Node node = backbone.getRightEdge().target();
			Set backbones = (Set) backboneBestNode.get(node);
			if (backbones == null) {
				backbones = new HashSet();
				backboneBestNode.set(node, backbones);
			}
			backbones.add(backbone.getNode());
		}
		// Puts nodes with no recorded set before all others, then orders by set size ascending,
		// then by rank ascending. Among equals, the later route therefore comes first.
		Comparator nodeSorter = new Comparator() {
			@Override
			public int compare(Object obj1, Object obj2) {
				Set backbones1 = (Set) backboneBestNode.get(obj1);
				Set backbones2 = (Set) backboneBestNode.get(obj2);
				int result = 0;
				if (backbones1 != null || backbones2 != null) {
					result = (backbones1 != null && backbones2 != null) ?
								Sorter.compare(backbones1.size(), backbones2.size()) :
									(backbones1 == null) ? -1 : 1;
				}
				if (result != 0) {
					return result;
				}
				return Sorter.compare(backboneRank.getRank(obj1), backboneRank.getRank(obj2));
			}
		};
		tracks.sort(nodeSorter);
		// Repeatedly drops the first-sorted route node while more than one remains, stopping early
		// once that node's set reaches minSize. Each dropped node loses all its out links from the
		// graph and from their backbones, and the list is re-sorted after every removal.
		while (tracks.size() > 1) {
			Node worstNode = tracks.first();
			Set top = (Set) backboneBestNode.get(worstNode);
			if (top != null && top.size() >= minSize) {
				break;
			}
			Set ignoredBackbones;
			boolean isRightEdge;
			tracks.removeFirst();
			if (top != null) {
				top.clear();
			}
			EdgeCursor backboneEdge1 = worstNode.outEdges();
			while (backboneEdge1.valid()) {
				Edge e = backboneEdge1.edge();
				EdgeData data = (EdgeData)edgeDataMap.get(e);
				// This must be checked before unbind, since unbinding removes the edge from the
				// backbone's list and can change which edge getRightEdge returns.
				isRightEdge = e.equals(data.path.getRightEdge());
				graph.removeEdge(e);
				data.unbind();
				if (isRightEdge) {
					data.path.getRightEdge();
					ignoredBackbones = (Set)backboneBestNode.get(worstNode);
					if (ignoredBackbones == null) {
						ignoredBackbones = new HashSet();
						backboneBestNode.set(worstNode, ignoredBackbones);
					}
					ignoredBackbones.add(data.path.getNode());
				}
				backboneEdge1.next();
			}
			tracks.sort(nodeSorter);
		}
		// backbones whose right edges start at the same point are resolved pairwise
		Map nodeBackbone = new HashMap();
		boolean stabilized = false;
		Iterator it = path.getMovableBackbones().iterator();
		while (it.hasNext()) {
			Backbone backbone = (Backbone) it.next();
			Point2 sourcePoint = BusRouter.roundPoint(graph.getSourcePoint(backbone.getRightEdge()));
			stabilized = nodeBackbone.containsKey(sourcePoint);
			if (stabilized) {
				resolvePair(graph, new Backbone[] { (Backbone) nodeBackbone.get(sourcePoint), backbone },
								nodeBackbone, edgeDataMap);
				continue;
			}
			nodeBackbone.put(sourcePoint, backbone);
		}
		graph.disposeEdgeMap(edgeDataMap);
		graph.disposeNodeMap(backboneRank);
		graph.disposeNodeMap(backboneBestNode);
		// Each backbone is placed at the rounded source point of its last right edge. All its
		// remaining right edges are then deleted, since only the position is kept.
		it = path.getMovableBackbones().iterator();
		while (it.hasNext()) {
			Backbone backbone = (Backbone) it.next();
			backbone.setPosition(BusRouter.roundPoint(graph.getSourcePoint(backbone.getRightEdges().last())));
			EdgeCursor cursor = backbone.rightCursor();
			while (cursor.valid()) {
				graph.removeEdge(cursor.edge());
				cursor.next();
			}
		}
		it = routes.iterator();
		while (it.hasNext()) {
			EdgeRoute route = (EdgeRoute) it.next();
			// A route node with no out links left is removed everywhere, including the caller's
			// list through the iterator.
			if (route.getNode().outDegree() == 0) {
				this.edgeRoutes.remove(route.getNode());
				graph.removeNode(route.getNode());
				it.remove();
			}
		}
	}

	/**
	 * A backbone counts as fixed when it is straight or has no free alternative start point. If
	 * both are fixed, nothing changes. If only one can move, that one is trimmed. Otherwise the
	 * one with smaller slack is trimmed, and on a tie the second one. Both are then registered
	 * under their current start points, the second entry winning if they still coincide.
	 */
	private static void resolvePair(LayoutGraph graph, Backbone[] backbones, Map nodeBackbone, EdgeMap edgeDataMap) {
		boolean[] fully = new boolean[] {
				backbones[0].isStraight() || isFullyBlocked(graph, nodeBackbone, backbones[0]),
				backbones[1].isStraight() || isFullyBlocked(graph, nodeBackbone, backbones[1]) };
		if (!fully[0] || !fully[1]) {
			if (!fully[0] && !fully[1]) {
				if (computeSlack(backbones[0], edgeDataMap) <
								computeSlack(backbones[1], edgeDataMap)) {
					trimPath(graph, nodeBackbone, backbones[0]);
				} else {
					trimPath(graph, nodeBackbone, backbones[1]);
				}
			} else if (!fully[0]) {
				trimPath(graph, nodeBackbone, backbones[0]);
			} else {
				trimPath(graph, nodeBackbone, backbones[1]);
			}
		}
		for (int i = 0; i < backbones.length; i++) {
			Backbone backbone = backbones[i];
			Point2 sourcePoint = BusRouter.roundPoint(graph.getSourcePoint(backbone.getRightEdge()));
			nodeBackbone.put(sourcePoint, backbone);
		}

	}

	/**
	 * Slack is the cost gap between a backbone's first and second right edges. For costs 10 and 14
	 * it is 4. The backbone needs at least two right edges.
	 */
	private static double computeSlack(Backbone backbone, EdgeMap edgeDataMap) {
		Edge rightEdge1 = backbone.getRightEdge();
		Edge rightEdge2 = (Edge)backbone.getRightEdges().get(1);
		EdgeData data2 = (EdgeData)edgeDataMap.get(rightEdge2);
		EdgeData data1 = (EdgeData)edgeDataMap.get(rightEdge1);
		return data2.cost - data1.cost;
	}

	/**
	 * Removes right edges from the front while their start point equals the current one or is
	 * already claimed, stopping at the first free point. It never removes the last edge. With
	 * start points A, A, B (claimed), C, the first three go and C's edge becomes the right edge.
	 */
	private static void trimPath(LayoutGraph graph, Map nodeBackbone, Backbone backbone) {
		Point2 sourcePoint = BusRouter.roundPoint(graph.getSourcePoint(backbone.getRightEdge()));
		Iterator edgeIter = backbone.getRightEdges().iterator();
		while (edgeIter.hasNext()) {
			Edge e = (Edge) edgeIter.next();
			Point2 nextSourcePoint = BusRouter.roundPoint(graph.getSourcePoint(e));
			if (!sourcePoint.equals(nextSourcePoint) && !nodeBackbone.containsKey(nextSourcePoint))  {
				break;
			}
			if (edgeIter.hasNext()) {
				edgeIter.remove();
			}
		}
	}

	/**
	 * Looks for the first left edge whose start point is neither the backbone's current point nor
	 * claimed. When one is found, that edge is removed from the right-edge list, its point is
	 * claimed for this backbone, and the method returns true; otherwise it returns false.
	 */
	private static boolean attachFreeEnd(LayoutGraph graph, Map nodeBackbone, Backbone backbone) {
		Point2 sourcePoint = BusRouter.roundPoint(graph.getSourcePoint(backbone.getRightEdge()));
		Edge leftEdge = null;
		EdgeCursor cursor = backbone.leftCursor();
		while (cursor.valid()) {
			Edge e = cursor.edge();
			Point2 nextSourcePoint = BusRouter.roundPoint(graph.getSourcePoint(e));
			if (sourcePoint.equals(nextSourcePoint) || nodeBackbone.containsKey(nextSourcePoint))  {
				cursor.next();
				continue;
			}
			leftEdge = e;
			break;
		}
		if (leftEdge != null) {
			backbone.getRightEdges().remove(leftEdge);
			nodeBackbone.put(BusRouter.roundPoint(graph.getSourcePoint(leftEdge)), backbone);
			return true;
		}
		return false;
	}

	/**
	 * Returns true when every right edge starts at the current point or at a point already claimed
	 * in nodeBackbone, so trimming could not move the backbone.
	 */
	private static boolean isFullyBlocked(LayoutGraph graph, Map nodeBackbone, Backbone backbone) {
		EdgeCursor cursor = backbone.rightCursor();
		Point2 sourcePoint = BusRouter.roundPoint(graph.getSourcePoint(backbone.getRightEdge()));
		while (cursor.valid()) {
			Point2 nextSourcePoint = BusRouter.roundPoint(graph.getSourcePoint(cursor.edge()));
			if (!nextSourcePoint.equals(sourcePoint) && !nodeBackbone.containsKey(nextSourcePoint)) {
				return false;
			}
			cursor.next();
		}
		return true;
	}

	private void buildCrossSegments(LayoutGraph graph, Collection routes) {
		// One route needs no cross links. For n routes, n(n-1)/2 candidate links are created, such
		// as 3 for 3 routes.
		if (routes.size() < 2) {
			return;
		}
		EdgeMap crossMap = graph.createEdgeMap();
		Graph grid = new Graph();
		Map edgeTable = new HashMap();
		EdgeRoute[] intersectors = new EdgeRoute[routes.size()];
		routes.toArray(intersectors);
		Node[] gridNodes = new Node[intersectors.length];
		for (int i = 0; i < intersectors.length; i++) {
			gridNodes[i] = grid.createNode();
			for (int j = 0; j < i; j++) {
				// Each candidate link in the layout graph is mirrored by an edge in the separate
				// grid graph, and edgeTable maps the grid edge back to it.
				Edge newEdge = graph.createEdge(intersectors[j].getNode(), intersectors[i].getNode());
				Point2D crossPoint = BusRouter.intersectSegments(
						intersectors[i].getBounds(), intersectors[j].getBounds(), true);
				// When two routes' bounds intersect, the link is pinned to the crossing point at
				// both ends. Only links between non-crossing routes are flagged for the core
				// router.
				if (crossPoint != null) {
					Point2 intersectingCoord = new Point2(crossPoint.getX(), crossPoint.getY());
					graph.setSourcePoint(newEdge, intersectingCoord);
					graph.setTargetPoint(newEdge, intersectingCoord);
				} else {
					crossMap.setFlag(newEdge, true);
				}
				edgeTable.put(grid.createEdge(gridNodes[j], gridNodes[i]), newEdge);
			}
		}
		this.coreRouter.setMode((byte) 2);
		this.coreRouter.setDataKey(backboneKey);
		graph.addDataProvider(backboneKey, crossMap);
		this.layouter.layout(graph);
		graph.removeDataProvider(backboneKey);
		graph.disposeEdgeMap(crossMap);
		EdgeMap lengthMap = grid.createEdgeMap();
		EdgeCursor edgeIter = grid.edgeCursor();
		while (edgeIter.valid()) {
			Edge gridEdge = edgeIter.edge();
			Edge edgeToCompute = (Edge) edgeTable.get(gridEdge);
			// clone is true here, so the shifted-route offset is not added and the cost is the
			// length plus the scaled width.
			lengthMap.setDouble(gridEdge, computeEdgeLength(graph, edgeToCompute, true));
			edgeIter.next();
		}
		// A spanning tree is built on the grid from these lengths, and only its edges are kept.
		// For 3 routes, 2 of the 3 links survive.
		EdgeList spanningTree = SpanningBuilder.build(grid, lengthMap);
		EdgeMap treeEdges = grid.createEdgeMap();
		BusRouter.markEdgePorts(treeEdges, spanningTree);
		edgeIter = grid.edgeCursor();
		while (edgeIter.valid()) {
			Edge e = edgeIter.edge();
			// When ChannelEdgeRouter.FLAG is set, the method returns before removing any link, so
			// every candidate link stays in the graph.
			if (ChannelEdgeRouter.FLAG) {
				return;
			}
			if (!treeEdges.getFlag(e)) {
				graph.removeEdge((Edge) edgeTable.get(e));
			}
			edgeIter.next();
		}
		grid.disposeEdgeMap(lengthMap);
		grid.disposeEdgeMap(treeEdges);
	}

	/**
	 * For each link at a route node, the end segment is inspected: the second point for out edges
	 * and the next-to-last point for in edges. If that point lies outside the route's bounds along
	 * the bus, both end points are moved onto the route's position. Otherwise only the anchor is
	 * zeroed across the bus so the end sits on the bus line.
	 */
	private void clampCoordinates(LayoutGraph graph, Collection routes) {
		Iterator iter = routes.iterator();
		while (iter.hasNext()) {
			EdgeRoute route = (EdgeRoute) iter.next();
			double anchorPos = route.getPosition();
			EdgeCursor cursor = route.getNode().outEdges();
			while (cursor.valid()) {
				Edge e = cursor.edge();
				Point2[] points = graph.getPath(e).points();
				if ((route.isHorizontal()) && (points[1].x < route.getBounds().minX()
											|| points[1].x > route.getBounds().maxX())) {
					// Both points get the same y, so the first segment runs along the horizontal
					// bus at the route position.
					points[0] = new Point2(points[0].x, anchorPos);
					points[1] = new Point2(points[1].x, anchorPos);
					graph.setPath(e, new EdgePath(points));
				} else if ((!route.isHorizontal()) && (points[1].y < route.getBounds().minY()
						|| points[1].y > route.getBounds().maxY())) {
					points[0] = new Point2(anchorPos, points[0].y);
					points[1] = new Point2(anchorPos, points[1].y);
					graph.setPath(e, new EdgePath(points));
				} else if (route.isHorizontal()) {
					Point2 anchorPoint = graph.getSourceAnchor(e);
					graph.setSourceAnchor(e, new Point2(anchorPoint.x, 0.0));
				} else {
					Point2 anchorPoint = graph.getSourceAnchor(e);
					graph.setSourceAnchor(e, new Point2(0.0, anchorPoint.y));
				}
				cursor.next();
			}
			cursor = route.getNode().inEdges();
			while (cursor.valid()) {
				Edge e = cursor.edge();
				Point2[] points = graph.getPath(e).points();
				// For in edges the route end is the last point, so the next-to-last point decides
				// the case.
				int ip = points.length - 1;
				if ((route.isHorizontal()) && (points[ip-1].x < route.getBounds().minX()
						|| points[ip-1].x > route.getBounds().maxX())) {
					points[ip] = new Point2(points[ip].x, anchorPos);
					points[ip-1] = new Point2(points[ip-1].x, anchorPos);
					graph.setPath(e, new EdgePath(points));
				} else if ((!route.isHorizontal()) && (points[ip-1].y < route.getBounds().minY()
						|| points[ip-1].y > route.getBounds().maxY())) {
					points[ip] = new Point2(anchorPos, points[ip].y);
					points[ip-1] = new Point2(anchorPos, points[ip-1].y);
					graph.setPath(e, new EdgePath(points));
				} else if (route.isHorizontal()) {
					Point2 anchorPoint = graph.getTargetAnchor(e);
					graph.setTargetAnchor(e, new Point2(anchorPoint.x, 0.0));
				} else {
					Point2 anchorPoint = graph.getTargetAnchor(e);
					graph.setTargetAnchor(e, new Point2(0.0, anchorPoint.y));
				}
				cursor.next();
			}
		}
	}

	private NodeList2 collectSegments(LayoutGraph graph, Collection routes) {
		NodeList2 segments = new NodeList2();
		Iterator iter = routes.iterator();
		while (iter.hasNext()) {
			EdgeRoute route = (EdgeRoute) iter.next();
			Node node = route.getNode();
			// Route nodes with no links left produce no segment nodes.
			if (node.degree() == 0) {
				continue;
			}
			Point2 minNodePoint = new Point2(Double.MAX_VALUE, Double.MAX_VALUE);
			Point2 maxNodePoint = new Point2(-Double.MAX_VALUE, -Double.MAX_VALUE);
			Node leftSegment = null;
			Node rightSegment = null;
			EdgeCursor cursor = new EdgeList(node.edgeCells()).edgeCursor();
			while (cursor.valid()) {
				Edge e = cursor.edge();
				// oppRef is the rounded end point of the edge at the route node, despite its name.
				Node opp = e.opposite(node);
				Point2 oppRef = e.target().equals(node) ?
								BusRouter.roundPoint(graph.getTargetPoint(e)) :
								BusRouter.roundPoint(graph.getSourcePoint(e));
				// Each edge end at the route node gets its own node at that point. The edge is
				// reconnected to it and its anchor there is zeroed, so the route node loses the
				// edge.
				Node copy = graph.createNode();
				segments.add(copy);
				graph.setNodePoint(copy, oppRef);
				if (e.target().equals(node)) {
					graph.reconnectEdge(e, copy, opp);
					graph.setSourceAnchor(e, new Point2(0.0, 0.0));
				} else {
					graph.reconnectEdge(e, opp, copy);
					graph.setTargetAnchor(e, new Point2(0.0, 0.0));
				}
				// Tracks the extreme ends along the bus axis. With ends at 10, 40 and 25, the
				// nodes at 10 and 40 become leftSegment and rightSegment.
				if (BusRouter.pointCoordinateOf(oppRef, route.isHorizontal()) <
						BusRouter.pointCoordinateOf(minNodePoint, route.isHorizontal())) {
					minNodePoint = oppRef;
					leftSegment = copy;
				}
				if (BusRouter.pointCoordinateOf(oppRef, route.isHorizontal()) >
						BusRouter.pointCoordinateOf(maxNodePoint, route.isHorizontal())) {
					maxNodePoint = oppRef;
					rightSegment = copy;
				}
				cursor.next();
			}
			// One distinct end, or none, needs no connecting edge. Otherwise the two outermost
			// endpoint nodes are joined to span the bus.
			if (leftSegment == null || leftSegment.equals(rightSegment)) {
				continue;
			}
			graph.createEdge(leftSegment, rightSegment);
		}
		return segments;
	}

	private double computeEdgeLength(LayoutGraph graph, Edge e, boolean clone) {
		double additionalLength = 0.0;
		if (!clone) {
			// For backbone links the route is looked up by the edge's target node. Shifted routes
			// add offset to the length.
			EdgeRoute route = (EdgeRoute) this.edgeRoutes.get(e.target());
			if (route.isShifted()) {
				additionalLength = this.offset;
			}
		}
		double smallerThickness = graph.getEdgeStyle(e).getWidth() * this.scale;
		return graph.getPath(e).length() + smallerThickness + additionalLength;
	}

	/**
	 * Builds four port steps, two offsets of half the route width to either side along the route's
	 * axis and two side steps, all with the same rank.
	 */
	static PortRoute createPortRoute(EdgeRoute route, int rank) {
		PortRoute portRoute = new PortRoute();
		if (route.isHorizontal()) {
			portRoute.addStep(StepFactory.offsetStep(route.getWidth() * 0.5, 0.0, 4), rank);
			portRoute.addStep(StepFactory.sideStep(2), rank);
			portRoute.addStep(StepFactory.offsetStep(route.getWidth() * -0.5, 0.0, 8), rank);
			portRoute.addStep(StepFactory.sideStep(1), rank);
		} else {
			portRoute.addStep(StepFactory.sideStep(4), rank);
			portRoute.addStep(StepFactory.offsetStep(0.0, route.getWidth() * 0.5, 2), rank);
			portRoute.addStep(StepFactory.sideStep(8), rank);
			portRoute.addStep(StepFactory.offsetStep(0.0, route.getWidth() * -0.5, 1), rank);
		}
		return portRoute;
	}

	/**
	 * Follows getDelegate down the chain while the layouter is a CoreLayouter. It returns the
	 * first ChannelEdgeRouter found, or null once the chain reaches a different type.
	 */
	static ChannelEdgeRouter findCoreRouter(Layouter core) {
		while (core instanceof CoreLayouter) {
			if (core instanceof ChannelEdgeRouter) {
				return (ChannelEdgeRouter) core;
			}
			core = ((CoreLayouter) core).getDelegate();
		}
		return null;
	}

	/**
	 * Per-link state for buildBackbone: the backbone the link belongs to, its route node's rank,
	 * its cell in the backbone's edge list, and its computed cost.
	 */
	private static class EdgeData {
		private final Backbone path;
		private final int rank;
		private ListCell cursor;
		private double cost;

		private EdgeData(Edge e, Backbone path, int rank) {
			this.path = path;
			this.rank = rank;
			// The constructor attaches the edge as a left edge of the backbone and keeps the
			// returned cell, which buildBackbone later replaces after sorting.
			this.cursor = path.attachLeftEdge(e);
		}

		private void unbind() {
			// Removes this link from the backbone's right-edge list through the stored cell, so
			// the cursor must be current when this is called.
			this.path.removeRightEdge(this.cursor);
		}
	}
}
