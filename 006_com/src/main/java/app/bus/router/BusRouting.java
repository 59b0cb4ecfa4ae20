/*
 * Groups the edges that pass through nodes accepted by a predicate (group nodes) into sets, then
 * replaces each set by direct edges between its rejected end nodes and routes them around an
 * obstacle copy of that set. findPaths builds the sets, and route and routeGroups wrap
 * routeGroupsInternal in one graph update. routeGroupsInternal hides the whole graph with a
 * GraphRemover and restores one set per pass, so each pass sees only that set; the collected group
 * nodes are deleted at the end. routeEdges handles bundles the same way: it hides each bundle's
 * edges, searches a new path, and if an IllegalStateException occurs it deletes what was created
 * and rethrows.
 */
package app.bus.router;

import app.geometry.LineSegment;
import app.geometry.Point2;
import app.geometry.Size;
import app.layout.DefaultLayoutGraph;
import app.layout.LayoutGraph;
import app.linked.ChainList;
import app.linked.DataProvider;
import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.EdgeList;
import app.linked.EdgeMap;
import app.linked.EdgeValueMap;
import app.linked.ElementList;
import app.linked.Graph;
import app.linked.Node;
import app.linked.NodeCursor;
import app.linked.TypedStore;
import graph.transform.ArrayUtil;
import graph.transform.GraphRemover;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Static helpers that route edges between groups of nodes as bundled, bus-style paths.
 */
public class BusRouting {

    /**
     * Keys of optional per-edge id providers; ids are copied onto new edges only when both are
     * registered as EdgeValueMap instances.
     */
    public static final Object SOURCE_ID_KEY = "y.layout.router.BusRepresentations.SOURCE_ID_DPKEY";
    public static final Object TARGET_ID_KEY = "y.layout.router.BusRepresentations.TARGET_ID_DPKEY";

    /**
     * Collects the edge sets that are routed together. Every edge whose end nodes are both
     * rejected by the predicate forms a set of its own; for each connected set of nodes accepted
     * by the predicate, the edges incident to these nodes form one set.
     *
     * @param g The graph to search
     * @param interGroupEdges The group node predicate 
     * @return The collected edge sets.
     */
    public static EdgeList[] findPaths(Graph g, DataProvider interGroupEdges) {
		List l = new ChainList();

		// Marks accepted nodes already reached, so each connected set of accepted nodes is walked
		// once, starting from its first node in node order.
		TypedStore visitedNodes = g.createNodeMap();
		for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
			Edge edge = ec.edge();
			// Example: an edge A-B with both A and B rejected becomes the list [A-B]; the walk
			// below never reaches such an edge, because it only visits accepted nodes.
			if (!interGroupEdges.getBool(edge.source()) && !interGroupEdges.getBool(edge.target())) {
				EdgeList list = new EdgeList();
				list.add(edge);
				l.add(list);
			}
		}

		for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
			Node node = nc.node();

			// Rejected nodes never start a walk, and visited ones already belong to an earlier
			// set.
			if (!interGroupEdges.getBool(node) || visitedNodes.getBoolean(node)) {
				continue;
			}

			EdgeList edges = new EdgeList();

			// A node may be pushed by two different neighbours before it is popped, so the visited
			// check after popping skips the repeats.
			ElementList q = new ElementList();
			q.add(node);
			while (!q.isEmpty()) {
				node = q.popNode();
				if (visitedNodes.getBoolean(node)) {
					// was already processed before
					continue;
				}

				visitedNodes.setBoolean(node, true);

				// An edge joins the set if it leads to a rejected node or to an unvisited accepted
				// node, which is queued as well; an edge back to a visited accepted node was
				// already added when its other end was popped.
				for (EdgeCursor ec2 = node.edges(); ec2.ok(); ec2.next()) {
					Node neigh = ec2.edge().opposite(node);
					if (!interGroupEdges.getBool(neigh)) {
						edges.add(ec2.edge());
					}

					if (interGroupEdges.getBool(neigh) && !visitedNodes.getBoolean(neigh)) {
						q.push(neigh);
						edges.add(ec2.edge());
					}
				}

			}

			// An accepted node without any edges yields an empty list, which is dropped.
			if (!edges.isEmpty()) {
				l.add(edges);
			}

		}
		// cleanup
		g.disposeNodeMap(visitedNodes);

		return (EdgeList[]) l.toArray(new EdgeList[l.size()]);
    }

    /**
     * Routes the edge sets found by {@link #findPaths(Graph, DataProvider)}.
     *
     * @param l The graph structure to work on.
     * @param nodeInGroupProvider The group node predicate.
     * @param style_dp Receives a style value for each edge handled.
     * @return The single edges of one-edge sets and the newly created bus edges.
     */
    public static EdgeList route(LayoutGraph l, DataProvider nodeInGroupProvider, EdgeValueMap style_dp) {
		EdgeList[] paths = findPaths(l, nodeInGroupProvider);
		return routeGroups(l, paths, nodeInGroupProvider, ArrayUtil.constant(Boolean.FALSE), style_dp);
    }

    /**
     * Routes the given edge sets within a single update of the graph.
     *
     * @param l The graph structure to work on.
     * @param paths The edge sets to route together.
     * @param nodeInGroupProvider The group node predicate.
     * @param stopEdges Edge predicate whose values are stored with the style values.
     * @param style_dp Receives a style value for each edge handled.
     * @return The single edges of one-edge sets and the newly created bus edges.
     */
    public static EdgeList routeGroups(LayoutGraph l, EdgeList[] paths, DataProvider nodeInGroupProvider, DataProvider stopEdges, EdgeValueMap style_dp) {
		// Empty input returns a fresh empty list without opening an update.
		if (paths.length == 0) {
            return new EdgeList();
        } 

		// endUpdate runs in finally, so the update is closed even if routing throws.
		l.beginUpdate();

		try {
			return routeGroupsInternal(l, paths, nodeInGroupProvider, stopEdges, style_dp);
		} finally {
			l.endUpdate();
		}
    }

    private static EdgeList routeGroupsInternal(LayoutGraph l, EdgeList[] paths, DataProvider nodeInGroupProvider, DataProvider stopEdges, EdgeValueMap style_dp) {
		DataProvider sourceIds = l.getDataProvider(SOURCE_ID_KEY);
		DataProvider targetIds = l.getDataProvider(TARGET_ID_KEY);

		EdgeValueMap sourceIds_dp;
		EdgeValueMap targetIds_dp;
		// Ids are copied only when both providers are writable EdgeValueMap instances; otherwise
		// both stay null and the copy step further down is skipped.
		if (sourceIds instanceof EdgeValueMap && targetIds instanceof EdgeValueMap) {
			sourceIds_dp = (EdgeValueMap) sourceIds;
			targetIds_dp = (EdgeValueMap) targetIds;
		} else {
			sourceIds_dp = null;
			targetIds_dp = null;
		}
		// For each new edge, these maps record the set edge at its source end and the set edge at
		// its target end; later they are remapped to their copies in the obstacle graph.
		final EdgeMap origSource = l.createEdgeMap();
		final EdgeMap origTarget = l.createEdgeMap();

		// Hides every node and edge, so each pass below starts from an empty view and restores
		// only its own set.
		final GraphRemover e = new GraphRemover(l);
		e.removeAll();

		EdgeList nonGrouped = new EdgeList();
		ElementList virtualNodes = new ElementList();

		for (int pathIdx = 0; pathIdx < paths.length; pathIdx++) {
			EdgeList paths2OptimizedGroup = paths[pathIdx];

			// The set's index becomes the group value in every style object created for this set.
			Integer groupNodeDPValue = new Integer(pathIdx);

			// This runs before the empty check; only this set's edges are visible now, so nodes of
			// degree zero below are not part of the set.
			e.restoreEdges(paths2OptimizedGroup);

			if (paths2OptimizedGroup.isEmpty()) {
				continue;
			}

			ElementList nodes = new ElementList();
			ElementList embeddedNodes = new ElementList();

			for (NodeCursor nc = l.nodes(); nc.ok(); nc.next()) {
				Node n = nc.node();

				if (n.degree() == 0) {
					continue;
				}
				if (nodeInGroupProvider.getBool(n)) {
					nodes.add(n);
				} else {
					embeddedNodes.add(n);
				}

			}

			// Every group node seen is deleted from the graph after all sets are handled.
			virtualNodes.addAll(nodes);

			int pathEndCnt = embeddedNodes.size();
			// A set touching fewer than two end nodes has nothing to connect, and its edges get no
			// style value.
			if (pathEndCnt < 2) {
				// fewer than two end nodes, so only hide the group nodes again
				e.removeNodes(nodes.cursor());
				continue;
			} 

			// Example: a one-edge set from the first loop of findPaths has two rejected end nodes,
			// so it passes the check above and is kept as it is, with indices 0 and 0.
			if (paths2OptimizedGroup.size() == 1) {
				// only one edge associated to this group
				Edge edge = paths2OptimizedGroup.firstEdge();
				nonGrouped.add(edge);
				Nodes vec = new Nodes(groupNodeDPValue, stopEdges.getBool(edge), new Integer(0), new Integer(0));
				style_dp.set(edge, vec);
				e.removeEdge(edge);
				continue;
			}

			Node[] embeddedNodesAsArray = embeddedNodes.toNodeArray();
			// optimizedGroup[i] is a snapshot of end node i's edges, taken before any new edge is
			// added at that node; without it, the new edges would show up in later passes over
			// node.edges().
			EdgeList[] optimizedGroup = new EdgeList[embeddedNodesAsArray.length];
			for (int i = 0; i < embeddedNodesAsArray.length; i++) {
				optimizedGroup[i] = new EdgeList(embeddedNodesAsArray[i].edges());
			}

			// new edges connecting the end nodes of this group
			EdgeList edges2Free = new EdgeList();

			// Creates one new edge for every pair of set edges at two different end nodes, with i
			// < j. Example: end nodes with 1, 2 and 1 set edges give 1·2 + 1·1 + 2·1 = 5 new
			// edges.
			for (int i = 0; i < embeddedNodesAsArray.length; i++) {
				Node n1 = embeddedNodesAsArray[i];
				EdgeList paths4EmbeddedNode1 = optimizedGroup[i];

				int k = 0;
				for (EdgeCursor ec1 = paths4EmbeddedNode1.cursor(); ec1.ok(); ec1.next(), k++) {
					Edge e1 = ec1.edge();
					// s1 is the port of e1 at its end on n1, and it becomes each new edge's source
					// port; k is e1's position in n1's snapshot.
					boolean isOutgoingS1 = n1.equals(e1.source());
					Point2 s1;
					if (isOutgoingS1) {
						s1 = l.getSourcePort(e1);
					} else {
						s1 = l.getTargetPort(e1);
					}

					EdgeCursor ec2;
					for (int j = i + 1; j < embeddedNodesAsArray.length; j++) {
						Node n2 = embeddedNodesAsArray[j];
						EdgeList paths4EmbeddedNode2 = optimizedGroup[j];

						int l2 = 0;
						for (ec2 = paths4EmbeddedNode2.cursor(); ec2.ok(); ec2.next(), l2++) {
							Edge e2 = ec2.edge();
							boolean isOutgoingS2 = n2.equals(e2.source());
							Point2 s2;
							if (isOutgoingS2) {
								s2 = l.getSourcePort(e2);
							} else {
								s2 = l.getTargetPort(e2);
							}

							Edge newEdge = l.createEdge(n1, n2);
							l.setSourcePort(newEdge, s1);
							l.setTargetPort(newEdge, s2);

							// The stop flag is set only if both joined edges are stop edges; k and
							// l2 are the positions of e1 and e2 in their end nodes' snapshots.
							Nodes vec = new Nodes(groupNodeDPValue, stopEdges.getBool(e1) && stopEdges.getBool(e2), new Integer(k), new Integer(l2));

							style_dp.set(newEdge, vec);

							// Records which two set edges the new edge joins; these are replaced
							// by their obstacle copies after copyGraph.
							origSource.set(newEdge, e1);
							origTarget.set(newEdge, e2);

							edges2Free.add(newEdge);

							if (sourceIds_dp != null) {
								// Takes the id at the end of e1 that lies on n1 (its source id if
								// n1 is e1's source, else its target id), and likewise for e2 at
								// n2.
								Object sourceId = isOutgoingS1 ? sourceIds.get(e1) : targetIds.get(e1);
								Object targetId = isOutgoingS2 ? sourceIds.get(e2) : targetIds.get(e2);

								sourceIds_dp.set(newEdge, sourceId);
								targetIds_dp.set(newEdge, targetId);
							}
						}
					}
				}
			}

			nonGrouped.addAll(edges2Free);

			// Hidden because copyGraph copies every visible edge; now it sees only the group nodes
			// and this set's edges.
			e.removeEdges(edges2Free);

			// copy the group nodes and the remaining edges as routing obstacles
			EdgeMap copyMap = l.createEdgeMap();
			LayoutGraph copy = copyGraph(l, nodeInGroupProvider, copyMap);

			// Restored again so the router can work on the new edges.
			e.restoreEdges(edges2Free);

			// point the original edges to their counterparts in the copy
			for (EdgeCursor ec0 = edges2Free.cursor(); ec0.ok(); ec0.next()) {
				Edge copyEdge = ec0.edge();

				// Replaces each recorded set edge by its copy edge, so both maps now point into
				// copy.
				origSource.set(copyEdge, copyMap.get(origSource.get(copyEdge)));
				origTarget.set(copyEdge, copyMap.get(origTarget.get(copyEdge)));
			}

			AbstractRouter br = new AbstractRouter();
			br.setHorizontal(false);
			// Routes the new edges through the obstacle copy, from the copy edge recorded at each
			// source to the one recorded at each target.
			br.route(edges2Free.cursor(), copy, origSource, origTarget);
			// Hides the group nodes and then everything else, so the next set starts again from an
			// empty view.
			e.removeNodes(nodes.cursor());

			e.removeAll();
		}
		// All hidden elements come back before the collected group nodes are deleted.
		e.restoreAll();

		for (NodeCursor nc = virtualNodes.cursor(); nc.ok(); nc.next()) {
			l.removeNode(nc.node());
		}

		l.disposeEdgeMap(origSource);
		l.disposeEdgeMap(origTarget);

		return nonGrouped;
    }

    /**
     * Replaces the given edges by routed bus paths within a single update of the graph.
     *
     * @param l The graph structure to work on.
     * @param freeEdgesCursor The edges to route.
     * @param groupNodeIds The group node data.
     * @param plain_style_dp Receives the bundle id of each created edge (may be null).
     */
    public static void routeEdges(LayoutGraph l, EdgeCursor freeEdgesCursor, DataProvider groupNodeIds, EdgeValueMap plain_style_dp) {
		l.beginUpdate();

		try {
			routeEdgesInternal(l, freeEdgesCursor, groupNodeIds, plain_style_dp);
		} finally {
			l.endUpdate();
		}
    }

    private static void routeEdgesInternal(LayoutGraph l, EdgeCursor freeEdgesCursor, DataProvider groupNodeIds, EdgeValueMap plain_style_dp) {
		DataProvider sourceIds = l.getDataProvider(SOURCE_ID_KEY);
		DataProvider targetIds = l.getDataProvider(TARGET_ID_KEY);
		// Maps the first and last points of the original edges to their source and target ids; it
		// is null unless both id providers are EdgeValueMap instances.
		Map endpointIds = sourceIds instanceof EdgeValueMap && targetIds instanceof EdgeValueMap ? new HashMap() : null;

		EdgeBundle[] bundles = RouteUtil.findBundles(l, freeEdgesCursor, groupNodeIds);

		// Maps each bundle id to its routed path, so the created edges can be deleted if routing
		// fails.
		Map routedMap = new HashMap();

		// Marks every node that exists before routing; nodes created while routing stay unmarked
		// and are deleted on failure.
		TypedStore visitedNodes = l.createNodeMap();
		for (NodeCursor nc = l.nodes(); nc.ok(); nc.next()) {
			Node node = nc.node();
			visitedNodes.setBoolean(node, true);
		}

		GraphRemover graphRemover = new GraphRemover(l);

		try {
			for (int idx = 0; idx < bundles.length; idx++) {
				EdgeBundle bundle = bundles[idx];

				Map endpoints = endpointsOf(l, bundle.originalEdges());

				RouteBuilder rb = new RouteBuilder();
				for (EdgeCursor ec = bundle.originalEdges(); ec.ok(); ec.next()) {
					Edge edge = ec.edge();
					// Each original edge contributes its normalized point path plus its first and
					// last points as explicit points.
					Point2[] linePath = RouteUtil.normalizePath(l.getEdgeLayout(edge).getPoints());

					rb.addPath(linePath);
					rb.addPoint(linePath[0]);
					rb.addPoint(linePath[linePath.length - 1]);

					if (endpointIds != null) {
						// A point shared by several edges keeps the id of the last edge that put
						// it.
						endpointIds.put(linePath[0], sourceIds.get(edge));
						endpointIds.put(linePath[linePath.length - 1], targetIds.get(edge));
					}
				}

				// The originals stay hidden through all later bundle searches until restoreAll
				// below.
				graphRemover.removeEdges(bundle.originalEdges());

				rb.build();

				PathSearch s = new PathSearch(null);
				EdgeList path = s.route(l, RouteBuilder.graphOf(rb), endpoints, endpointIds);
				routedMap.put(bundle.getId(), path);
				if (plain_style_dp != null) {
					for (EdgeCursor ec3 = path.cursor(); ec3.ok(); ec3.next()) {
						plain_style_dp.set(ec3.edge(), bundle.getId());
					}
				}
			}

			// Restores the hidden originals so they can be deleted; the routed paths replace them.
			graphRemover.restoreAll();

			// the routed paths replace the original edges
			for (int idx = 0; idx < bundles.length; idx++) {
				for (EdgeCursor ec = bundles[idx].originalEdges(); ec.ok(); ec.next()) {
					l.removeEdge(ec.edge());
				}
			}
		} catch (IllegalStateException ie) {
			// Rollback deletes every edge of each path routed so far, then every node not marked
			// before routing, restores the hidden originals and rethrows; other exception types
			// skip this and only dispose the node map.
			for (Iterator it = routedMap.values().iterator(); it.hasNext();) {
				for (EdgeCursor ec4 = ((EdgeList) it.next()).cursor(); ec4.ok(); ec4.next()) {
					l.removeEdge(ec4.edge());
				}
			}

			for (NodeCursor nc1 = l.nodes(); nc1.ok(); nc1.next()) {
				Node n = nc1.node();
				if (!visitedNodes.getBoolean(n)) {
					l.removeNode(n);
				}
			}

			graphRemover.restoreAll();

			throw ie;
		} finally {
			l.disposeNodeMap(visitedNodes);
		}
    }

    /**
     * Builds a route graph from the barrier segments, the point paths of toRoute and the end
     * points of the bundle's bus edges. It then routes each bus edge whose two end points map to
     * route nodes that have at least one edge, starting and ending at the first edge of those
     * nodes. It returns the bus edges that could not be matched.
     */
    static EdgeList buildRoute(EdgeBundle bundle, EdgeList toRoute, Collection barrierSegments) {
		final LayoutGraph g = bundle.getGraph();

		RouteBuilder useRouteBuilder = new RouteBuilder();
		if (barrierSegments != null) {
			for (Iterator it = barrierSegments.iterator(); it.hasNext();) {
				LineSegment ls = (LineSegment) it.next();
				useRouteBuilder.addSegment(ls.getStart(), ls.getEnd(), true);
			}
		}

		for (EdgeCursor ec = toRoute.cursor(); ec.ok(); ec.next()) {
			Edge edge2Reroute = ec.edge();
			Point2[] points = RouteUtil.normalizePath(g.getEdgeLayout(edge2Reroute).getPoints());
			useRouteBuilder.addPath(points);
		}

		for (EdgeCursor ec2 = bundle.busEdges(); ec2.ok(); ec2.next()) {
			Edge e = ec2.edge();

			useRouteBuilder.addPoint(bundle.sourceEnd(e).getPoint());
			useRouteBuilder.addPoint(bundle.targetEnd(e).getPoint());
		}

		useRouteBuilder.build();

		EdgeMap newSources = g.createEdgeMap();
		EdgeMap newTargets = g.createEdgeMap();

		EdgeList notRerouted = new EdgeList();
		EdgeList rerouted = new EdgeList();
		EdgeCursor facelessEdges = bundle.busEdges();
		for (EdgeCursor ec3 = facelessEdges; ec3.ok(); ec3.next()) {
			Edge originalEdge = ec3.edge();

			Node sourceNode = (Node) RouteBuilder.nodesByPoint(useRouteBuilder).get(bundle.sourceEnd(originalEdge).getPoint());
			Node targetNode = (Node) RouteBuilder.nodesByPoint(useRouteBuilder).get(bundle.targetEnd(originalEdge).getPoint());

			if (sourceNode == null || sourceNode.firstEdge() == null || targetNode == null || targetNode.firstEdge() == null) {
				notRerouted.add(originalEdge);
			} else {
				rerouted.add(originalEdge);
				newSources.set(originalEdge, sourceNode.firstEdge());
				newTargets.set(originalEdge, targetNode.firstEdge());
			}
		}

		AbstractRouter router = new AbstractRouter();
		// Horizontal routing is used only when the bundle direction type is 0.
		router.setHorizontal(bundle.getDirection().getType() == 0);
		router.route(rerouted.cursor(), RouteBuilder.graphOf(useRouteBuilder), newSources, newTargets);

		g.disposeEdgeMap(newSources);
		g.disposeEdgeMap(newTargets);

		return notRerouted;
    }

    private static LayoutGraph copyGraph(LayoutGraph g, DataProvider layerNodesProvider,
			EdgeValueMap style_dp_edge) {
		LayoutGraph copy = new DefaultLayoutGraph();

		TypedStore nodeCopyMap = g.createNodeMap();

		Size size = new Size(10.0, 10.0);

		for (NodeCursor nc0 = g.nodes(); nc0.ok(); nc0.next()) {
			Node groupNode = nc0.node();
			if (!layerNodesProvider.getBool(groupNode)) {
				continue;
			}

			Node groupNodeCopy = copy.createNode();
			copy.setSize(groupNodeCopy, g.getSize(groupNode));
			copy.setLocation(groupNodeCopy, g.getLocation(groupNode));

			nodeCopyMap.setObject(groupNode, groupNodeCopy);
		}

		for (EdgeCursor ec2 = g.edges(); ec2.ok(); ec2.next()) {
			Edge edge = ec2.edge();

			Node srcNode;
			if (layerNodesProvider.getBool(edge.source())) {
				srcNode = (Node) nodeCopyMap.getObject(edge.source());
			} else {
				srcNode = copy.createNode();
				copy.setSize(srcNode, size);
				copy.setCenter(srcNode, RouteUtil.normalizePoint(g.getSourcePoint(edge)));
			}

			Node tgtNode;
			if (layerNodesProvider.getBool(edge.target())) {
				tgtNode = (Node) nodeCopyMap.getObject(edge.target());
			} else {
				tgtNode = copy.createNode();
				copy.setSize(tgtNode, size);
				copy.setCenter(tgtNode, RouteUtil.normalizePoint(g.getTargetPoint(edge)));
			}

			Point2[] linePath = g.getEdgeLayout(edge).getPoints();

			EdgeList path = new EdgeList();
			Node previousNode = srcNode;
			// Every point of the point array except the first and last becomes a 10×10 node; for
			// example, 4 points give 2 inner nodes and 3 chained copy edges.
			for (int i = 1; i < linePath.length - 1; i++) {
				Node intermediateNode = copy.createNode();
				copy.setSize(intermediateNode, size);
				copy.setCenter(intermediateNode, RouteUtil.normalizePoint(linePath[i]));

				Edge intermediateEdge = copy.createEdge(previousNode, intermediateNode);
				path.add(intermediateEdge);
				previousNode = intermediateNode;
			}
			path.add(copy.createEdge(previousNode, tgtNode));

			if (!layerNodesProvider.getBool(edge.source())) {
				Edge copiedEdge = path.firstEdge();

				copy.reverseEdge(copiedEdge);
				style_dp_edge.set(edge, copiedEdge);
			} else if (!layerNodesProvider.getBool(edge.target())) {
				Edge e2 = path.lastEdge();
				style_dp_edge.set(edge, e2);
			}
		}
		return copy;
    }

    /**
     * Maps the normalized point of each edge end to its end node; toFirst resets the cursor so
     * iteration begins at its first edge, and where ends share a point, the end put last wins.
     */
    private static Map endpointsOf(LayoutGraph g, EdgeCursor interEdges) {
		Map endpoints = new HashMap();

		for (interEdges.toFirst(); interEdges.ok(); interEdges.next()) {
			Edge interEdge = interEdges.edge();
			endpoints.put(RouteUtil.normalizePoint(g.getSourcePoint(interEdge)), interEdge.source());
			endpoints.put(RouteUtil.normalizePoint(g.getTargetPoint(interEdge)), interEdge.target());
		}

		return endpoints;
    }

    static Point2[] orderPoints(Point2 s1, Point2 s2, boolean horizontal) {
		Point2[] nodes = orderPair(s1, s2, horizontal);
		return nodes;
    }

    /**
     * Orders the two points by ascending RouteUtil.coordinate for the given orientation; on a tie
     * b comes first, so equal coordinates give {b, a}.
     */
    private static Point2[] orderPair(Point2 a, Point2 b, boolean horizontal) {
		if (RouteUtil.coordinate(a, horizontal) < RouteUtil.coordinate(b,
				horizontal)) {
			return new Point2[] { a, b };
		} 

		return new Point2[] { b, a };
    }

    private BusRouting() {
    }    
    

}
