/*
 * Builds a bus tree from orthogonal segments. Each segment becomes sweep events filed by the line
 * it lies on; sweeping a line creates a node per distinct point and interval edges between them,
 * and wireNodes lets rows and columns share nodes where they meet. route then runs a fixed
 * pipeline: processAllEvents sweeps and simplifies, routeMstEdges keeps a minimum spanning tree
 * whose costs favor long straight buses and fixed segments, isolated nodes are removed, a lone
 * edge gets a middle node, and every edge is finally turned away from a pivot node. All segments
 * must be added before route is called, since the sweeps read the event maps once.
 */
package app.bus.router;

import app.geom.Angles;
import app.geom.Point2;
import app.geom.Sorter;
import app.layout.LayoutGraph;
import app.layout.SimpleGraph;
import app.linked.ChainList;
import app.linked.Cursor2;
import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.EdgeList;
import app.linked.EdgeMap;
import app.linked.ElementList;
import app.linked.Node3;
import app.linked.NodeCursor;
import app.linked.NodeVisitor;
import app.linked.TypedStore;
import graph.centrality.SpanningTrees;
import graph.transform.DataFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds a bus graph from orthogonal segments by sweeping along each line
 * and reduces it to a tree.
 */
class BusRouter {
	private final LayoutGraph graph;
	/**
	 * Point-to-node map filled by getNode; because row and column sweeps both look up points here,
	 * a point where they cross becomes one shared node.
	 */
	private final Map wireNodes;
	/**
	 * Event lists keyed by the y value of horizontal-flagged events; downEvents holds the other
	 * events keyed by x, so each list gathers the events of one line.
	 */
	private final Map upEvents;
	private final Map downEvents;
	/**
	 * Edge flags written by sweepEvents, true when a fixed segment was open at the interval's
	 * first point; computeCosts gives such edges zero cost.
	 */
	private final EdgeMap spanningTree;
	private final Set fixedSegments;
	
	BusRouter() {
		this.graph = new SimpleGraph();
		this.wireNodes = new HashMap();
		this.upEvents = new HashMap();
		this.downEvents = new HashMap();
		this.spanningTree = DataFactory.createEdgeMap();
		this.fixedSegments = new HashSet();
	}
	
	/**
	 * Rows are swept before columns; only afterwards are overlapping edges split and in-line
	 * degree-two nodes merged, since both steps read the edges the sweeps create.
	 */
	void processAllEvents() {
		boolean abort = RouterFlags.aborted;
		Iterator i = this.upEvents.values().iterator();
		while(true) {
			if(i.hasNext()) {
				sweepEvents((List)i.next());
				if(abort) break;
				continue;
			}
			i = this.downEvents.values().iterator();
			break;
		}
		
		while(i.hasNext()) {
			sweepEvents((List)i.next());
			if(abort) return;
		}
		
		applyBusTrees();
		mergeDegreeTwoNodes();
	}
	
	/**
	 * The order matters: pruneZeroEdges removes nodes isolated by the tree pruning, and
	 * addInitialNode gives a lone remaining edge a middle node of degree two so that findPivotNode
	 * finds a start for annotateTreeDepth.
	 */
	void route() {
		processAllEvents();
		routeMstEdges();
		pruneZeroEdges();
		addInitialNode();
		annotateTreeDepth(1, null);
	}
	
	LayoutGraph getGraph() {
		return this.graph;
	}
	
	void addFixedSegment(Point2 fp) {
		this.fixedSegments.add(fp);
	}
	
	/**
	 * Joins each point to the next; with fewer than two points nothing is added.
	 */
	void connectSegmentChain(Point2[] points) {
		boolean abort = RouterFlags.aborted;
		if(points.length < 1)
			return;
		else {
			Point2 prev = points[0];
			for(int i = 1; i < points.length; ++i) {
				connectSegments(prev, points[i]);
				prev = points[i];
				if(abort) break;
			}
		}
	}
	
	void connectSegments(Point2 s_a, Point2 e_u) {
		addSegmentPair(s_a, e_u, false);
	}
	
	void addSegmentPair(Point2 s_a, Point2 e_u, boolean fixed) {
		// vertical holds when the y values match and horizontal when the x values match; exactly
		// one may hold. Example: (0,0) to (0,5) has horizontal true and vertical false.
		boolean vertical = RouterUtils.nearlyEqual(s_a.y(), e_u.y());
		boolean horizontal = RouterUtils.nearlyEqual(s_a.x(), e_u.x());
		
		if(vertical && horizontal)
			return;		// (nearly) zero length
		if(!vertical && !horizontal)
			throw new IllegalStateException("Segment is not orthogonal: " + s_a + " " + e_u);
		
		// Four events per segment: both end points once with the flag !vertical, and once as a
		// linked pair carrying vertical and the fixed mark.
		Point2[] ps = BusRouting.orderPoints(s_a, e_u, vertical);
		addEvent(new SweepEvent(ps[0], !vertical));
		addEvent(new SweepEvent(ps[1], !vertical));
		addEvent(new SweepEvent(ps[0], ps[1], 0, vertical, fixed));
		addEvent(new SweepEvent(ps[1], ps[0], 2, vertical, fixed));
	}
	
	private void addEvent(SweepEvent e) {
		boolean abort = RouterFlags.aborted;
		List l;
		// Keys are exact Double values, so nearly equal coordinates end up in separate lists.
		Double key = new Double(SweepEvent.horizontalOf(e) ? SweepEvent.pointOf(e).y() : SweepEvent.pointOf(e).x());
		if(SweepEvent.horizontalOf(e)) {
			if(!this.upEvents.containsKey(key)) {
				l = new ChainList();
				this.upEvents.put(key, l);
				if(!abort) {
					l.add(e);
					return;
				}
			}
			l = (List) this.upEvents.get(key);
			if(!abort) {
				l.add(e);
				return;
			}
		}
		if(!this.downEvents.containsKey(key)) {
			l = new ChainList();
			this.downEvents.put(key, l);
			if(abort) l = (List) this.downEvents.get(key);
		} else 
			l = (List) this.downEvents.get(key);
		l.add(e);
	}
	
	private List collectEdges() {
		List r = new ChainList();
		
		r.addAll(findBusPaths(true));
		r.addAll(findBusPaths(false));
		
		return r;
	}
	
	/**
	 * Starts a path at each node not yet covered, in sorted point order, and marks every node of a
	 * found path so that the same path is not reported again from one of its inner nodes.
	 */
	List findBusPaths(boolean horizontal) {
		boolean abort = RouterFlags.aborted;
		List points = new ChainList();
		NodeCursor nc = this.graph.nodes();
		for (; nc.hasCurrent();) {
			points.add(this.graph.getLocation(nc.node()));
			nc.advance();
			if(abort) break;
		}
		if(!abort) Collections.sort(points);
		
		List paths = new ChainList();
		TypedStore visited = this.graph.createNodeMap();
		
		Iterator piIt = points.iterator();
		while(piIt.hasNext()) {
			Point2 point = (Point2) piIt.next();
			Node3 node = getNode(point);
			if(visited.getBoolean(node)) continue;
			
			BusPath path = BusPath.findPath(this.graph, node, horizontal);
			// A node with no forward edge starts no path.
			if(path.getEdges().isEmpty()) continue;
			
			paths.add(path);
			
			EdgeCursor pathCursor = path.getEdges().edges();
			while(pathCursor.hasCurrent()) {
				visited.setBoolean(pathCursor.edge().source(), true);
				visited.setBoolean(pathCursor.edge().target(), true);
				pathCursor.advance();
				if(abort) return paths;
			}
		}
		
		this.graph.disposeNodeMap(visited);
		return paths;
	}
	
	/**
	 * Creates an edge between each pair of consecutive distinct nodes, skipping a node equal to
	 * the one before it. Example: points A, A, B, C give edges A-B and B-C; fewer than two points
	 * give none.
	 */
	private Edge[] buildIntervals(List points) {
		boolean abort = RouterFlags.aborted;
		if(points.size() < 2)
			return new Edge[0];
		
		Node3 lastNode = null;
		List edges = new ChainList();
		Iterator it = points.iterator();
		while(it.hasNext()) {
			Point2 point = (Point2) it.next();
			Node3 node = getNode(point);
			
			if(lastNode != null && !node.equals(lastNode))
				edges.add(this.graph.createEdge(lastNode, node));
			
			if(lastNode != null && node.equals(lastNode)) continue;
			lastNode = node;
			if(abort) break;
		}
		
		return (Edge[]) edges.toArray(new Edge[edges.size()]);
	}
	
	/**
	 * A new node is 10 by 10 and placed at the point; later calls with an equal point return that
	 * same node.
	 */
	private Node3 getNode(Point2 point) {
		if(this.wireNodes.containsKey(point)) return (Node3) this.wireNodes.get(point);
		
		Node3 node = this.graph.createNode();
		this.graph.setSize(node, 10.0, 10.0);
		this.graph.setLocation(node, point.x(), point.y());
		this.wireNodes.put(point, node);
		return node;
	}
	
	/**
	 * Sweeps along the sorted events of one line. Between matching start and end events the
	 * visited points are joined by interval edges; each interval is flagged in the spanning tree
	 * map by whether a fixed segment was open at its first point.
	 */
	private void sweepEvents(List l) {
		boolean abort = RouterFlags.aborted;
		Collections.sort(l);
		// open counts the overlapping segments still open on this line, ghost those of them that
		// are fixed; a run of overlapping segments ends when open returns to zero.
		int open = 0;
		int ghost = 0;
		ChainList lastPoints = new ChainList();
		ChainList lastStates = new ChainList();
		Iterator i = l.iterator();
		
		for(; i.hasNext();) {
			SweepEvent e = (SweepEvent) i.next();
			int kind = SweepEvent.kindOf(e);
			if(abort) {
				if(kind > 0)
					throw new IllegalStateException("Event list contains too many start events.");
				return;
			}
			switch(kind) {
			case 0:
				if(e.isFixed()) {
					++ghost;
				}
				
				// A repeated point keeps a single entry, its state ORed with whether a fixed
				// segment is open now.
				if(lastPoints.isEmpty() || !SweepEvent.pointOf(e).equals(lastPoints.peekLast())) {
					lastPoints.add(SweepEvent.pointOf(e));
					lastStates.add(ghost > 0 ? Boolean.TRUE : Boolean.FALSE);
				} else {
					Boolean b = (Boolean) lastStates.peekLast();
					lastStates.lastNode().setValue(b.booleanValue() || ghost > 0 ? Boolean.TRUE : Boolean.FALSE);
				}
				
				++open;
				break;
			case 2:
				if(lastPoints.isEmpty() || !SweepEvent.pointOf(e).equals(lastPoints.peekLast())) {
					lastPoints.add(SweepEvent.pointOf(e));
					lastStates.add(ghost > 0 ? Boolean.TRUE : Boolean.FALSE);
				}
				
				// Interval k spans points k and k+1 and takes point k's state. Example: events
				// start fixed at 0, start at 2, end fixed at 4, end at 6 give states true, true,
				// true, false, so all three intervals are flagged, because ghost drops only after
				// the point 4 is recorded.
				if(--open == 0) {
					Edge[] edges = buildIntervals(lastPoints);
					int k = 0;
					
					for(Cursor2 ci = lastStates.newCursor(); ci.hasCurrent() && k < edges.length; ci.advance(), ++k) {
						Boolean b = (Boolean) ci.current();
						this.spanningTree.setBoolean(edges[k], b.booleanValue());
					}

					lastPoints.clear();
					lastStates.clear();
				} else if(open < 0)
					throw new IllegalStateException("Event list contains too many end events.");
				
				if(e.isFixed())
					--ghost;
				break;
			default:
				// Other events add a point only while a run is open, so a crossing inside a
				// segment splits its intervals there.
				if(!lastPoints.isEmpty() && !SweepEvent.pointOf(e).equals(lastPoints.peekLast())) {
					lastPoints.add(SweepEvent.pointOf(e));
					lastStates.add(ghost > 0 ? Boolean.TRUE : Boolean.FALSE);
				}
			}
		}
		
		// Reaching the end with a run still open means some start event had no matching end.
		if(open > 0)
			throw new IllegalStateException("Event list contains too many start events.");
	}
	
	/**
	 * Splits edges that run through further points into intervals: the edge is moved onto its
	 * first interval, which is then removed.
	 */
	private void applyBusTrees() {
		boolean abort = RouterFlags.aborted;
		ChainList l = new ChainList();
		EdgeCursor ec = this.graph.edges();
		for(; ec.hasCurrent();) {
			Edge e = ec.edge();
			l.add(new EdgeSegment(e));
			ec.advance();
			if(abort) break;
		}
		if(!abort) Sorter.sort(l, new EdgeGroupComparator(this));
		
		for(Cursor2 ci = l.newCursor(); ci.hasCurrent(); ci.advance()) {
			EdgeSegment seg = (EdgeSegment) ci.current();
			// An edge whose remaining point list holds more than its two ends is split: the
			// original edge is moved onto the ends of the first interval, keeping its identity and
			// its spanningTree flag, and the duplicate first interval is removed.
			List remPoints = seg.getRemainingPoints();
			if(remPoints.size() > 2) {
				Edge[] intervalls = buildIntervals(remPoints);

				reconnect: {
					// intervals of a spanning tree edge belong to the spanning tree as well
					if(this.spanningTree.getBoolean(seg.getEdge())) {
						for(int i = 0; i < intervalls.length; ++i) {
							this.spanningTree.setBoolean(intervalls[i], true);
							if(abort) break reconnect;
						}
					}
					this.graph.changeEdge(seg.getEdge(), intervalls[0].source(), intervalls[0].target());
				}
				this.graph.removeEdge(intervalls[0]);
			}
			if(abort) break;
		}
	}
	
	/**
	 * Dissolves degree 2 nodes that are not fixed and lie in line with their neighbors
	 */
	private void mergeDegreeTwoNodes() {
		boolean abort = RouterFlags.aborted;
		// The node list is copied first because nodes are removed while it is walked.
		NodeCursor nodes = new ElementList(this.graph.nodes()).cursor();
		for(; nodes.hasCurrent();) {
			Node3 node = nodes.node();
			
			// Nodes at fixed points are kept even when they lie in line with their neighbors.
			if(node.degree() == 2 && !this.fixedSegments.contains(this.graph.getLocation(node))) {
				EdgeList adjList = new EdgeList(node.edges());
				Edge e0 = adjList.firstEdge();
				Edge e1 = adjList.lastEdge();
				
				Point2 p0 = this.graph.getLocation(e0.opposite(node));
				Point2 p1 = this.graph.getLocation(e1.opposite(node));
				Point2 p2 = this.graph.getLocation(node);
				
				if(Angles.isCollinear(p0, p1, p2)) {
					// union
					if(e0.source().equals(node)) {
						// When e0 starts at the middle node, its source moves to e1's far end, so
						// e0 alone spans both former edges before e1 and the node are removed.
						this.graph.changeEdge(e0, adjList.lastEdge().opposite(node), e0.target());
						if(abort)
							this.graph.changeEdge(e0, e0.target(), adjList.lastEdge().opposite(node));
					} else
						this.graph.changeEdge(e0, e0.target(), adjList.lastEdge().opposite(node));
					
					this.graph.removeEdge(e1);
					this.graph.removeNode(node);
					this.wireNodes.remove(node);
				}
			}
			
			nodes.advance();
			if(abort) break;
		}
	}
	
	/**
	 * Each edge on a bus path stores that path's straight length, so the offset provider makes
	 * edges on longer paths cheaper; with ignoreFixed, edges flagged in spanningTree store NaN and
	 * cost 0. Example: paths of length 10 and 4 give costs 1 and 7.
	 */
	private CostOffsetProvider computeCosts(boolean ignoreFixed) {
		boolean abort = RouterFlags.aborted;
		CostOffsetProvider costs = new CostOffsetProvider(this.graph.createEdgeMap(), 1.0d);
		
		List edges = collectEdges();
		Iterator it = edges.iterator();
		
		boolean more = it.hasNext();
		loop: while(more) {
			BusPath path = (BusPath)it.next();
			EdgeCursor ec = path.getEdges().edges();
			
			for(; ec.hasCurrent(); ec.advance()) {
				if(abort) {
					more = ignoreFixed;
					continue loop;
				}
				if(ignoreFixed && this.spanningTree.getBoolean(ec.edge()))
					costs.setDouble(ec.edge(), Double.NaN);
				else
					costs.setDouble(ec.edge(), path.getLength());
			}
			more = it.hasNext();
		}
		
		return costs;
	}
	
	/**
	 * Removes all edges outside a minimum spanning tree and then, repeatedly, the edge of
	 * each node that is not fixed and is left with a single edge.
	 */
	private void routeMstEdges() {
		boolean abort = RouterFlags.aborted;
		// initialize edge costs
		CostOffsetProvider costs = computeCosts(true);

		// create minimum spanning tree
		EdgeList mst = SpanningTrees.minimumTree(this.graph, costs);
		
		// register MST edges in an edge map
		EdgeMap mstEdgeMap = this.graph.createEdgeMap();
		RouterUtils.markEdges(mstEdgeMap, mst);
		
		// queue all edges that are not in the MST
		EdgeList discoverQueue = new EdgeList();
		boolean interrupted = false;
		boolean finished = false;
		for(EdgeCursor ec = this.graph.edges(); ec.hasCurrent(); ec.advance()) {
			finished = mstEdgeMap.getBoolean(ec.edge());
			if(abort) {
				interrupted = true;
				break;
			}
			if(!finished)
				discoverQueue.add(ec.edge());
		}
		if(!interrupted)
			finished = discoverQueue.isEmpty();
		
		while(!finished) {
			Edge edge = discoverQueue.popEdge();
			this.graph.removeEdge(edge);
			Node3[] ends = {edge.source(), edge.target()};
			for(int i = 0; i < ends.length; i++) {
				Node3 end = ends[i];
				if(abort) return;
				// An end left with one edge and not at a fixed point is a dangling branch; its
				// last edge is queued, so pruning walks back along the branch until it meets a
				// junction or a fixed point.
				if(end.degree() == 1 && !this.fixedSegments.contains(this.graph.getLocation(end)))
					discoverQueue.push(end.firstOutEdge() != null ? end.firstOutEdge() : end.firstInEdge());
			}
			finished = discoverQueue.isEmpty();
		}
		
		this.graph.disposeEdgeMap((EdgeMap) costs.getDelegate());
	}

	/**
	 * Prunes the leaves of a minimum spanning tree and writes the cost of each edge and
	 * whether it is still a tree edge to the debug data of the graph.
	 */
	private void assignCostLabels() {
		boolean abort = RouterFlags.aborted;
		// initialize edge costs
		CostOffsetProvider costs = computeCosts(true);

		// create minimum spanning tree
		EdgeList mst = SpanningTrees.minimumTree(this.graph, costs);
		
		// register MST edges in an edge map
		EdgeMap mstEdgeMap = this.graph.createEdgeMap();
		RouterUtils.markEdges(mstEdgeMap, mst);
		
		// count the tree edges at each node
		TypedStore treeAdjacence = this.graph.createNodeMap();
		for(EdgeCursor ec = mst.edges(); ec.hasCurrent(); ec.advance()) {
			Edge e = ec.edge();
			treeAdjacence.setInt(e.source(), treeAdjacence.getInt(e.source()) + 1);
			treeAdjacence.setInt(e.target(), treeAdjacence.getInt(e.target()) + 1);
			if(abort) break;
		}
		
		// create list of leaves, i.e. all nodes with a tree degree of 1
		// and more than one edge
		ElementList leaves = new ElementList();

		boolean interrupted = false;
		boolean prune = false;
		for(NodeCursor nc = this.graph.nodes(); nc.hasCurrent(); nc.advance()) {
			Node3 node = nc.node();
			int treeDegree = treeAdjacence.getInt(node);
			if(abort) {
				prune = treeDegree == 0;
				interrupted = true;
				break;
			}
			
			if(treeDegree == 1 && node.degree() > 1)
				leaves.add(node);
		}
		if(!interrupted)
			prune = !leaves.isEmpty();

		// drop the tree edge of each leaf; a neighbor left with one tree edge becomes a leaf
		while(prune) {
			Node3 prunedLeaf = leaves.popNode();
			
			Edge leafUplink = null;
			boolean inTree = false;
			for(EdgeCursor ec = prunedLeaf.edges(); ec.hasCurrent(); ec.advance()) {
				leafUplink = ec.edge();
				inTree = mstEdgeMap.getBoolean(leafUplink);
				if(abort || inTree) break;
			}
			if(abort && leafUplink != null) {
				prune = !inTree;
				continue;
			}
			
			if(leafUplink == null)
				throw new IllegalStateException("Node without MST edge found: " + leafUplink);
			else {
				mstEdgeMap.setBoolean(leafUplink, false);
				
				Node3 lastLeaf = leafUplink.opposite(prunedLeaf);
				treeAdjacence.setInt(lastLeaf, treeAdjacence.getInt(lastLeaf) - 1);
				if(treeAdjacence.getInt(lastLeaf) == 1) {
					leaves.push(lastLeaf);
					if(abort) break;
				}
			}
			prune = !leaves.isEmpty();
		}
		
		NodeVisitor debugNV = (NodeVisitor) this.graph.getDataProvider("y.layout.router.BusRouter.DEBUG_INFO_DPKEY");
		for(EdgeCursor ec = this.graph.edges(); ec.hasCurrent(); ec.advance()) {
			Edge edge = ec.edge();
			if(abort) return;
			
			String description = (debugNV.get(edge) == null ? "" : debugNV.get(edge)+" ") +
								 ( (mstEdgeMap.getBoolean(edge)) ? "tree " : "") +
								 "cost="+costs.getDouble(edge);
			debugNV.set(edge, description);
		}
		
		// clean up
		this.graph.disposeNodeMap(treeAdjacence);
		this.graph.disposeEdgeMap((EdgeMap) costs.getDelegate());
		this.graph.disposeEdgeMap(mstEdgeMap);
	}
	
	/**
	 * Turns all edges away from the pivot node, continuing recursively along the outgoing edges
	 */
	private void annotateTreeDepth(int depth, Edge toPivot) {
		boolean abort = RouterFlags.aborted;
		// start at the pivot node, or at the target of the edge that led here
		Node3 pivot = toPivot == null ? findPivotNode() : toPivot.target();

		// The in-edges are copied because reversing edges changes the node's edge lists; every
		// in-edge except the one arrived through is reversed so that it leaves the pivot.
		EdgeCursor ec = new EdgeList(pivot.inEdges()).edges();
		boolean doneIterate = false;
		for(; ec.hasCurrent(); ec.advance()) {
			doneIterate = ec.edge().equals(toPivot);
			if(abort) {
				if(doneIterate)
					annotateTreeDepth(depth+1, ec.edge());
				return;
			}
			if(!doneIterate)
				this.graph.reverseEdge(ec.edge());
		}
		
		// The arrival edge stays incoming, so recursing over out-edges never walks back; on a tree
		// each edge is visited once.
		ec = pivot.outEdges();
		for(; ec.hasCurrent(); ec.advance()) {
			annotateTreeDepth(depth+1, ec.edge());
			if(abort) return;
		}
	}
	
	/**
	 * Returns the last node in graph order that has more than one edge and is not at a fixed
	 * point, or null if there is none.
	 */
	private Node3 findPivotNode() {
		boolean abort = RouterFlags.aborted;
		Node3 minDegreeNode = null;
		
		for(NodeCursor nc = this.graph.nodes(); nc.hasCurrent(); nc.advance()) {
			Node3 node = nc.node();
			if(abort) return node;
			if(node.degree() > 1 && !fixedSegments.contains(this.graph.getLocation(node)))
				minDegreeNode = node;
		}
		
		return minDegreeNode;
	}
	
	/**
	 * When at most one edge is left, replaces the first edge by two edges that meet
	 * at a new node in its middle
	 */
	private void addInitialNode() {
		// With two or more edges the graph is left unchanged.
		if(graph.edgeCount() > 1)
			return;
		
		Edge e = this.graph.firstEdge();
		this.graph.removeEdge(e);

		Node3 v = this.graph.createNode();
		Point2 np = Point2.midPoint(this.graph.getLocation(e.source()), this.graph.getLocation(e.target()));
		this.graph.setLocation(v, np);
		// The new middle node has degree two, which findPivotNode requires.
		this.graph.createEdge(v, e.source());
		this.graph.createEdge(v, e.target());
	}
	
	/**
	 * Removes all nodes without edges
	 */
	private void pruneZeroEdges() {
		boolean abort = RouterFlags.aborted;
		ElementList lst = new ElementList();
		
		// Walks a copy and removes the isolated nodes in a second pass, so the walk never meets a
		// node that was already removed.
		NodeCursor nc = new ElementList(this.graph.nodes()).cursor();
		for(; nc.hasCurrent(); nc.advance()) {
			if(abort) {
				if(nc.node().degree() != 0)
					this.graph.removeNode(nc.node());
				return;
			}
			if(nc.node().degree() == 0)
				lst.add(nc.node());
		}
		
		nc = lst.cursor();
		for(; nc.hasCurrent(); ) {
			this.graph.removeNode(nc.node());
			nc.advance();
		}
	}

	static LayoutGraph graphOf(BusRouter r) {
		return r.graph;
	}

	static Map wireNodesOf(BusRouter r) {
		return r.wireNodes;
	}
	
}
