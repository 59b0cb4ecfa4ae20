package app.bus.router;

import app.centrality.EdgeSelector;
import app.geom.Point2;
import app.geom.Polyline;
import app.layout.DelegatingLayouter;
import app.layout.LayoutGraph;
import app.layout.Layouter;
import app.layout.SlotList;
import app.layout.SlotPoint;
import app.layout.align.GroupingKeys;
import app.linked.DataProvider;
import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.EdgeList;
import app.linked.EdgeMap;
import app.linked.ElementList;
import app.linked.Graph;
import app.linked.ListCell;
import app.linked.Node3;
import app.linked.NodeCursor;
import app.linked.TypedStore;
import graph.transform.GraphRemover;
import java.awt.geom.Point2D;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Routes the edges between terminal nodes and buses with the core
 * OrthogonalEdgeRouter.
 */
class SingleBusRouter {
  /**
   * Key under which the edge mask for the core router is published; the same key is handed to the
   * router through setBackboneKey, so both must stay in step.
   */
  private static final String backboneKey =
      "y.layout.router.SingleBusRouter.BACKBONE_SUBGRAPH_DPKEY";

  // maps terminal nodes to their terminals
  private Map edgeMap;

  /**
   * First OrthogonalEdgeRouter found in the parent's delegate chain; the constructor rejects a
   * chain without one, so this is never null.
   */
  private final OrthogonalEdgeRouter coreLayouter;

  /**
   * Layouter whose commit runs the whole chain, including the core router, on the current graph
   * state.
   */
  private final DelegatingLayouter parentLayouter;

  private double spacing;

  // minimum size for bus clusters
  private int threshold;
  
  private double offset;

  /**
   * Throws IllegalArgumentException when no OrthogonalEdgeRouter is reachable through the delegate
   * chain.
   */
  SingleBusRouter(DelegatingLayouter parentLayouter) {
    this.parentLayouter = parentLayouter;
    this.coreLayouter = findRouter(parentLayouter);
    if (coreLayouter == null) {
      throw new IllegalArgumentException(
      "No OrthogonalEdgeRouter set as core layouter.");
    }
  }

  /**
   * Sets the factor applied to the spacing of an edge in the routing cost.
   * 
   * @param newSpacing the factor
   */
  void setSpacing(double newSpacing) {
    this.spacing = newSpacing;
  }

  /**
   * @see #setSpacing(double)
   */
  double getSpacing() {
    return spacing;
  }

  int getThreshold() {
    return threshold;
  }

  void setThreshold(int threshold1) {
    this.threshold = threshold1;
  }
  
  double getOffset() {
    return offset;
  }

  void setOffset(double offset1) {
    this.offset = offset1;
  }

  /**
   * Routes the edges of the given terminals to the buses of the context and
   * returns the created endpoint nodes.
   */
  ElementList route(RoutingContext ctx, List list) {
    // disable the core router
    this.coreLayouter.setEnabled(false);

    final LayoutGraph graph = ctx.getLayoutGraph();

    // maps terminal nodes to terminals
    this.edgeMap = new HashMap();

    // replace the grouping provider by one that falls back to the key itself
    final DataProvider grouping =
        graph.getDataProvider(GroupingKeys.GROUP_KEY);
    // Without a grouping provider nothing is wrapped, and the restore step further down is skipped
    // for the same reason.
    if (grouping != null) {
      graph.setDataProvider(GroupingKeys.GROUP_KEY, new FallbackMapper(this,
          grouping));
    }

    // replace the slot provider by the data of the context
    final DataProvider slots = graph.getDataProvider(SlotList.KEY);
    final TypedStore boundedSlots = ctx.getData();
    // The previous slot provider is held in slots and put back after routing; the context store
    // stays installed until then.
    graph.setDataProvider(SlotList.KEY, boundedSlots);

    // Every slot gets the same rank, the bus count plus the terminal count; with 3 buses and 2
    // terminals each slot gets 5.
    final int rank = ctx.getBuses().size() + list.size();
    for (Iterator terms = list.iterator(); terms.hasNext();) {
      Terminal term = (Terminal) terms.next();
      this.edgeMap.put(term.getNode(), term);
      boundedSlots.set(term.getNode(), createBusPath(term, rank));
    }

    // create backbone for buses
    setupBackbone(ctx, list);
    
    // Runs after setupBackbone, which may remove terminals from list, so only the surviving
    // terminal nodes get connected.
    connectCrossings(graph, list);

    // restore the original providers
    if (grouping != null) {
      graph.setDataProvider(GroupingKeys.GROUP_KEY, grouping);
    }
    // Clears the per-node slot lists before the provider is removed, so the shared context store
    // keeps no terminal entries.
    for (Iterator terms = list.iterator(); terms.hasNext();) {
      Terminal term = (Terminal) terms.next();
      boundedSlots.set(term.getNode(), null);
    }
    graph.removeDataProvider(SlotList.KEY);
    if (slots != null) {
      graph.setDataProvider(SlotList.KEY, slots);
    }

    // Bends are aligned only once the original slot and grouping providers are back in place.
    alignBends(graph, list);

    // Moves each edge end off the terminal nodes; these new nodes are returned to the caller.
    return createEndpoints(graph, list);
  }

  /**
   * Connects all terminal nodes to the buses and selects one edge per bus.
   */
  private void setupBackbone(RoutingContext ctx, List list) {
    // An empty list leaves the graph untouched.
    if (list.size() == 0) {
      return;
    }
    final LayoutGraph graph = ctx.getLayoutGraph();

    final DataProvider slotPoints =
        graph.getDataProvider(SlotPoint.SLOT_KEY);

    // Temporary slot provider holding each candidate edge's bus value; the previous provider is
    // kept in slotPoints and restored below.
    final EdgeMap edgePositions = graph.createEdgeMap();
    graph.setDataProvider(SlotPoint.SLOT_KEY, edgePositions);

    final TypedStore nodePositions = graph.createNodeMap();
    final EdgeMap backbone = graph.createEdgeMap();
    final EdgeMap mask = graph.createEdgeMap();
    final EdgeList tmp = new EdgeList();
    final ElementList loose = new ElementList();

    // rank the terminal nodes by their order in the list
    Iterator terms = list.iterator();
    for (int i = 0; terms.hasNext(); i++) {
      final Terminal term = (Terminal) terms.next();
      final Node3 node = term.getNode();
      // Earlier terminals get higher ranks; with three terminals the values are 3, 2 and 1. The
      // ClusterComparator uses these as its tie-break.
      nodePositions.setInt(node, list.size() - i);
      loose.add(node);
    }

    for (Iterator buses = ctx.getBuses().iterator(); buses.hasNext(); ) {
      final Bus bus = (Bus) buses.next();

      // connect each terminal node to the node of the current bus
      for (NodeCursor cursor = loose.cursor(); cursor.valid(); cursor.next()) {
        final Node3 node = cursor.node();
        // Creates one candidate edge from every terminal node to every bus, so there are terminals
        // times buses edges.
        final Edge edge = graph.createEdge(node, bus.getNode());
        tmp.add(edge);
        mask.set(edge, new BackboneEdge(edge, bus, nodePositions.getInt(node),
            null));
        backbone.set(edge, true); // add all backbone edges to the mask
        edgePositions.set(edge, bus.getValue());
      }
    }

    // Puts the core router in phase 2 and points it at the backbone mask; both are set before the
    // first commit.
    coreLayouter.setPhase((byte) 2);
    coreLayouter.setBackboneKey(backboneKey);
    graph.setDataProvider(backboneKey, backbone);

    // route the edges of one terminal node at a time
    final GraphRemover remover = new GraphRemover(graph);
    // All terminal nodes are hidden first, then restored one at a time, so each commit routes only
    // that node's edges.
    remover.remove(loose.cursor());
    for (NodeCursor cursor = loose.cursor(); cursor.valid(); cursor.next()) {
      final Node3 node = cursor.node();
      remover.restore(node, true);
      parentLayouter.commit(graph);
      remover.remove(node);
    }
    // Brings back every hidden element before the temporary providers are disposed.
    remover.restoreAll();

    graph.dispose(backbone);
    graph.dispose(edgePositions);
    graph.removeDataProvider(backboneKey);
    graph.removeDataProvider(SlotPoint.SLOT_KEY);
    if (slotPoints != null) {
      graph.setDataProvider(SlotPoint.SLOT_KEY, slotPoints);
    }
    for (EdgeCursor cursor = tmp.cursor(); cursor.valid(); cursor.next()) {
      Edge edge = cursor.edge();
      // Each edge's position is its routed cost, the bend length plus spacing and the reversed
      // offset, and it orders the bus chains.
      BackboneEdge.setPosition((BackboneEdge) mask.get(edge),
          computeCost(graph, edge, false));
    }
    // build chain of edges
    final PositionComparator2 comparator = new PositionComparator2(this, mask);
    for (Iterator iter = ctx.getBuses().iterator(); iter.hasNext();) {
      Bus bus = (Bus) iter.next();
      bus.sortChain(comparator);
      for (ListCell cell = bus.getChain().firstCell(); cell != null; cell =
          cell.next()) {
        BackboneEdge.addCell((BackboneEdge) mask.get(cell.edge()),
            cell);
      }
    }

    // group buses by the source node of their current edge
    TypedStore clusters = graph.createNodeMap();
    for (Iterator iter = ctx.getBuses().iterator(); iter.hasNext();) {
      Bus bus = (Bus) iter.next();
      // A bus belongs to the cluster of the terminal node at the source of its current edge.
      Node3 origin = bus.getEdge().source();
      Set cluster = (Set) clusters.get(origin);
      if (cluster == null) {
        cluster = new HashSet();
        clusters.set(origin, cluster);
      }
      cluster.add(bus.getNode());
    }
    // sort nodes by increasing size of edge sets
    ClusterComparator comp = new ClusterComparator(this, clusters, nodePositions);
    loose.sort(comp);
    // invalidate edges adjacent to immature clusters
    while (loose.size() > 1) {
      final Node3 key = loose.first();
      Set cluster = (Set) clusters.get(key);
      // remaining edges build a single corridor
      if (null != cluster && cluster.size() >= threshold) {
        break;
      } else {
        // remove from global queue
        loose.pop();
        // remove from bus edge set
        if (cluster != null) {
          cluster.clear();
        }
        // For every edge of the dropped node, the edge is removed and its tag cleared; a bus whose
        // current edge was removed is re-registered under this key.
        for (EdgeCursor cursor = key.edges(); cursor.valid(); cursor.next()) {
          final Edge edge = cursor.edge();
          BackboneEdge tag = (BackboneEdge) mask.get(edge);
          boolean adjacent = edge.equals(BackboneEdge.bus(tag).getEdge());
          graph.removeEdge(edge);
          BackboneEdge.clear(tag);
          if (adjacent) {
            BackboneEdge.bus(tag).getEdge();
            cluster = (Set) clusters.get(key);
            if (cluster == null) {
              cluster = new HashSet();
              clusters.set(key, cluster);
            }
            cluster.add(BackboneEdge.bus(tag).getNode());
          }
        }
        // continue with other clusters and update sort order
        loose.sort(comp);
      }
    }
    // resolve port collisions
    final Map grid = new HashMap();
    for (Iterator iter = ctx.getBuses().iterator(); iter.hasNext();) {
      Bus bus = (Bus) iter.next();
      Point2 port =
          GeometryUtil.copy(graph.getSourcePoint(bus.getEdge()));

      // Two buses whose current edges start at the same point collide; resolvePair trims one of
      // them and registers both again.
      if (grid.containsKey(port)) {
        resolvePair(graph, new Bus[] { (Bus) grid.get(port), bus }, grid,
            mask);
      } else {
        grid.put(port, bus);
      }
    }
    // The mask is disposed only after resolvePair, which reads the positions stored in it.
    graph.dispose(mask);
    graph.dispose(nodePositions);
    graph.dispose(clusters);

    // fix the port of each bus and remove its remaining candidate edges
    for (Iterator iter = ctx.getBuses().iterator(); iter.hasNext();) {
      Bus bus = (Bus) iter.next();
      // Fixes the bus port at the source point of the edge popped from the chain.
      Point2 port =
          GeometryUtil.copy(graph.getSourcePoint(bus.getChain().popEdge()));
      bus.setEdge(port);
      for (EdgeCursor cursor = bus.getEdgesOut(); cursor.valid(); cursor.next()) {
        graph.removeEdge(cursor.edge());
      }
    }
    // remove obsolete source nodes
    for (Iterator iterator = list.iterator(); iterator.hasNext();) {
      Terminal term = (Terminal) iterator.next();
      // A terminal node with no edges left serves no bus, so it is removed from the graph, from
      // edgeMap and from the caller's list.
      if (term.getNode().degree() == 0) {
        edgeMap.remove(term.getNode());
        graph.removeNode(term.getNode());
        iterator.remove();
      }
    }
  }

  /**
   * Resolves overlapping terminal points.
   */
  private static void resolvePair(LayoutGraph graph, Bus[] pair, Map grid,
      EdgeMap rank) {
    // A bus counts as settled when it is fixed or when every out-edge source point is either its
    // own port or already in the grid.
    boolean[] trim =
        { pair[0].isFixed() || allNeighborsMapped(graph, grid, pair[0]),
            (pair[1].isFixed() || allNeighborsMapped(graph, grid, pair[1])) };

    if (!trim[0] && !trim[1]) {
      // trim the bus whose chain is shorter
      int i = edgeLength(pair[0], rank) < edgeLength(pair[1], rank) ? 0 : 1;
      trimCandidates(graph, grid, pair[i]);
    } else if (!trim[0]) {
      trimCandidates(graph, grid, pair[0]);
    } else if (!trim[1]) {
      trimCandidates(graph, grid, pair[1]);
    }
    // Both buses are put back under their current ports, so the later one overwrites an entry that
    // shares its port.
    for (int i = 0; i < pair.length; i++) {
      Bus bus = pair[i];
      grid.put(GeometryUtil.copy(graph.getSourcePoint(bus.getEdge())),
          bus);
    }
  }

  /**
   * Difference between the positions of the second and the first edge in the
   * chain of a bus.
   */
  private static double edgeLength(Bus bus, EdgeMap rank) {
    Edge edge = bus.getEdge();
    // Expects the chain to have at least two entries, since it reads get(1).
    return BackboneEdge.position((BackboneEdge) rank.get((Edge) bus.getChain()
        .get(1)))
        - BackboneEdge.position((BackboneEdge) rank.get(edge));
  }

  /**
   * Removes redundant candidates from a bus.
   */
  private static void trimCandidates(LayoutGraph graph, Map grid, Bus bus) {
    Point2 port = GeometryUtil.copy(graph.getSourcePoint(bus.getEdge()));
    for (Iterator iter = bus.getChain().iterator(); iter.hasNext();) {
      Point2 point =
          GeometryUtil.copy(graph.getSourcePoint((Edge) iter.next()));
      // Stops at the first candidate whose point is neither this port nor taken, so only the
      // leading redundant candidates are removed.
      if (!port.equals(point) && !grid.containsKey(point)) {
        break;
      }
      // The last candidate is never removed, so the chain is never left empty.
      if (iter.hasNext()) {
        iter.remove();
      }
    }
  }

  /**
   * Reassigns source port constraint of a bus.
   * 
   * @return <code>true</code> if port has been reassigned
   */
  private static boolean reassignPort(LayoutGraph graph, Map grid, Bus bus) {
    Point2 port = GeometryUtil.copy(graph.getSourcePoint(bus.getEdge()));
    Edge reassigned = null;
    for (EdgeCursor neighbors = bus.getEdgesIn(); neighbors.valid(); neighbors.next()) {
      Edge neighbor = neighbors.edge();
      Point2 neighborPort =
          GeometryUtil.copy(graph.getSourcePoint(neighbor));
      // Takes the first in-edge whose source point is free and is not the current port; returns
      // false if no such edge exists.
      if (!port.equals(neighborPort) && !grid.containsKey(neighborPort)) {
        reassigned = neighbor;
        break;
      }
    }
    if (reassigned != null) {
      bus.getChain().linkLast(reassigned);
      grid.put(GeometryUtil.copy(graph.getSourcePoint(reassigned)), bus);
      return true;
    }
    return false;
  }

  /**
   * Checks whether the port constraints of all out-edges are mapped uniquely.
   */
  private static boolean allNeighborsMapped(LayoutGraph graph, Map grid,
      Bus bus) {
    EdgeCursor neighbors = bus.getEdgesOut();
    Point2 port = GeometryUtil.copy(graph.getSourcePoint(bus.getEdge()));
    while (neighbors.valid()) {
      Edge neighbor = neighbors.edge();
      Point2 neighborPort =
          GeometryUtil.copy(graph.getSourcePoint(neighbor));
      if (!neighborPort.equals(port) && !grid.containsKey(neighborPort)) {
        return false;
      }
      neighbors.next();
    }
    return true;
  }

  /**
   * Aligns edges at terminus.
   */
  private void alignBends(LayoutGraph graph, Collection list) {
    for (Iterator iter = list.iterator(); iter.hasNext();) {
      Terminal term = (Terminal) iter.next();
      // Every edge end that is moved takes this coordinate as its fixed coordinate.
      double dev = term.getPosition();
      // shift bends of outgoing edges
      for (EdgeCursor edges =
          term.getNode().edges(); edges.valid(); edges.next()) {
        final Edge edge = edges.edge();
        Polyline poly = graph.getBends(edge);
        Point2[] points = poly.points();

        // align to constant coordinate, otherwise reset the port
        if (term.isVertical()
            && (points[1].x < term.getBounds()
                .minX() || points[1].x > term.getBounds().maxX())) {
          points[0] = new Point2(points[0].x, dev);
          points[1] = new Point2(points[1].x, dev);
          graph.setBends(edge, new Polyline(points));
        } else if (!term.isVertical()
            && (points[1].y < term.getBounds()
                .minY() || points[1].y > term.getBounds().maxY())) {
          points[0] = new Point2(dev, points[0].y);
          points[1] = new Point2(dev, points[1].y);
          graph.setBends(edge, new Polyline(points));
        } else if (term.isVertical()) {
          Point2 p = graph.getSourcePort(edge);
          graph.setSourcePort(edge, new Point2(p.x, 0.0));
        } else {
          Point2 p = graph.getSourcePort(edge);
          graph.setSourcePort(edge, new Point2(0.0, p.y));
        }
      }
      // shift bends of ingoing edges
      for (EdgeCursor edges =
          term.getNode().edgesReversed(); edges.valid(); edges.next()) {
        final Edge edge = edges.edge();
        Polyline poly = graph.getBends(edge);
        Point2[] points = poly.points();
        // Assumes each polyline has at least two points, since it reads points[last - 1].
        int last = points.length - 1;

        // align to constant coordinate, otherwise reset the port
        if (term.isVertical()
            && (points[last - 1].x < term.getBounds()
                .minX() || points[last - 1].x > term.getBounds()
                .maxX())) {
          points[last] = new Point2(points[last].x, dev);
          points[last - 1] = new Point2(points[last - 1].x, dev);
          graph.setBends(edge, new Polyline(points));
        } else if (!term.isVertical()
            && (points[last - 1].y < term.getBounds()
                .minY() || points[last - 1].y > term.getBounds()
                .maxY())) {
          points[last] = new Point2(dev, points[last].y);
          points[last - 1] = new Point2(dev, points[last - 1].y);
          graph.setBends(edge, new Polyline(points));
        } else if (term.isVertical()) {
          Point2 p = graph.getTargetPort(edge);
          graph.setTargetPort(edge, new Point2(p.x, 0.0));
        } else {
          Point2 p = graph.getTargetPort(edge);
          graph.setTargetPort(edge, new Point2(0.0, p.y));
        }
      }
    }
  }

  /**
   * Moves each edge end at a terminal node to a new node at the edge's end
   * point and connects the two outermost of these nodes.
   */
  private ElementList createEndpoints(LayoutGraph graph, Collection list) {
    ElementList endpoints = new ElementList();
    for (Iterator iter = list.iterator(); iter.hasNext();) {
      Terminal term = (Terminal) iter.next();
      Node3 endpoint = null;
      Node3 node = term.getNode();
      if (node.edgeCount() == 0) {
        continue;
      }
      // The minimum starts at +MAX_VALUE and the maximum at -MAX_VALUE, so the first endpoint sets
      // both of them.
      Point2 posy = new Point2(Double.MAX_VALUE, Double.MAX_VALUE);
      Point2 posx =
          new Point2(-Double.MAX_VALUE, -Double.MAX_VALUE);
      Node3 y = null;
      Node3 x = null;
      // Iterates over a copy of the adjacency, because reconnectEdge changes the node's edge list
      // during the loop.
      for (EdgeCursor edges = new EdgeList(node.adjacency()).cursor(); edges.valid(); edges.next()) {
        final Edge edge = edges.edge();
        final Node3 neighbor = edge.opposite(node);
        final boolean reversed = edge.source().equals(node);
        Point2 port;
        if (reversed) {
          port = GeometryUtil.copy(graph.getTargetPoint(edge));
        } else {
          port = GeometryUtil.copy(graph.getSourcePoint(edge));
        }
        endpoint = graph.createNode();
        endpoints.add(endpoint);
        graph.setNodePosition(endpoint, port);
        if (edge.source().equals(node)) {
          graph.reconnectEdge(edge, endpoint, neighbor);
          graph.setSourcePort(edge, new Point2(0, 0));
        } else {
          graph.reconnectEdge(edge, neighbor, endpoint);
          graph.setTargetPort(edge, new Point2(0, 0));
        }
        final double position = GeometryUtil.projection(port, term.isVertical());
        if (position < GeometryUtil.projection(posy, term.isVertical())) {
          posy = port;
          y = endpoint;
        }
        if (position > GeometryUtil.projection(posx, term.isVertical())) {
          posx = port;
          x = endpoint;
        }
      }
      // Links the lowest and highest endpoint along the terminal axis; with a single edge y equals
      // x and no link is made.
      if (y != null && !y.equals(x)) {
        graph.createEdge(y, x);
      }
    }
    return endpoints;
  }

  /**
   * Connects the terminal nodes pairwise, routes these edges and keeps only
   * those of a minimum spanning tree.
   */
  private void connectCrossings(LayoutGraph graph, Collection list) {
    // At least two terminals are needed to form a pair.
    if (list.size() < 2) {
      return;
    }
    EdgeMap marker = graph.createEdgeMap();
    Graph helpGraph = new Graph();
    Map mapping = new HashMap();
    Terminal[] terms = new Terminal[list.size()];
    list.toArray(terms);
    Node3[] nodes = new Node3[terms.length];
    // connect all terminal nodes
    for (int i = 0; i < terms.length; i++) {
      nodes[i] = helpGraph.createNode();
      for (int l = 0; l < i; l++) {
        Edge edge =
            graph.createEdge(terms[l].getNode(), terms[i].getNode());
        Point2D intersection =
            GeometryUtil.intersect(terms[i].getBounds(),
                terms[l].getBounds(), true);

        // When two terminal bounds intersect, the edge is bent through that point and left out of
        // the mask, so the core router routes only the non-intersecting pairs.
        if (intersection != null) {
          // bend the edge at the intersection point
          Point2 p =
              new Point2(intersection.getX(), intersection.getY());
          graph.addSourceBend(edge, p);
          graph.addTargetBend(edge, p);
        } else {
          // let the core router route the edge
          marker.set(edge, true);
        }
        // The help graph mirrors the pair edges so the spanning tree is computed apart from the
        // layout graph.
        mapping.put(helpGraph.createEdge(nodes[l], nodes[i]), edge);
      }
    }
    coreLayouter.setPhase((byte) 2);
    coreLayouter.setBackboneKey(backboneKey);
    graph.setDataProvider(backboneKey, marker);
    parentLayouter.commit(graph);
    graph.removeDataProvider(backboneKey);
    graph.dispose(marker);
    EdgeMap costs = helpGraph.createEdgeMap();
    for (EdgeCursor e = helpGraph.edges(); e.valid(); e.next()) {
      Edge edge = e.edge();
      costs.set(edge, computeCost(graph, (Edge) mapping
          .get(edge), true));
    }

    // Keeps only the cheapest set of pair edges linking all terminals, using the ideal costs that
    // carry no reversed offset.
    EdgeList spanningTree = EdgeSelector.spanningEdges(helpGraph, costs);
    EdgeMap selected = helpGraph.createEdgeMap();
    GeometryUtil.markEdges(selected, spanningTree);
    for (EdgeCursor e = helpGraph.edges(); e.valid(); e.next()) {
      Edge edge = e.edge();
      if (!selected.getBoolean(edge)) {
        graph.removeEdge((Edge) mapping.get(edge));
      }
    }
    helpGraph.dispose(costs);
    helpGraph.dispose(selected);
  }

  /**
   * Computes proxy cost of edge in given graph.
   */
  private double computeCost(LayoutGraph graph, Edge key, boolean ideal) {
    // Non-ideal costs of edges leaving a reversed terminal get the offset added. This needs an
    // edgeMap entry for the edge source, otherwise a NullPointerException follows.
    double offset =
        (!ideal && ((Terminal) edgeMap.get(key.source())).isReversed()) ? this.offset : 0;
    double localCost =
        graph.getEdgeInfo(key).getSpacing() * spacing;
    return graph.getBends(key).length() + localCost + offset;
  }

  /**
   * Creates lookup function for slots.
   * @param term terminal
   * @param rank value stored with each slot point
   */
  static SlotList createBusPath(Terminal term, int rank) {
    SlotList slots = new SlotList();
    if (term.isVertical()) {
      // Slots at both ends of the terminal and on two sides; the horizontal branch mirrors this
      // with the axes swapped.
      slots.put(SlotPoint.of(0.5 * term.getSize(), 0.0, 4),
      rank);
      slots.put(SlotPoint.side(2), rank);
      slots.put(SlotPoint.of(-0.5 * term.getSize(), 0.0, 8),
      rank);
      slots.put(SlotPoint.side(1), rank);
      return slots;
    }
    slots.put(SlotPoint.side(4), rank);
    slots.put(SlotPoint.of(0.0, 0.5 * term.getSize(), 2),
    rank);
    slots.put(SlotPoint.side(8), rank);
    slots.put(SlotPoint.of(0.0, -0.5 * term.getSize(), 1),
    rank);
    return slots;
  }

  /**
   * Returns the first OrthogonalEdgeRouter in the chain of delegating
   * layouters, or <code>null</code>.
   */
  static OrthogonalEdgeRouter findRouter(Layouter core) {
    Layouter layouter = core;
    // Stops at the first non-delegating layouter, so a router placed after one is never found.
    while (layouter instanceof DelegatingLayouter) {
      if (layouter instanceof OrthogonalEdgeRouter) {
        return (OrthogonalEdgeRouter) layouter;
      }
      layouter = ((DelegatingLayouter) layouter).getDelegate();
    }
    return null;
  }

}
