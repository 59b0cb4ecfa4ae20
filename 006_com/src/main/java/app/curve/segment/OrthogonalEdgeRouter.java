/*
 * Builds and removes the helper nodes and edges that let edges of a layered LayoutGraph be routed
 * one layer at a time, and records an info object for each one: node infos go into infoMap and
 * edge infos into edgeDataMap. routeEdge is the main entry point. It records the edge's constraint
 * data, then handles the edge by layer span: self-loops and same-layer edges go to dedicated
 * routers, adjacent-layer edges are returned as they are, and longer edges are split by nodeRouter
 * with their two ends routed by contactRouter. The split, merge, collapse and reverse methods
 * rewire edges and move bend points so that each edge keeps its geometry while helper nodes come
 * and go. The router collaborators must be set through the setters before routing starts.
 * createEndNodeWithPort and collapseNode share the saved end-point maps, so a collapse must follow
 * the matching end-node creation.
 */
package app.curve.segment;

import app.geom.Point2;
import app.layout.BendList;
import app.layout.BooleanData;
import app.layout.LayoutGraph;
import app.layout.NodeBounds;
import app.layout.PortConstraintKeys;
import app.layout.SlotPoint;
import app.layout.align.GroupingKeys;
import app.linked.DataProvider;
import app.linked.Edge;
import app.linked.EdgeList;
import app.linked.EdgeMap;
import app.linked.ListCell;
import app.linked.Node3;
import app.linked.TypedStore;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

final class OrthogonalEdgeRouter implements LayoutSink {
  /**
   * The graph every node and edge creation, bend edit and removal goes through; all helper nodes
   * made here live in it.
   */
  private final LayoutGraph graphContext;

  /**
   * Read-only lookup for layer indices, port items and edge infos; applyNodeInfo reads from here
   * but writes to infoMap.
   */
  private final LayoutInfo nodeInfoMap;

  /**
   * Called by routeEdge to turn around an edge whose target lies in a lower layer than its source.
   */
  private EntityRecord edgeFixer;

  /**
   * Layers by index; get reads an existing layer, getAt creates one of the given byte type at an
   * index.
   */
  private final SegmentView pathFactory;

  /**
   * Per-node info store; each create*Info method overwrites the node's previous entry, so the last
   * call wins.
   */
  private final TypedStore infoMap;

  /**
   * Per-edge Mapping store; every edge made here gets an entry before the method returns.
   */
  private final EdgeMap edgeDataMap;

  /**
   * Set through setNodeRouter; routeEdge and routeNodes use it without a null check, so it must be
   * set first.
   */
  private NodeRouter nodeRouter;

  /**
   * Routes the first and last segments of split edges; must be set before routeEdge handles any
   * edge spanning two or more layers.
   */
  private LayoutListener contactRouter;

  private SplitRouter splitRouter;

  private StraightRouter straightRouter;

  private SelfLoopRouter selfLoopRouter;

  /**
   * Supplies lower and upper port bounds and the port-node lists for a node; used by type 12 and
   * 13 cases and by createNodeAlong.
   */
  private LayoutContext portBounds;

  /**
   * Looked up once from the graph by key; createEdgeInfo treats a null provider here as no data
   * for every edge.
   */
  private final DataProvider sourceOffsetProvider;

  private final DataProvider targetOffsetProvider;

  private final DataProvider sourceBendsProvider;

  private final DataProvider targetBendsProvider;

  private final DataProvider sourcePortProvider;

  private final DataProvider targetPortProvider;

  /**
   * Passed in by the caller, not looked up from the graph; null means no style is attached to any
   * edge.
   */
  private final DataProvider edgeStyleProvider;

  private final DataProvider nodeShapeProvider;

  private final DataProvider portRangeProvider;

  private final DataProvider edgeAttrProvider;

  /**
   * Used both as the zero width and height of helper nodes and as the zero coordinates of appended
   * bend points.
   */
  private static final double origin = 0.0d;

  /**
   * Holds each edge's relative source point from before createEndNodeWithPort zeroed it, so
   * collapseNode can put it back.
   */
  private final Map savedSourceBends = new HashMap();

  private final Map savedTargetBends = new HashMap();

  /**
   * Created on first use in routeEdges and reused for every later out-edge sort.
   */
  Comparator sourceComparator;

  Comparator targetComparator;

  /**
   * Stores the collaborators and fetches the port-constraint, bend and group providers from the
   * graph, so later changes to the graph's registered providers are not seen.
   */
  public OrthogonalEdgeRouter(final LayoutGraph graph,
      final SegmentView pathFactory, final LayoutInfo nodeInfoMap,
      final EntityRecord edgeFixer, final TypedStore infoMap,
      final EdgeMap edgeDataMap, final DataProvider nodeShapeProvider,
      final DataProvider edgeStyleProvider,
      final DataProvider portRangeProvider, final DataProvider edgeAttrProvider) {

    this.graphContext = graph;
    this.pathFactory = pathFactory;

    this.nodeInfoMap = nodeInfoMap;
    this.edgeFixer = edgeFixer;

    this.edgeDataMap = edgeDataMap;
    this.infoMap = infoMap;

    sourceOffsetProvider = graph.getDataProvider(PortConstraintKeys.sourcePortConstraintKey);
    targetOffsetProvider = graph.getDataProvider(PortConstraintKeys.targetPortConstraintKey);

    sourceBendsProvider = graph.getDataProvider(SlotPoint.sourceBendsKey);
    targetBendsProvider = graph.getDataProvider(SlotPoint.targetBendsKey);

    sourcePortProvider = graph.getDataProvider(PortConstraintKeys.sourceGroupKey);
    targetPortProvider = graph.getDataProvider(PortConstraintKeys.targetGroupKey);

    this.edgeAttrProvider = edgeAttrProvider;
    this.nodeShapeProvider = nodeShapeProvider;
    this.edgeStyleProvider = edgeStyleProvider;
    this.portRangeProvider = portRangeProvider;
  }

  void setNodeRouter(final NodeRouter nodeRouter) {
    this.nodeRouter = nodeRouter;
  }

  void setContactRouter(final LayoutListener contactRouter) {
    this.contactRouter = contactRouter;
  }

  void setPortBounds(final LayoutContext portBounds) {
    this.portBounds = portBounds;
  }

  void setStraightRouter(final StraightRouter straightRouter) {
    this.straightRouter = straightRouter;
  }

  void setSelfLoopRouter(final SelfLoopRouter selfLoopRouter) {
    this.selfLoopRouter = selfLoopRouter;
  }

  void setSplitRouter(final SplitRouter splitRouter) {
    this.splitRouter = splitRouter;
  }


  /**
   * Not supported: every call throws UnsupportedOperationException.
   */
  public Node3 createNodeFromObject(final Object element) {
    throw new UnsupportedOperationException();
  }

  /**
   * Creates a dummy node for the edge in the given layer and then wraps its info, so infoMap ends
   * up holding a WrappedNodeInfo around a DummyNodeInfo.
   */
  public Node3 createNodeWithPath(final LayerInfo layer, final Edge path) {
    final Node3 node = createNodeFor(layer, path);

    registerNodeInfo(node);

    return node;
  }

  public void registerNodeInfo(final Node3 node) {
    wrapNodeInfo(node);
  }

  /**
   * Undoes wrapNodeInfo: if the node's info is wrapped, the inner info goes back into infoMap; any
   * other info leaves infoMap unchanged.
   */
  public void applyNodeInfo(final Node3 node) {
    final NodeData info = nodeInfoMap.getNodeInfo(node);

    if (info instanceof WrappedNodeInfo) {
      infoMap.setObject(node, ((WrappedNodeInfo) info).getWrapped());
    }
  }

  public Node3 createNodeOnEdge(final LayerInfo layer, final Node3 cross,
      final Edge edge) {
    return createNodeOnEdgeWithPort(layer, cross, edge, null);
  }

  /**
   * Creates a zero-size node placed on the edge's absolute end point at the side of cross, then
   * gives it merge info that points back at that end node.
   */
  public Node3 createNodeOnEdgeWithPort(final LayerInfo layer,
      final Node3 cross, final Edge edge, final SortableItem port) {

    // create node entity
    final Node3 node = graphContext.createNode();

    graphContext.setSize(node, origin, origin);

    // Compared by identity: a cross that is neither end of the edge is treated as the target side.
    final boolean sourceSide = cross == edge.source();

    final Point2 bend = (sourceSide ? graphContext.getSourcePointAbs(edge)
        : graphContext.getTargetPointAbs(edge));
    graphContext.setLocation(node, bend.x, bend.y);

    // build node info
    createMergeInfoWithPort(node, sourceSide ? edge.source() : edge.target(), edge, port);

    // add node to layer
    layer.addNode(node);

    return node;
  }

  /**
   * Removes a merge node and folds its position into the side edge's bends, so the route keeps a
   * corner where the node was. setOffset adds a point at the end of the list, as mergeEdges relies
   * on after clear.
   */
  public void detachNode(final Node3 node) {
    final NodeData info = nodeInfoMap.getNodeInfo(node);

    final LayerInfo layer = pathFactory.get(info.getLayerIndex());

    final Node3 terminalNode = info.getTerminalNode();
    Edge sideEdge = info.getEdge();

    final BendList localBends = graphContext.getBends(sideEdge);

    if (sideEdge.source() == terminalNode) {
      localBends.setOffset(origin, origin);

      // Shifts every bend up one slot, from the end down so no point is overwritten before it is
      // copied. Example: [A,B] becomes [A,B,0] after the append, then [A,A,B], then index 0
      // receives the node's corner.
      for (int index = localBends.getSide() - 1; index >= 1; index--) {
        final Point2 bend = localBends.getPoint(index - 1);

        localBends.setPoint(index, bend.x, bend.y);
      }

      localBends.setPoint(0, graphContext.getCenterX(node),
          graphContext.getSourcePointAbs(sideEdge).getY());
    } else {
      // At the target end the corner belongs after the existing bends, so a plain append is
      // enough.
      localBends.setOffset(graphContext.getCenterX(node),
          graphContext.getTargetPointAbs(sideEdge).getY());
    }

    layer.removeNode(node);
    graphContext.removeNode(node);
  }

  public Node3 createEndNode(final Edge edge, final boolean source) {
    return createEndNodeWithPort(edge, source, null);
  }

  /**
   * Makes a zero-size node at one end of the edge, in the layer of that end's node, and rewires
   * the edge to run to it instead of the real end node.
   */
  public Node3 createEndNodeWithPort(final Edge edge, final boolean source,
      final SortableItem port) {
    final int layerIndex = nodeInfoMap.getNodeInfo(
        source ? edge.source() : edge.target()).getLayerIndex();

    final Node3 node = graphContext.createNode();
    graphContext.setSize(node, origin, origin);

    final Point2 bend = (source ? graphContext.getSourcePointAbs(edge)
        : graphContext.getTargetPointAbs(edge));
    graphContext.setLocation(node, bend.x, bend.y);

    createTransferInfoWithPort(node, source ? edge.source() : edge.target(), edge, port);

    pathFactory.get(layerIndex).addNode(node);

    // the old end point is kept for collapseNode
    if (source) {
      savedSourceBends.put(edge, graphContext.getSourcePointRel(edge));

      // The edge now ends exactly at the new node's location, so its relative end point is reset
      // to the origin.
      graphContext.setSourcePointRel(edge, Point2.ORIGIN);

      graphContext.changeEdge(edge, node, edge.target());

      if (!Config.BLAZE_DEBUG) {
        return node;
      }
    }

    savedTargetBends.put(edge, graphContext.getTargetPointRel(edge));

    graphContext.setTargetPointRel(edge, Point2.ORIGIN);

    graphContext.changeEdge(edge, edge.source(), node);

    return node;
  }

  /**
   * Reverses createEndNodeWithPort. A node with no out-edges stood at the target end, otherwise at
   * the source end. The edge is reconnected to the terminal node from the node's info, its saved
   * relative end point is restored from the map and a bend is added at the node's x. The saved
   * entry must exist, so this must follow createEndNodeWithPort for the same edge.
   */
  public Edge collapseNode(final Node3 node) {
    final NodeData info = nodeInfoMap.getNodeInfo(node);
    final LayerInfo layer = pathFactory.get(info.getLayerIndex());
    Edge sideEdge = null;

    if (node.outDegree() == 0) {
      sideEdge = node.firstInEdge();

      graphContext.changeEdge(sideEdge, sideEdge.source(), info.getTerminalNode());

      graphContext.setTargetPointRel(sideEdge, (Point2) savedTargetBends.get(sideEdge));

      graphContext.getBends(sideEdge).setOffset(graphContext.getCenterX(node),
          graphContext.getTargetPointAbs(sideEdge).getY());
    } else {
      sideEdge = node.firstOutEdge();

      graphContext.changeEdge(sideEdge, info.getTerminalNode(), sideEdge.target());

      graphContext.setSourcePointRel(sideEdge, (Point2) savedSourceBends.get(sideEdge));

      final BendList localBends = graphContext.getBends(sideEdge);

      localBends.setOffset(origin, origin);

      // Opens slot 0 by moving each bend up one place, as in detachNode, so the new corner comes
      // first on the source side.
      for (int index = localBends.getSide() - 1; index >= 1; index--) {
        final Point2 bend = localBends.getPoint(index - 1);

        localBends.setPoint(index, bend.x, bend.y);
      }

      localBends.setPoint(0, graphContext.getCenterX(node),
          graphContext.getSourcePointAbs(sideEdge).getY());
    }

    layer.removeNode(node);
    graphContext.removeNode(node);

    return sideEdge;
  }

  /**
   * Unhides the edge, records its edge info and picks a route by layer distance. Example: source
   * layer 2, target layer 5 gives span 3, so the edge is split. Source layer 3, target layer 1
   * gives -2, so the edge is reversed first and the span becomes 2. Self-loops and same-layer
   * edges return null, and adjacent layers return a one-edge list.
   */
  public EdgeList routeEdge(final Edge path) {
    graphContext.unhideEdge(path);

    final Mapping info = createEdgeInfo(path);

    final Node3 source = path.source();
    final Node3 target = path.target();

    if (source == target) {
      selfLoopRouter.routeSelfLoop(graphContext, path);

      return null;
    }

    final int offsetSpan = nodeInfoMap.getNodeInfo(target).getLayerIndex()
        - nodeInfoMap.getNodeInfo(source).getLayerIndex();

    int span = offsetSpan;

    if (offsetSpan < 0) {
      edgeFixer.reverseEdge(graphContext, nodeInfoMap, path);

      span = -offsetSpan;
    }

    if (span == 0) {
      straightRouter.route(graphContext, path);

      return null;
    }

    if (span == 1) {
      return new EdgeList(path);
    }

    // Breaks the edge into a chain of edges through helper nodes, one per layer crossed; the
    // returned list runs from source to target.
    final EdgeList edgePath = nodeRouter.splitLongEdge(graphContext, path, pathFactory,
        nodeInfoMap, this, true);

    // determine source edge side
    if (span == 0) {
      final NodeData sourceInfo = nodeInfoMap.getNodeInfo(source);
      final LayerInfo sourceLayer = pathFactory.get(sourceInfo.getLayerIndex());

      contactRouter.routeSameLayerEnd(graphContext, sourceLayer, info, this, source, path);

      return edgePath;
    }

    if (span == 1) {
      final NodeData sourceInfo = nodeInfoMap.getNodeInfo(source);
      final NodeData targetInfo = nodeInfoMap.getNodeInfo(target);

      final LayerInfo sourceLayer = pathFactory.get(sourceInfo.getLayerIndex());
      final LayerInfo targetLayer = pathFactory.get(targetInfo.getLayerIndex());

      contactRouter.routeEnd(graphContext, sourceLayer, info, this, source, path);

      contactRouter.routeEnd(graphContext, targetLayer, info, this, target, path);

      return edgePath;
    }

    // The first chain edge starts at the real source node; its contact point is routed in that
    // node's own layer.
    final Edge sourceEdge = edgePath.firstEdge();
    final Node3 sourceNodeAlong = sourceEdge.source();

    final NodeData sourceNodeInfo = nodeInfoMap.getNodeInfo(sourceNodeAlong);
    final LayerInfo sourceNodeLayer = pathFactory.get(sourceNodeInfo.getLayerIndex());

    contactRouter.routeEnd(graphContext, sourceNodeLayer, info, this, sourceNodeAlong,
        sourceEdge);

    // determine target side
    final Edge targetEdge = edgePath.lastEdge();
    // The last chain edge ends at the real target node, so the target contact point is routed in
    // the target's layer.
    final Node3 targetNodeAlong = targetEdge.target();

    final NodeData targetNodeInfo = nodeInfoMap.getNodeInfo(targetNodeAlong);
    final LayerInfo targetNodeLayer = pathFactory.get(targetNodeInfo.getLayerIndex());

    contactRouter.routeEnd(graphContext, targetNodeLayer, info, this, targetNodeAlong,
        targetEdge);

    return edgePath;
  }

  public Node3 createNodeFor(final LayerInfo layer, final Edge edge) {
    return createNodeWithPort(layer, edge, null);
  }

  /**
   * With no port given, the port item comes from the edge info's chosen end through
   * createNodeInfo; otherwise the given port is stored directly.
   */
  public Node3 createNodeWithPort(final LayerInfo layer, final Edge edge,
      final SortableItem port) {
    final Node3 node = graphContext.createNode();
    graphContext.setSize(node, origin, origin);

    if (port == null) {
      createNodeInfo(node, edge);

      if (Config.BLAZE_DEBUG) {
        createNodeInfoWithPort(node, edge, port);
      }
    } else {
      createNodeInfoWithPort(node, edge, port);
    }

    layer.addNode(node);

    return node;
  }

  /**
   * With area set, creates a type 2 layer at index and routes the in-edges of layer index-1's
   * nodes into it; index must be positive. Otherwise creates a type 3 layer and routes the
   * out-edges of layer index+2's nodes; index must be below the layer count.
   */
  public LayerInfo createPath(final boolean area, final int index) {
    if (area) {
      if (index > 0) {
        final LayerInfo layer = pathFactory.getAt((byte) 2, index);

        final LayerInfo sourceLayer = pathFactory.get(index - 1);

        routeEdges(sourceLayer, false, layer);

        return layer;
      }
      throw new IllegalArgumentException();
    }
    if (index < pathFactory.size()) {
      final LayerInfo layer = pathFactory.getAt((byte) 3, index);

      final LayerInfo targetLayer = pathFactory.get(index + 2);

      routeEdges(targetLayer, true, layer);

      return layer;
    }
    throw new IllegalArgumentException();
  }

  /**
   * Creates a type 1 layer at index and routes edges into it from layer index-1 when source is
   * set, or from layer index+2 otherwise.
   */
  public LayerInfo createAlternatePath(final boolean source, final int index) {
    if (source) {
      final LayerInfo layer = pathFactory.getAt((byte) 1, index);

      routeEdges(pathFactory.get(index - 1), true, layer);

      return layer;
    }
    final LayerInfo layer = pathFactory.getAt((byte) 1, index);

    routeEdges(pathFactory.get(index + 2), false, layer);

    return layer;
  }

  public void routePath(final LayerInfo layer, final boolean source) {
    routeNodes(layer, source);
  }

  /**
   * Moves pathFactory to the layer's index first, then hands each node to nodeRouter in layer
   * order.
   */
  private void routeNodes(final LayerInfo layer, final boolean source) {
    pathFactory.advance(layer.getIndex());

    for (ListCell index = layer.getNodes().firstCell(); index != null; index = index.succ()) {
      final Node3 element = (Node3) index.getInfo();

      nodeRouter.routeNode(graphContext, pathFactory, element, nodeInfoMap, this);
    }
  }

  /**
   * Sorts each node's edges with the comparator for that direction, then routes them in that
   * order. The edges are copied into an array first because routeEdgeSegments creates and removes
   * edges at these nodes, which would change the live edge list being walked.
   */
  private void routeEdges(final LayerInfo layer, final boolean source,
      final LayerInfo targetLayer) {
    if (source) {
      if (sourceComparator == null) {
        sourceComparator = new OutEdgeComparator(graphContext, pathFactory, nodeInfoMap);
      }

      for (ListCell index0 = layer.getNodes().firstCell(); index0 != null; index0 = index0
          .succ()) {
        final Node3 vNode = (Node3) index0.getInfo();

        vNode.sortOutEdges(sourceComparator);

        final Edge[] edges = new EdgeList(vNode.outEdges()).toEdgeArray();

        for (int index1 = 0; index1 < edges.length; index1++) {
          routeEdgeSegments(edges[index1], targetLayer, source);
        }
      }
    } else {
      if (targetComparator == null) {
        targetComparator = new InEdgeComparator(graphContext, pathFactory, nodeInfoMap);
      }

      for (ListCell index0 = layer.getNodes().firstCell(); index0 != null; index0 = index0
          .succ()) {
        final Node3 vNode = (Node3) index0.getInfo();

        vNode.sortInEdges(targetComparator);

        final Edge[] edges = new EdgeList(vNode.inEdges()).toEdgeArray();

        for (int index1 = 0; index1 < edges.length; index1++) {
          routeEdgeSegments(edges[index1], targetLayer, source);
        }
      }
    }
  }

  /**
   * A source of type 12 takes the lower port bound of its related node, type 13 the upper bound;
   * any other type gets a plain dummy node with the port derived from the edge.
   */
  private Node3 routeEdgeEnd(final LayerInfo layer, final Edge edge) {
    // determine source edge side
    final NodeData targetNodeInfo = (NodeData) infoMap.getObject(edge.source());

    if ((targetNodeInfo.getType() != 12)
        && (targetNodeInfo.getType() != 13)) {
      return createNodeFor(layer, edge);
    }
    final Node3 sourceNodeAlong = targetNodeInfo.getRelatedNode();

    return createNodeWithPort(layer, edge,
        ((targetNodeInfo.getType() == 12) ? portBounds
            .getLowerBound(sourceNodeAlong) : portBounds
            .getUpperBound(sourceNodeAlong)));
  }

  /**
   * Inserts a helper node for the edge into targetLayer. If either end's info has type 1, the edge
   * is rewired to stop at the helper node and a link edge covers the rest. If neither has, the
   * edge is replaced by two new edges through a port node or split node and then removed.
   */
  private void routeEdgeSegments(final Edge sourceEdge,
      final LayerInfo targetLayer, final boolean source) {
    // determine node type
    final NodeData sourceNodeInfo = (NodeData) infoMap.getObject(sourceEdge
        .source());
    final NodeData targetNodeInfo = (NodeData) infoMap.getObject(sourceEdge
        .target());

    final boolean sourceNode = sourceNodeInfo.getType() == 1;
    final boolean targetNode = targetNodeInfo.getType() == 1;

    // determine sides
    if (sourceNode && targetNode) {
      final Node3 splitNode = routeEdgeEnd(targetLayer, sourceNodeInfo
          .getEdge());

      final Node3 targetLink = sourceEdge.target();

      // Rewiring anchors the edge on its preceding out-edge, or on the following one when it is
      // first, so the edge stays in the same position in the source's sorted out-edge order.
      final Edge sourceSideEdge = sourceEdge.prevOutEdge();

      if (sourceSideEdge == null) {
        graphContext.changeEdgeAt(sourceEdge, sourceEdge.source(), sourceEdge.nextOutEdge(),
            1, splitNode, null, 0);

        if (Config.BLAZE_DEBUG) {
          graphContext.changeEdgeAt(sourceEdge, sourceEdge.source(),
              sourceSideEdge, 0, splitNode, null, 0);
        }
      } else {
        graphContext.changeEdgeAt(sourceEdge, sourceEdge.source(), sourceSideEdge, 0,
            splitNode, null, 0);
      }

      createLinkEdge(splitNode, targetLink, sourceEdge, false, false);

      if (!Config.BLAZE_DEBUG) {
        return;
      }
    }

    if (sourceNode && (!targetNode)) {
      final Node3 splitNode = routeEdgeEnd(targetLayer, sourceNodeInfo
          .getEdge());

      final Node3 sourceLink = sourceEdge.source();

      // Same anchoring for the in-edge order at the target, since here the source end is the one
      // that changes.
      final Edge targetSideEdge = sourceEdge.prevInEdge();

      if (targetSideEdge == null) {
        graphContext.changeEdgeAt(sourceEdge, splitNode, null, 0,
            sourceEdge.target(), sourceEdge.nextInEdge(), 1);

        if (Config.BLAZE_DEBUG) {
          graphContext.changeEdgeAt(sourceEdge, splitNode, null, 0,
              sourceEdge.target(), sourceEdge.prevInEdge(), 0);
        }
      } else {
        graphContext.changeEdgeAt(sourceEdge, splitNode, null, 0,
            sourceEdge.target(), targetSideEdge, 0);
      }

      createLinkEdge(sourceLink, splitNode, sourceEdge, false, false);

      if (!Config.BLAZE_DEBUG) {
        return;
      }
    }

    if (targetNode && (!sourceNode)) {
      final Node3 splitNode = routeEdgeEnd(targetLayer, targetNodeInfo
          .getEdge());

      final Node3 targetLink = sourceEdge.target();

      final Edge sourceSideEdge = sourceEdge.prevOutEdge();

      if (sourceSideEdge == null) {
        graphContext.changeEdgeAt(sourceEdge, sourceEdge.source(), sourceEdge.nextOutEdge(),
            1, splitNode, null, 0);

        if (Config.BLAZE_DEBUG) {
          graphContext.changeEdgeAt(sourceEdge, sourceEdge.source(),
              sourceSideEdge, 0, splitNode, null, 0);
        }
      } else {
        graphContext.changeEdgeAt(sourceEdge, sourceEdge.source(), sourceSideEdge, 0,
            splitNode, null, 0);
      }

      createLinkEdge(splitNode, targetLink, sourceEdge, false, false);

      if (!Config.BLAZE_DEBUG) {
        return;
      }
    }

    Node3 splitNode = null;
    Edge linkEdge = null;

    // An edge info of type 6 goes through a port node of the source's type with plain edges; the
    // port node is created unattached and must be added to the layer here.
    if (((Mapping) edgeDataMap.get(sourceEdge)).getType() == 6) {
      final Node3 valueNode = createPortNode(sourceNodeInfo.getRelatedNode(),
          targetLayer, sourceNodeInfo.getType());

      targetLayer.addNode(valueNode);

      createEdge(sourceEdge.source(), valueNode);
      createEdge(valueNode, sourceEdge.target());
    } else {
      splitNode = routeEdgeEnd(targetLayer, sourceEdge);

      // The source half keeps the original relative source point, and the target half below keeps
      // the original target point.
      linkEdge = createLinkEdge(sourceEdge.source(), splitNode, sourceEdge,
          true, false);

      // Moves the new source half into the original edge's slot among the source's out-edges
      // before that edge is removed, keeping the sorted order.
      graphContext.changeEdgeAt(linkEdge, linkEdge.source(), sourceEdge, 0, linkEdge
          .target(), null, 1);

      linkEdge = createLinkEdge(splitNode, sourceEdge.target(), sourceEdge,
          false, true);
    }

    graphContext.removeEdge(sourceEdge);
  }

  /**
   * Not supported: every call throws UnsupportedOperationException.
   */
  public Mapping getEdgeInfo(final Edge path) {
    throw new UnsupportedOperationException();
  }

  public Mapping getEdgeData(final Edge edge) {
    throw new UnsupportedOperationException();
  }

  /**
   * Picks the port item from the edge's source or target node, as the edge info's usesSource says,
   * and stores a dummy info with it.
   */
  public NodeData createNodeInfo(final Node3 node, final Edge edge) {
    final Mapping info = nodeInfoMap.getEdgeInfo(edge);

    final NodeData sourceInfo = nodeInfoMap
        .getNodeInfo(info.usesSource() ? edge.source() : edge.target());

    return createNodeInfoWithPort(node, edge, sourceInfo.getPortItem());
  }

  public NodeData createNodeInfoWithPort(final Node3 node,
      final Edge path, final SortableItem port) {
    final DummyNodeInfo info = new DummyNodeInfo(node, path, port);

    infoMap.setObject(node, info);

    return info;
  }

  /**
   * Collects the edge's port offsets, bend lists, port groups and style and picks one of four info
   * classes. No offsets and no bends gives SimpleEdgeInfo, or PortEdgeInfo if a port group exists.
   * Otherwise the choice is ConstraintEdgeInfo, or PortConstraintEdgeInfo with a port group.
   * Example: only a target group set gives PortEdgeInfo. The result replaces any earlier entry in
   * edgeDataMap.
   */
  public Mapping createEdgeInfo(final Edge edge) {
    Collection sourceShapeInfo = null;
    Collection targetShapeInfo = null;
    BooleanData sourceOffsetInfo = null;
    BooleanData targetOffsetInfo = null;
    Object sourcePortInfo = null;
    Object targetPortInfo = null;
    Object style = null;

    if (sourceOffsetProvider != null) {
      sourceOffsetInfo = (BooleanData) sourceOffsetProvider
          .get(edge);
    }

    if (targetOffsetProvider != null) {
      targetOffsetInfo = (BooleanData) targetOffsetProvider
          .get(edge);
    }

    if (sourceBendsProvider != null) {
      sourceShapeInfo = (Collection) sourceBendsProvider.get(edge);

      if (sourceShapeInfo != null) {
        // Copies the bend collection into a new ArrayList so that later edits to the info do not
        // change the provider's collection.
        sourceShapeInfo = new ArrayList(sourceShapeInfo);
      }
    }

    if (targetBendsProvider != null) {
      targetShapeInfo = (Collection) targetBendsProvider.get(edge);

      if (targetShapeInfo != null) {
        targetShapeInfo = new ArrayList(targetShapeInfo);
      }
    }

    if (sourcePortProvider != null) {
      sourcePortInfo = sourcePortProvider.get(edge);
    }

    if (targetPortProvider != null) {
      targetPortInfo = targetPortProvider.get(edge);
    }

    final DataProvider groupProvider = graphContext
        .getDataProvider(GroupingKeys.groupNodeKey);

    // drop bend and port data at group ends
    if (groupProvider != null) {
      if (groupProvider.getBool(edge.source())) {
        sourceShapeInfo = null;
        sourcePortInfo = null;
      }

      if (groupProvider.getBool(edge.target())) {
        targetShapeInfo = null;
        targetPortInfo = null;
      }
    }

    if (edgeStyleProvider != null) {
      final Object extra = edgeStyleProvider.get(edge);

      // A provider value that is not a Constraint is ignored, leaving the style null.
      if (extra instanceof Constraint) {
        style = (Constraint) extra;
      }
    }

    Mapping info = null;

    if ((sourceOffsetInfo == null) && (targetOffsetInfo == null)
        && (sourceShapeInfo == null) && (targetShapeInfo == null)) {
      if ((sourcePortInfo == null) && (targetPortInfo == null)) {
        info = new SimpleEdgeInfo((Constraint) style);
      } else {
        info = new PortEdgeInfo((Constraint) style, sourcePortInfo,
            targetPortInfo);
      }
    } else {
      if ((sourcePortInfo == null) && (targetPortInfo == null)) {
        info = new ConstraintEdgeInfo(edge, (Constraint) style, sourceOffsetInfo,
            sourceShapeInfo, targetOffsetInfo, targetShapeInfo,
            sourcePortInfo, targetPortInfo);
      } else {
        info = new PortConstraintEdgeInfo(edge, (Constraint) style,
            sourcePortInfo, targetPortInfo, sourceOffsetInfo,
            sourceShapeInfo, targetOffsetInfo, targetShapeInfo);
      }
    }

    edgeDataMap.set(edge, info);

    return info;
  }

  /**
   * Builds a normal node info from three optional providers; each value is kept only if it has the
   * expected type, and is null otherwise.
   */
  public NodeData createNodeStyle(final Node3 node) {
    SizeData sizeInfo = null;
    SortableItem portBoundsInfo = null;
    Style styleInfo = null;

    if (nodeShapeProvider != null) {
      final Object shapeInfo = nodeShapeProvider.get(node);

      if (shapeInfo instanceof SizeData) {
        sizeInfo = (SizeData) shapeInfo;
      }
    }

    if (portRangeProvider != null) {
      final Object portInfo = portRangeProvider.get(node);

      if (portInfo instanceof SortableItem) {
        portBoundsInfo = (SortableItem) portInfo;
      }
    }

    if (edgeAttrProvider != null) {
      final Object attrInfo = edgeAttrProvider.get(node);

      if (attrInfo instanceof Style) {
        styleInfo = (Style) attrInfo;
      }
    }

    final NodeData info = new NormalNodeInfo(sizeInfo, portBoundsInfo,
        styleInfo);

    infoMap.setObject(node, info);

    return info;
  }

  /**
   * createRectangleNode passes the rectangle's location in these two slots; translateNode later
   * compares the node's position against the stored x and y.
   */
  public NodeData createBendInfo(final Node3 node, final double width,
      final double height, final Edge[] incidentEdges) {
    final NodeData info = new BendNodeInfo(width, height, incidentEdges, null);

    infoMap.setObject(node, info);

    return info;
  }

  public NodeData createTransferInfo(final Node3 node,
      final Node3 terminalNode, final Edge edge) {
    return createTransferInfoWithPort(node, terminalNode, edge, null);
  }

  public NodeData createTransferInfoWithPort(final Node3 node,
      final Node3 terminalNode, final Edge edge, final SortableItem port) {
    final TransferNodeInfo info = new TransferNodeInfo(terminalNode, edge, port);

    infoMap.setObject(node, info);

    return info;
  }

  public NodeData createMergeInfo(final Node3 node,
      final Node3 terminalNode, final Edge sideEdge) {
    return createMergeInfoWithPort(node, terminalNode, sideEdge, null);
  }

  public NodeData createMergeInfoWithPort(final Node3 node,
      final Node3 terminalNode, final Edge sideEdge, final SortableItem port) {
    final MergeNodeInfo info = new MergeNodeInfo(terminalNode, sideEdge, port);

    infoMap.setObject(node, info);

    return info;
  }

  /**
   * With a terminal, the port item comes from the first edge's target node, otherwise from its
   * source node; the info goes into infoMap either way.
   */
  public NodeData createSpanInfo(final boolean hasTerminal,
      final Node3 node, final Edge sourceEdge,
      final Node3 terminalNode, final Edge targetEdge) {
    NodeData info = null;

    if (hasTerminal) {
      info = new SourceSpanInfo(sourceEdge, targetEdge, terminalNode,
          nodeInfoMap.getNodeInfo(sourceEdge.target()).getPortItem());

      if (!Config.BLAZE_DEBUG) {
        infoMap.setObject(node, info);

        return info;
      }
    }

    info = new TargetSpanInfo(sourceEdge, targetEdge, terminalNode,
        nodeInfoMap.getNodeInfo(sourceEdge.source()).getPortItem());

    infoMap.setObject(node, info);

    return info;
  }

  /**
   * Makes a 1 by 1 node, unlike the zero-size dummies, and registers it in the shift node's
   * port-node list. It is not added to any layer here. Types other than 12 and 13 get no port
   * bounds.
   */
  public Node3 createPortNode(final Node3 shiftNode,
      final LayerInfo crossing, final byte type) {
    final Node3 node = graphContext.createNode();
    graphContext.setSize(node, 1.0d, 1.0d);

    SortableItem portBoundsInfo = null;

    switch (type) {
      case 12:
        portBoundsInfo = portBounds.getLowerBound(shiftNode);
        break;
      case 13:
        portBoundsInfo = portBounds.getUpperBound(shiftNode);
        break;
      default:
        break;
    }

    final PortNodeInfo info = new PortNodeInfo(portBoundsInfo, shiftNode,
        crossing, type);
    infoMap.setObject(node, info);

    portBounds.getPortNodes(shiftNode).add(node);

    return node;
  }

  /**
   * Creates a 1 by 1 node with type 14 info that is not added to any layer.
   */
  public Node3 createEmptyNode() {
    final Node3 node = graphContext.createNode();
    graphContext.setSize(node, 1.0d, 1.0d);

    final EmptyNodeInfo info = new EmptyNodeInfo((byte) 14, null, null, null);
    infoMap.setObject(node, info);

    return node;
  }

  /**
   * A type 2 layer makes createValueInfo choose the leading variant for the node.
   */
  public Node3 createValueNode(final LayerInfo layer, final Object value) {
    final Node3 node = graphContext.createNode();
    graphContext.setSize(node, origin, origin);
    createValueInfo(node, value, layer.getType() == 2);
    layer.addNode(node);

    return node;
  }

  public NodeData createValueInfo(final Node3 node, final Object value,
      final boolean empty) {
    NodeData info = null;

    if (empty) {
      info = new LeadingValueInfo(node, value, null);

      if (!Config.BLAZE_DEBUG) {
        infoMap.setObject(node, info);

        return info;
      }
    }

    info = new Graphic(node, value, null);
    infoMap.setObject(node, info);

    return info;
  }

  /**
   * The port item is taken from the edge's source node info.
   */
  public NodeData createEdgeEndInfo(final Node3 node, final Edge edge) {
    final NodeData info = new EdgeEndInfo(edge, nodeInfoMap
        .getNodeInfo(edge.source()).getPortItem());

    infoMap.setObject(node, info);

    return info;
  }

  /**
   * Wraps whatever info the node has now; calling it twice nests one wrapper inside another.
   */
  public NodeData wrapNodeInfo(final Node3 node) {
    final WrappedNodeInfo info = new WrappedNodeInfo(node, (NodeData) infoMap
        .getObject(node));

    infoMap.setObject(node, info);

    return info;
  }

  /**
   * Every edge made here gets a PlainEdgeInfo, with no style or port data.
   */
  public Edge createEdge(final Node3 source, final Node3 target) {
    final Edge edge = graphContext.createEdge(source, target);

    final PlainEdgeInfo info = new PlainEdgeInfo();

    edgeDataMap.set(edge, info);

    return edge;
  }

  /**
   * Creates a zero-size node in crossing for the edge leaving shiftNode. Its port item comes from
   * the far end node's info, or from the port-range provider when that node has no NodeData.
   */
  public Node3 createNodeAlong(final Node3 shiftNode,
      final Object value, final LayerInfo crossing, final Edge sourceEdge) {
    final Node3 terminalNode = sourceEdge.opposite(shiftNode);

    SortableItem pBounds = null;

    if (infoMap.getObject(terminalNode) instanceof NodeData) {
      pBounds = ((NodeData) infoMap.getObject(terminalNode))
          .getPortItem();
    } else {
      if (portRangeProvider.get(terminalNode) instanceof SortableItem) {
        pBounds = (SortableItem) portRangeProvider
            .get(terminalNode);
      }
    }

    final SortableItem thisBounds = portBounds.getLowerBound(shiftNode);
    final SortableItem thatBounds = portBounds.getUpperBound(shiftNode);

    // clamp the terminal's port item into the shift node's range
    if ((thisBounds != null) && (thatBounds != null)) {
      if (pBounds != null) {
        pBounds = (thisBounds.compareTo(pBounds) > 0) ? thisBounds : pBounds;
        pBounds = (thatBounds.compareTo(pBounds) < 0) ? thatBounds : pBounds;

        if (Config.BLAZE_DEBUG) {
          pBounds = thisBounds;
        }
      } else {
        pBounds = thisBounds;
      }
    } else {
      pBounds = null;
    }

    final Node3 node = graphContext.createNode();

    graphContext.setSize(node, 0.0d, 0.0d);

    final AlongNodeInfo info = new AlongNodeInfo(pBounds, shiftNode, crossing,
        sourceEdge);

    infoMap.setObject(node, info);

    crossing.addNode(node);

    return node;
  }

  /**
   * Creates an edge that stands for part of sourceEdge. hasSource copies the original relative
   * source point, and hasTarget copies the target point. When the flag is off, hasSource decides
   * and hasTarget is ignored. With neither set, a plain LinkEdgeInfo is stored.
   */
  public Edge createLinkEdge(final Node3 source, final Node3 target,
      final Edge sourceEdge, final boolean hasSource, final boolean hasTarget) {
    final Edge edge = graphContext.createEdge(source, target);

    LinkEdgeInfo info = null;
    final Mapping thisInfo = nodeInfoMap.getEdgeInfo(sourceEdge);

    if (hasSource) {
      info = new SourceLinkInfo(sourceEdge, thisInfo);

      graphContext.setSourcePointRel(edge, graphContext.getSourcePointRel(sourceEdge));

      if (!Config.BLAZE_DEBUG) {
        edgeDataMap.set(edge, info);

        return edge;
      }
    }

    if (hasTarget) {
      info = new TargetLinkInfo(sourceEdge, thisInfo);

      graphContext.setTargetPointRel(edge, graphContext.getTargetPointRel(sourceEdge));

      if (!Config.BLAZE_DEBUG) {
        edgeDataMap.set(edge, info);

        return edge;
      }
    }

    info = new LinkEdgeInfo(sourceEdge, thisInfo);

    edgeDataMap.set(edge, info);

    return edge;
  }

  /**
   * Like createLinkEdge but for a piece running against the original direction: the new source
   * point takes the original's target point and vice versa, and the plain case is marked reversed.
   */
  public Edge createLinkEdgeMirrored(final Node3 source,
      final Node3 target, final Edge sourceEdge, final boolean hasSource,
      final boolean hasTarget) {
    final Edge edge = graphContext.createEdge(source, target);

    LinkEdgeInfo info = null;
    final Mapping thisInfo = nodeInfoMap.getEdgeInfo(sourceEdge);

    if (hasSource) {
      info = new MirroredSourceLinkInfo(sourceEdge, thisInfo);

      graphContext.setSourcePointRel(edge, graphContext.getTargetPointRel(sourceEdge));

      if (!Config.BLAZE_DEBUG) {
        edgeDataMap.set(edge, info);

        return edge;
      }
    }

    if (hasTarget) {
      info = new MirroredTargetLinkInfo(sourceEdge, thisInfo);

      graphContext.setTargetPointRel(edge, graphContext.getSourcePointRel(sourceEdge));

      if (!Config.BLAZE_DEBUG) {
        edgeDataMap.set(edge, info);

        return edge;
      }
    }

    info = new LinkEdgeInfo(sourceEdge, thisInfo);
    info.setReversed(true);

    edgeDataMap.set(edge, info);

    return edge;
  }

  /**
   * Both end nodes must have NodeData in infoMap for their keys; the style is taken from
   * inputEdge's info only when inputEdge is given.
   */
  public Edge createPairEdge(final Node3 source, final Node3 target,
      final Edge inputEdge) {
    final Edge edge = graphContext.createEdge(source, target);

    final NodeData sourceInfo = (NodeData) infoMap.getObject(source);
    final NodeData targetInfo = (NodeData) infoMap.getObject(target);

    final PairEdgeInfo info = new PairEdgeInfo(sourceInfo.getKey(),
        targetInfo.getKey(), inputEdge, (inputEdge != null) ? nodeInfoMap
            .getEdgeInfo(inputEdge).getStyle() : null);

    edgeDataMap.set(edge, info);

    return edge;
  }

  /**
   * Both end infos must be EdgeHolderInfo; the edge is also added to the layer recorded by the
   * target's info.
   */
  public void attachEdge(final Edge edge) {
    ((EdgeHolderInfo) infoMap.getObject(edge.source())).addEdge(edge);

    final EdgeHolderInfo info = (EdgeHolderInfo) infoMap.getObject(edge.target());

    info.addEdge(edge);

    pathFactory.get(info.getLayerIndex()).addEdge(edge);
  }

  /**
   * Inserts a zero-size split node between shiftNode and the rest of the path. The new short edge
   * takes over the path's relative end point at shiftNode, and the path's end there is reset to
   * the origin and moved to the split node. Returns the short edge, and the split node gets span
   * info and joins the layer.
   */
  public Edge splitEdgeAtNode(final LayerInfo layer, final Edge path,
      final Node3 shiftNode) {
    boolean source = path.source() == shiftNode;
    final Node3 splitNode = graphContext.createNode();
    graphContext.setSize(splitNode, origin, origin);

    Edge edge = null;
    LinkEdgeInfo info = null;

    if (source) {
      edge = graphContext.createEdge(shiftNode, splitNode);

      graphContext.setSourcePointRel(edge, graphContext.getSourcePointRel(path));

      graphContext.setSourcePointRel(path, Point2.ORIGIN);

      graphContext.changeEdge(path, splitNode, path.target());

      info = new SourceLinkInfo(path, nodeInfoMap.getEdgeInfo(path));

      if (!Config.BLAZE_DEBUG) {
        edgeDataMap.set(edge, info);

        createSpanInfo(source, splitNode, path, shiftNode, edge);

        layer.addNode(splitNode);

        return edge;
      }
    }

    edge = graphContext.createEdge(splitNode, shiftNode);

    graphContext.setTargetPointRel(edge, graphContext.getTargetPointRel(path));

    graphContext.setTargetPointRel(path, Point2.ORIGIN);

    graphContext.changeEdge(path, path.source(), splitNode);

    info = new TargetLinkInfo(path, nodeInfoMap.getEdgeInfo(path));

    edgeDataMap.set(edge, info);

    createSpanInfo(source, splitNode, path, shiftNode, edge);

    // add split node to layer
    layer.addNode(splitNode);

    return edge;
  }

  /**
   * Removes a helper node at one end of the edge and merges the edge into its neighbour. If the
   * original edge's source is now this edge's target, the edge is merged into the target's
   * following edge. Otherwise it is merged into the source's preceding edge. The helper node is
   * removed and the merged edge is returned.
   */
  public Edge reverseEdge(Edge edge) {
    final BendList localBends = graphContext.getBends(edge);

    if (nodeInfoMap.getEdgeInfo(edge).getOriginalEdge().source() == edge.target()) {
      final Node3 source = edge.target();
      final Node3 target = edge.source();

      // put this edge's bends in front of the following edge's bends
      graphContext.setSourcePointRel(source.firstOutEdge(), graphContext.getSourcePointRel(edge));

      final BendList sideBends = graphContext.getBends(source.firstOutEdge());

      // Adds one zero point per local bend to make room. The next loop shifts the old bends up,
      // and the last copies the local bends to the front. Example: local [A,B], following [C]
      // gives [C,0,0], then [C,0,C], then [A,B,C].
      for (int index = 0; index < localBends.getSide(); index++) {
        sideBends.setOffset(origin, origin);

        if (index >= localBends.getSide() - 1) {
          break;
        }
      }

      for (int index = sideBends.getSide() - 1; index >= localBends.getSide(); index--) {
        final Point2 bend = sideBends.getPoint(index
            - localBends.getSide());

        sideBends.setPoint(index, bend.x, bend.y);

        if (index <= 0) {
          break;
        }
      }

      for (int index = 0; index < localBends.getSide(); index++) {
        final Point2 bend = localBends.getPoint(index);

        sideBends.setPoint(index, bend.x, bend.y);

        if (index >= localBends.getSide() - 1) {
          break;
        }
      }

      edge = source.firstOutEdge();

      graphContext.changeEdge(edge, target, source.firstOutEdge().target());

      graphContext.removeNode(source);

      return edge;
    }
    final Node3 source = edge.source();
    final Node3 target = edge.target();

    // append this edge's bends to the preceding edge
    graphContext.setTargetPointRel(source.firstInEdge(), graphContext.getTargetPointRel(edge));

    final BendList sideBends = graphContext.getBends(source.firstInEdge());

    // The local bends come after the preceding edge's own bends, keeping the path order from
    // source to target.
    for (int index = 0; index < localBends.getSide(); index++) {
      final Point2 bend = localBends.getPoint(index);

      sideBends.setOffset(bend.x, bend.y);

      if (index >= localBends.getSide() - 1) {
        break;
      }
    }

    edge = source.firstInEdge();

    graphContext.changeEdge(edge, source.firstInEdge().source(), target);

    graphContext.removeNode(source);

    return edge;
  }

  /**
   * Replaces the path by two halves through a new zero-size node: the first keeps the path's
   * source point, the second its target point. The path is removed last because both halves read
   * its info and points.
   */
  public Node3 createSplitNode(final LayerInfo layer, final Edge path) {
    final Node3 splitNode = graphContext.createNode();
    graphContext.setSize(splitNode, origin, origin);

    // build source half
    Edge edge = graphContext.createEdge(path.source(), splitNode);

    graphContext.setSourcePointRel(edge, graphContext.getSourcePointRel(path));

    SourceLinkInfo info = new SourceLinkInfo(path, nodeInfoMap
        .getEdgeInfo(path));

    edgeDataMap.set(edge, info);

    // build target half
    edge = graphContext.createEdge(splitNode, path.target());

    graphContext.setTargetPointRel(edge, graphContext.getTargetPointRel(path));

    TargetLinkInfo oinfo = new TargetLinkInfo(path, nodeInfoMap
        .getEdgeInfo(path));

    edgeDataMap.set(edge, oinfo);

    createEdgeEndInfo(splitNode, path);

    layer.addNode(splitNode);

    graphContext.removeEdge(path);

    return splitNode;
  }

  /**
   * Restores the composite edge recorded in shiftNode's info. Any end node that has left the graph
   * is put back at the center of its matching neighbour. The bends are rebuilt from the incoming
   * edge's bends, then shiftNode's center, then the outgoing edge's bends, so the old list is
   * cleared first. shiftNode is removed at the end.
   */
  public Edge mergeEdges(final Node3 shiftNode) {
    final Edge composite = ((NodeData) nodeInfoMap.getNodeInfo(shiftNode))
        .getEdge();

    if (composite.source().getGraph() == null) {
      graphContext.reInsertNode(composite.source());

      graphContext.setCenter(composite.source(), graphContext.getCenter(shiftNode
          .firstInEdge().source()));
    }

    if (composite.target().getGraph() == null) {
      graphContext.reInsertNode(composite.target());

      graphContext.setCenter(composite.target(), graphContext.getCenter(shiftNode
          .firstOutEdge().target()));
    }

    graphContext.reInsertEdge(composite);

    final BendList sideBends = graphContext.getBends(composite);
    sideBends.clear();

    final Edge transfer = shiftNode.firstInEdge();

    // take over the source point of the incoming edge
    graphContext.setSourcePointRel(composite, graphContext.getSourcePointRel(transfer));

    final BendList transferBends = graphContext.getBends(transfer);

    Point2 bend = null;

    for (int index = 0; index < transferBends.getSide(); index++) {
      bend = transferBends.getPoint(index);

      sideBends.setOffset(bend.x, bend.y);
    }

    bend = graphContext.getCenter(shiftNode);

    sideBends.setOffset(bend.x, bend.y);

    // transfer composite bends
    final Edge flip = shiftNode.firstOutEdge();
    final BendList flipBends = graphContext.getBends(flip);

    for (int index = 0; index < flipBends.getSide(); index++) {
      bend = flipBends.getPoint(index);

      sideBends.setOffset(bend.x, bend.y);
    }

    graphContext.setTargetPointRel(composite, graphContext.getTargetPointRel(flip));

    graphContext.removeNode(shiftNode);

    return flip;
  }

  /**
   * Replaces the edge's info with a version configured for one end. A SplittableEdgeInfo
   * configures itself. Any other non-null info is rebuilt as PortConstraintEdgeInfo with its data
   * kept. With no info, a ConstraintEdgeInfo is built with the provider's style or a new
   * Constraint, and config on the chosen side. A warning is printed to standard error unless the
   * splittable case returns first.
   */
  public Mapping wrapEdgeInfo(final Edge edge, final boolean source,
      final BooleanData config) {
    // get existed mapping
    Mapping info = (Mapping) edgeDataMap.get(edge);

    if (info instanceof SplittableEdgeInfo) {
      info = ((SplittableEdgeInfo) info).configure(source, config);

      if (!Config.BLAZE_DEBUG) {
        edgeDataMap.set(edge, info);

        return info;
      }
    }

    // failed to build up mapping
    System.err.println("warning : unidentified edge type " + info + " for "
        + edge);

    if (info != null) {
      info = new PortConstraintEdgeInfo(edge, info.getStyle(), info.getSourcePort(),
          info.getTargetPort(), info.getSourceOffset(), info.getSourceBends(),
          info.getTargetOffset(), info.getTargetBends());

      if (!Config.BLAZE_DEBUG) {
        edgeDataMap.set(edge, info);

        return info;
      }
    }

    if ((edgeStyleProvider != null)
        && (edgeStyleProvider.get(edge) instanceof Constraint)) {
      info = new ConstraintEdgeInfo(edge, (Constraint) edgeStyleProvider
          .get(edge), source ? config : null, null, source ? null : config,
          null);

      if (!Config.BLAZE_DEBUG) {
        edgeDataMap.set(edge, info);

        return info;
      }
    }

    info = new ConstraintEdgeInfo(edge, new Constraint(),
        source ? config : null, null, source ? null : config, null);

    edgeDataMap.set(edge, info);

    return info;
  }

  /**
   * Keeps the existing style, offsets and bends but sets the two port values to port and slot; the
   * edge must already have a Mapping.
   */
  public Mapping replaceEdgeInfo(final Edge edge, final Object port,
      final Object slot) {
    final Mapping info = (Mapping) edgeDataMap.get(edge);
    final PortConstraintEdgeInfo nInfo = new PortConstraintEdgeInfo(edge, info.getStyle(),
        port, slot, info.getSourceOffset(), info.getSourceBends(),
        info.getTargetOffset(), info.getTargetBends());

    edgeDataMap.set(edge, nInfo);

    return nInfo;
  }

  /**
   * Creates a node covering the rectangle in the layer and stores the rectangle's location and the
   * given paths in its bend info, for translateNode.
   */
  public Node3 createRectangleNode(final LayerInfo layer,
      final Rectangle2D.Double r2d, final Edge[] paths) {
    final Node3 node = graphContext.createNode();
    graphContext.setSize(node, r2d.width, r2d.height);
    graphContext.setLocation(node, r2d.x, r2d.y);

    createBendInfo(node, r2d.x, r2d.y, paths);

    layer.addNode(node);

    return node;
  }

  /**
   * Moves the bends of the recorded paths by however far the node moved since createRectangleNode,
   * then removes the node. Example: stored (10,20), node now at (15,18) shifts each bend by
   * (5,-2).
   */
  public void translateNode(final Node3 node) {
    // read bend info stored
    final BendNodeInfo bendInfo = (BendNodeInfo) infoMap.getObject(node);

    final LayerInfo layer = pathFactory.get(bendInfo.getLayerIndex());

    final NodeBounds bounds = graphContext.getLayout(node);

    final double deltaX = bounds.getX() - bendInfo.x;
    final double deltaY = bounds.getY() - bendInfo.y;

    for (int index = 0; index < bendInfo.edges.length; index++) {
      final Edge path = bendInfo.edges[index];

      // translate path bend as node
      final BendList bends = graphContext.getBends(path);

      for (int row = 0; row < bends.getSide(); row++) {
        final Point2 bend = bends.getPoint(row);

        bends.setPoint(row, (bend.x + deltaX),
            (bend.y + deltaY));

        if (Config.BLAZE_DEBUG) {
          break;
        }
      }

      if (Config.BLAZE_DEBUG) {
        break;
      }
    }

    layer.removeNode(node);
    graphContext.removeNode(node);
  }

  /**
   * The edge's current info must be a SplittableEdgeInfo, or the cast fails; it is wrapped in a
   * SplitEdgeInfo that replaces it in edgeDataMap.
   */
  public void markEdgeInfo(final Edge edge) {
    // get existed mapping
    final SplittableEdgeInfo info = (SplittableEdgeInfo) edgeDataMap.get(edge);

    // mark splittable entity
    final SplitEdgeInfo nInfo = new SplitEdgeInfo(info);

    // update entity map
    edgeDataMap.set(edge, nInfo);
  }
}
