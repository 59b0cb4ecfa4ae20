package app.curve.segment;

import app.centrality.IndependentSets;
import graph.centrality.PathLengths;
import app.geom.Box2;
import app.geom.Point2;
import app.layout.LayoutGraph;
import app.layout.align2.LayoutKeys;
import app.linked.ChainList;
import app.linked.Cursor2;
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
import graph.transform.DataFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Assigns the x-coordinates of the nodes of a layered drawing by building an auxiliary
 * constraint network and solving it.
 */
public class IncrementalPlacer implements LayerAlgorithm {
  /**
   * Minimum horizontal room per port that placeNodeLabels demands before it uses a port as a fixed
   * point: with one port already waiting to its left, the distance to the previous fixed point
   * must exceed 6.
   */
  private final static double spacingFactor = 3.0;
  /**
   * Upper bound on the largest network weight. When the biggest weight exceeds it, layout divides
   * every weight of at least scaleThreshold by maxCost / 19000 and adds scaleThreshold back.
   */
  private final static int maxCoordinate = 20000;
  /**
   * Weights below this value are left untouched by that rescaling, so small ordering weights such
   * as 0, 1 or bendCost keep their exact values.
   */
  private final static int scaleThreshold = 1000;
  private LayoutContext context;
  /**
   * Straightness cost of an unmarked edge whose ends are both leaf nodes when lanes exist;
   * longEdgeCost takes its place when no node carries lane data.
   */
  private int shortEdgeCost = 800;
  private int longEdgeCost = 16000;
  /**
   * Weight of both arcs that tie each connector's anchor to the shared aux_m node when
   * balanceAlignment is on.
   */
  private int maxEdgeCost = 32000;
  /**
   * Base straightness cost of an edge; the middle edge of an odd fan gets four times this amount
   * added, once for an odd out-fan at its source and once for an odd in-fan at its target.
   */
  private int bendCost = 40;
  /**
   * Multiplier that turns a lane's tightness into the weight of the network edge spanning that
   * lane; for example, tightness 0.25 gives weight 4000.
   */
  private int scaleFactor = 16000;
  /**
   * Fixed-point factor: every distance is multiplied by 2520 and stored as an int before solving,
   * and solved positions are multiplied by 1/2520, or 1/5040 for the summed compact solutions, to
   * return to layout units.
   */
  private final static int unitScale = 2520;
  /**
   * Lookup of the layout call in progress, set when layout starts and reset to null at its end;
   * edgeGap, selectEdges and getModel read it, so they only see data during a layout run.
   */
  private ElementLookup layoutInfo;
  /**
   * Vertical ratio used by nodeOffset for nodes without an alignment; 0.5 centers a node inside
   * its layer's span.
   */
  private double defaultRatio = 0.5d;
  private boolean compactMode;
  /**
   * Layer height that maxLabelHeight reports when no node of the layer has an alignment.
   */
  private double defaultSpan = 0.0d;
  /**
   * Factor multiplied into the straightness cost of each edge whose ends lie in two different
   * assigned lanes. The default 0 turns that cost into 0, so such edges get no pulling auxiliary
   * node.
   */
  private double compressionRatio = 0.0d;
  /**
   * When true and the graph has connectors, layout ties each connector to its current x through
   * aux_m and later shifts the solution so connectors keep those coordinates.
   */
  private boolean balanceAlignment = true;
  /**
   * Lets placeNodes use connector-based vertical placement as soon as any node qualifies as a
   * connector under the pre-check.
   */
  private boolean alignNodes = true;
  /**
   * Enables three things in layout: freeing the edges of leaf nodes in connector layers, a zero
   * gap between two connectors in edgeGap, and the repair of connector positions in
   * adjustPositions.
   */
  private boolean optimizeOrder = true;
  /**
   * Budget in milliseconds; each solver call receives what remains of it after the time already
   * spent in layout.
   */
  private long timeLimit = Long.MAX_VALUE;

  /**
   * Span edges between the begin and end representatives of an associated node get weight 1 in
   * this mode.
   */
  public static final int MODE_PRIMARY = 0;
  /**
   * Span edges get twice the summed weight of all other network edges in this mode, so together
   * they outweigh everything else.
   */
  public static final int MODE_SECONDARY = 1;
  private int mode = MODE_PRIMARY;

  /**
   * Together with a time limit above the edge count, decides whether layout marks all pairwise
   * crossings and adds start weights to a conflict-free subset of each layer's edges.
   */
  private boolean enabled = true;

  /**
   * When true the edge from the left to the right outer border gets weight 100000000 instead of 1.
   */
  private boolean fixedOrder = false;

  /**
   * When true every edge is marked, and the cost of each edge is further scaled by how many layers
   * its original edge spans.
   */
  private boolean incremental = false;

  /**
   * When true the non-compact path redistributes port offsets along each node side after positions
   * are set.
   */
  private boolean compactEdges = false;

  public boolean getEnabled() {
    return enabled;
  }

  public void setEnabled(boolean value) {
    enabled = value;
  }

  public boolean getFixedOrder() {
    return fixedOrder;
  }

  public void setFixedOrder(boolean fixedOrder) {
    this.fixedOrder = fixedOrder;
  }

  public boolean getCompactEdges() {
    return compactEdges;
  }

  public void setCompactEdges(boolean compactEdges) {
    this.compactEdges = compactEdges;
  }

  public int getMode() {
    return mode;
  }

  /**
   * Any int is accepted; layout only tests for MODE_SECONDARY, so every other value behaves like
   * MODE_PRIMARY.
   */
  public void setMode(int mode) {
    this.mode = mode;
  }

  public boolean getOptimizeOrder() {
    return optimizeOrder;
  }

  public void setOptimizeOrder(boolean enable) {
    optimizeOrder = enable;
  }

  boolean getBalanceAlignment() {
    return balanceAlignment;
  }

  void setBalanceAlignment(boolean value) {
    balanceAlignment = value;
  }

  public boolean getAlignNodes() {
    return alignNodes;
  }

  public void setAlignNodes(boolean value) {
    this.alignNodes = value;
  }

  public long getTimeLimit() {
    return timeLimit;
  }

  /**
   * Sets the time limit, in milliseconds, that is handed to the position solver.
   *
   * @param timeLimit the time limit in milliseconds.
   */
  public void setTimeLimit(long timeLimit) {
    this.timeLimit = timeLimit;
  }

  /**
   * Sets the factor applied to the cost of edges that connect nodes of different lanes.
   * @param ratio a value between 0 and 1.
   * @throws IllegalArgumentException if ratio is below 0 or above 1
   */
  public void setCompressionRatio(double ratio) {
    if (ratio < 0 || ratio > 1) {
      throw new IllegalArgumentException();
    }
    compressionRatio = ratio;
  }

  /**
   * Returns the compression ratio.
   * @return the factor applied to the cost of edges between different lanes
   */
  public double getCompressionRatio() {
    return compressionRatio;
  }

  /**
   * Specifies whether the compact arrangement of nodes will be used.
   * @param enabled true to use the compact arrangement
   */
  public void setCompactMode(boolean enabled) {
    this.compactMode = enabled;
  }

  /**
   * Specifies whether the compact arrangement of nodes is used.
   * @return if the compact arrangement of nodes is used or not
   */
  public boolean getCompactMode() {
    return compactMode;
  }

  /**
   * A leaf node has zero width and type 1; layout lets chains of such nodes share one network
   * anchor and prices the edges between them differently. The cast requires the node to belong to
   * a LayoutGraph.
   */
  private static boolean isLeafNode(ElementLookup info, Node3 node) {
    return ((LayoutGraph) node.getGraph()).getWidth(node) == 0.0 &&
        info.getNodeInfo(node).getType() == 1;
  }

  /**
   * Types 12 and 13 are the special nodes: layout gives all type-12 nodes of one associated node a
   * shared begin representative and the others a shared end representative.
   */
  private static boolean isSpecialNode(ElementLookup info, Node3 node) {
    byte type = info.getNodeInfo(node).getType();
    return type == 12 || type == 13;
  }

  /**
   * Marks the incoming edges of each layer whose source lies outside the range
   * reserved by the nodes to their left.
   */
  private void markCrossingEdges(SegmentView layers, ElementLookup info, EdgeMap usel, int[] rank) {
    // Scans each layer from the second one on, left to right. A node becomes a checkpoint when it
    // is a leaf whose only in-edge comes from a leaf, or when it is the layer's last node; its
    // bound er is the rank of that leaf predecessor, or the size of the previous layer for the
    // last node. Every node since the previous checkpoint then has each in-edge checked, and an
    // edge whose source rank falls outside max_pos..er is marked.
    for (int i = 1, n = layers.size(); i < n; i++) {
      int max_pos = -1;
      int max_r = 0;
      int r = 0;
      ListCell nc2 = layers.getLayer(i).getNodes().firstCell();
      for (ListCell nc = nc2; nc != null; nc = nc.succ(), r++) {
        final Node3 v = (Node3) nc.getInfo();
        Node3 m = null;
        boolean b = false;
        if (v.inDegree() == 1) {
          m = v.firstInEdge().source();
          if (isLeafNode(info, m) && isLeafNode(info, v)) {
            b = true;
          }
        }
        if (r != layers.getLayer(i).getNodes().size() - 1 && !b) {
          continue;
        }
        // Example: with 5 nodes in the previous layer and a checkpoint whose predecessor has rank
        // 2, earlier nodes may only use sources of rank 0 to 2; at the final node the range is 2
        // to 5, so a source of rank 1 there is marked.
        int er = b ? rank[m.index()] : layers.getLayer(i - 1).getNodes().size();
        // look at the incoming edges of all nodes up to the current one
        // and mark them if they are out of order.
        for (; max_r <= r; max_r++) {
          final Node3 u = (Node3) nc2.getInfo();
          for (Edge e = u.firstInEdge(); e != null; e = e.nextInEdge()) {
            int er2 = rank[e.source().index()];
            if (er2 < max_pos || er2 > er) {
              usel.setBool(e, true);
            }
          }
          nc2 = nc2.succ();
        }
        // Raising the lower bound keeps later edges from reaching left of a checkpoint's
        // predecessor.
        max_pos = Math.max(max_pos, er);
      }
    }
  }

  /**
   * Mark all edges that cross with another edge for each pair of adjacent layers.
   */
  private void markPairCrossings(SegmentView layers, ElementLookup info, EdgeMap usel) {
    // Compares every pair of edges entering a layer, which is quadratic in their number;
    // areCrossing throws unless both sources share a layer index and both targets do.
    for (int i = 1, n = layers.size(); i < n; i++) {
      EdgeList list = new EdgeList();
      for (NodeCursor nc = layers.getLayer(i).getNodes().nodes(); nc.ok(); nc.next()) {
        list.addAll(nc.node().inEdges());
      }
      Edge[] edges = list.toEdgeArray();
      for (int j = 0; j < edges.length; j++) {
        Edge e1 = edges[j];
        for (int k = j + 1; k < edges.length; k++) {
          Edge e2 = edges[k];
          if (areCrossing(e1, e2, info)) {
            usel.setBool(e1, true);
            usel.setBool(e2, true);
          }
        }
      }
    }
  }

  /**
   * Like markCrossingEdges, but uses special nodes as reference points and marks the
   * edges in both maps.
   */
  private void markCrossingPairs(SegmentView layers,
                                 ElementLookup info,
                                 EdgeMap usel,
                                 EdgeMap uself,
                                 int[] rank) {
    // Same checkpoint scan as markCrossingEdges, except that a checkpoint is any type-12 or
    // type-13 node with a single in-edge, regardless of leaf status, and marked edges go into both
    // maps.
    for (int i = 1, n = layers.size(); i < n; i++) {
      int max_pos = -1;
      int max_r = 0;
      int r = 0;
      ListCell nc2 = layers.getLayer(i).getNodes().firstCell();
      for (ListCell nc = nc2; nc != null; nc = nc.succ(), r++) {
        final Node3 v = (Node3) nc.getInfo();
        info.getNodeInfo(v);
        Node3 m = null;
        boolean b = false;
        if (v.inDegree() == 1) {
          m = v.firstInEdge().source();
          if (isSpecialNode(info, v)) {
            b = true;
          }
        }
        if (r != layers.getLayer(i).getNodes().size() - 1 && !b) {
          continue;
        }
        int er = b ? rank[m.index()] : layers.getLayer(i - 1).getNodes().size();
        for (; max_r <= r; max_r++) {
          final Node3 u = (Node3) nc2.getInfo();
          for (Edge e = u.firstInEdge(); e != null; e = e.nextInEdge()) {
            int er2 = rank[e.source().index()];
            if (er2 < max_pos || er2 > er) {
              usel.setBool(e, true);
              uself.setBool(e, true);
            }
          }
          nc2 = nc2.succ();
        }
        max_pos = Math.max(max_pos, er);
      }
    }
  }

  /**
   * Calculates the vertical node positions of all layers.
   */
  public void placeNodes(LayoutGraph graph, ElementLookup info,
                         SegmentView layers) {
    // Connector placement is chosen as soon as one node anywhere in the graph passes the pre-check
    // (connector kind 6 or 4); otherwise placeLayers stacks every layer.
    if (alignNodes) {
      boolean b = false;
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        if (isConnector(graph, info, nc.node(), true)) {
          b = true;
          break;
        }
      }
      if (b) {
        placeWithSlack(layers, graph, info);
        return;
      }
    }
    placeLayers(layers, graph, info);
  }

  private void placeLayers(SegmentView layers, LayoutGraph graph, ElementLookup info) {
    // Layers are stacked without gaps, each as tall as its tallest node or its largest alignment
    // height; with heights 30 and 50, layer 0 starts at 0 and layer 1 at 30.
    double top_area = 0;
    for (int i = 0; i < layers.size(); i++) {
      LayerInfo l = layers.getLayer(i);
      double delta_y = Math.max(maxLabelHeight(graph, info, l), maxNodeSpan(graph, l.getNodes()));
      placeRow(graph, info, i, l.getNodes(), delta_y, top_area);
      top_area += delta_y;
    }
  }

  /**
   * Returns 0 for an empty layer, since delta starts at 0.
   */
  private double maxNodeSpan(LayoutGraph graph, ChainList l) {
    double delta = 0;
    for (ListCell nc = l.firstCell(); nc != null; nc = nc.succ()) {
      delta = Math.max(delta, graph.getHeight((Node3) nc.getInfo()));
    }
    return delta;
  }

  /**
   * Places each node's top at top_area + ratio * (span - height) and its center half a height
   * below, keeping the x-center. With span 50, height 20 and ratio 0.5, the top lies 15 below
   * top_area and the center 25 below.
   */
  private void placeRow(LayoutGraph graph, ElementLookup info, int index, ChainList l, double span, double top_area) {
    for (ListCell nc = l.firstCell(); nc != null; nc = nc.succ()) {
      final Node3 v = (Node3) nc.getInfo();
      double w = graph.getHeight((Node3) nc.getInfo());
      double x = top_area + nodeOffset(graph, info, v, index, span) * (span - w);
      graph.setCenter(v, graph.getCenterX(v), x + w * 0.5);
    }
  }

  private void placeNodeInRow(LayoutGraph graph, ElementLookup info,
                              int index, Node3 v, ChainList l, double span,
                              double top_area) {
    // vw is the y used for nodes without height; until the scan reaches the reference connector it
    // is that connector's own center y.
    double vw = graph.getCenterY(v);
    ListCell ncv_save = l.firstCell();
    // Finds the cell of the reference connector v; afterwards ncv_save moves from connector to
    // connector as the scan passes them.
    while (ncv_save != null && !ncv_save.getInfo().equals(v)) {
      ncv_save = ncv_save.succ();
    }
    for (ListCell nc = l.firstCell(); nc != null; nc = nc.succ()) {
      // When the scan reaches the current reference, vw becomes the midpoint between it and the
      // next pre-check connector to its right, or its own y when none follows, and that next
      // connector becomes the new reference.
      if (nc == ncv_save) {
        ListCell ncv = nc;
        // find the next connector to the right of the current reference
        ncv_save = ncv_save.succ();
        while (ncv_save != null) {
          if (isConnector(graph, info, (Node3) ncv_save.getInfo(), true)) {
            break;
          }
          ncv_save = ncv_save.succ();
        }
        if (ncv_save == null) {
          vw = graph.getCenterY((Node3) ncv.getInfo());
        } else {
          vw = 0.5 * (graph.getCenterY((Node3) ncv_save.getInfo())
              + graph.getCenterY((Node3) ncv.getInfo()));
        }
      }
      final Node3 w = (Node3) nc.getInfo();
      if (isConnector(graph, info, w, true)) {
        // Connectors keep both coordinates, since setCenter receives their current values.
        graph.setCenter(w, graph.getCenterX(w), graph.getCenterY(w));
      } else {
        double span_temp = graph.getHeight((Node3) nc.getInfo());
        double w_off = nodeOffset(graph, info, w, index, span);
        double y;
        // Any node shorter than one unit counts as having no height here.
        if (span_temp < 1.0) {
          // nodes without height are placed at the height of the connectors
          y = vw;
        } else {
          y = top_area + w_off * (span - span_temp);
        }
        graph.setCenter(w, graph.getCenterX(w), y + span_temp * 0.5);
      }
    }
  }

  /**
   * Computes a top offset and a height per layer. Type-0 layers holding pre-check connectors are
   * fixed to the vertical extent of those connectors, the layers between two such layers share the
   * remaining space equally, and layers before the first or after the last such layer are stacked
   * with a gap of 20.
   */
  private void placeWithSlack(SegmentView layers, LayoutGraph graph, ElementLookup info) {
    final Node3[] searchNodes = new Node3[layers.size()];
    final double[] offsets = new double[layers.size()];
    final double[] heights = new double[layers.size()];
    int last_l = -1;
    for (int i = 0; i < layers.size(); i++) {
      final LayerInfo l = layers.getLayer(i);
      heights[i] = Math.max(maxLabelHeight(graph, info, l),
          maxNodeSpan(graph, l.getNodes()));
      // Only layers of type 0 can anchor the vertical arrangement.
      if (l.getType() == 0) {
        double min_y = Double.MAX_VALUE;
        double max_y = -Double.MAX_VALUE;
        for (NodeCursor nc = l.getNodes().nodes(); nc.ok(); nc.next()) {
          final Node3 v = nc.node();
          if (isConnector(graph, info, v, true)) {
            // The first connector found becomes the reference that placeNodeInRow measures from.
            if (searchNodes[i] == null) {
              searchNodes[i] = v;
            }
            min_y = Math.min(min_y, graph.getY(v));
            max_y = Math.max(max_y, graph.getY(v) + graph.getHeight(v));
          }
        }
        if (searchNodes[i] != null) {
          // we have found at least one connector
          if (heights[i] > max_y - min_y) {
            // reserve at least the given space
            double reserve = (heights[i] - (max_y - min_y)) * .5;
            min_y -= reserve;
            heights[i] = max_y + reserve - min_y;
          } else {
            heights[i] = max_y - min_y;
          }
          offsets[i] = min_y;
          // distribute the layers between the previous and the current connector layer
          if (i > 0) {
            double h = 0;
            for (int j = i - 1; j > last_l; j--) {
              h += heights[j];
            }
            // Before the first anchored layer there is no upper bound, so those layers are stacked
            // upward with a fixed gap of 20.
            double space = 20.0;
            if (last_l > -1) {
              // Example: one anchored layer ends at 40, the next starts at 200, and two layers of
              // height 30 lie between; h = 60 and space = (200 - 40 - 60) / 3 = 33.3, giving tops
              // at 136.7 and 73.3 with equal gaps of 33.3.
              space = (offsets[i] -
                  (offsets[last_l] + heights[last_l]) - h) /
                  (i - last_l);
            }
            // Layers are filled in from the current anchored layer upward, each one gap above the
            // layer below it.
            for (int j = i - 1; j > last_l; j--) {
              offsets[j] = offsets[j + 1] - heights[j] - space;
            }
          }
          last_l = i;
        }
      }
    }
    if (last_l > -1) {
      // normal placement for all layers below the last connector layer
      for (int i = last_l + 1; i < layers.size(); i++) {
        // Layers after the last anchored layer continue downward with a gap of 20.
        offsets[i] = offsets[i - 1] + heights[i - 1] + 20.0;
      }
    }
    for (int i = 0; i < layers.size(); i++) {
      LayerInfo l = layers.getLayer(i);
      if (searchNodes[i] != null) {
        placeNodeInRow(graph, info, i, searchNodes[i],
            l.getNodes(), heights[i], offsets[i]);
      } else {
        placeRow(graph, info, i, l.getNodes(), heights[i], offsets[i]);
      }
    }
  }

  /**
   * Both variants require node type 0 and accept connector kind 4; the pre-check additionally
   * accepts kind 6, the plain check kind 5. A null node or missing node data gives false.
   */
  protected boolean isConnector(LayoutGraph graph, ElementLookup info,
                                Node3 v, boolean preCheck) {
    if (v == null) {
      return false;
    }
    NodeData ninfo = info.getNodeInfo(v);
    if (preCheck) {
      return ninfo != null && ninfo.getType() == 0 &&
          (ninfo.getConnector().getKind() == 6 ||
              ninfo.getConnector().getKind() == 4);
    }
    return ninfo != null && ninfo.getType() == 0 &&
        (ninfo.getConnector().getKind() == 5 ||
            ninfo.getConnector().getKind() == 4);
  }

  /**
   * Takes the largest alignment height among nodes that have an alignment; a layer with none falls
   * back to defaultSpan.
   */
  protected double maxLabelHeight(LayoutGraph graph, ElementLookup info, LayerInfo l) {
    double n = 0d;
    boolean b_found = false;
    for (ListCell nc = l.getNodes().firstCell(); nc != null; nc = nc.succ()) {
      Attr2 lm = info.getNodeInfo((Node3) nc.getInfo()).getAlignment();
      if (lm != null) {
        b_found = true;
        n = Math.max(n, lm.getHeight());
      }
    }
    if (b_found) {
      return n;
    }
    return defaultSpan;
  }

  /**
   * Returns the node's alignment ratio, or defaultRatio when it has none.
   */
  protected double nodeOffset(LayoutGraph graph, ElementLookup info,
                              Node3 v, int layer, double labelSpace) {
    Attr2 label = info.getNodeInfo(v).getAlignment();
    return label != null ? label.getRatio() : defaultRatio;
  }

  /**
   * Runs in phases that must keep this order: rank nodes, mark edges that need not stay straight,
   * build lane borders, add per-layer ordering constraints, add straightness costs, rebalance
   * weights, solve, then write x-coordinates and lane extents back.
   */
  public void layout(LayoutGraph graph, ElementLookup info,
                     SegmentView layers, LayoutContext context) {
    // The start time lets each solver call receive only the part of timeLimit not yet spent.
    final long start_time = System.currentTimeMillis();
    layoutInfo = info;
    this.context = context;
    // rank holds each node's position inside its layer and layerIndices its lane index, or -1
    // without a lane; both are indexed by node index, so indices must stay below nodeCount.
    int[] rank = new int[graph.nodeCount()];
    int[] layerIndices = new int[graph.nodeCount()];
    int max_h = -1;
    boolean connectorFound = false;
    for (int i = 0; i < layers.size(); i++) {
      int r = 0;
      for (ListCell nc = layers.getLayer(i).getNodes().firstCell(); nc != null; nc = nc.succ()) {
        final Node3 v = (Node3) nc.getInfo();
        if (isConnector(graph, info, v, false)) {
          connectorFound = true;
        }
        int e = v.index();
        rank[e] = r++;
        SortableItem svi = layoutInfo.getNodeInfo(v).getLane();
        if (svi != null) {
          int laneIndex = svi.getIndex();
          layerIndices[e] = laneIndex;
          max_h = Math.max(max_h, laneIndex);
        } else {
          layerIndices[e] = -1;
        }
      }
    }
    // True whenever the placer is enabled and the time limit exceeds the edge count, which with
    // the default limit of Long.MAX_VALUE means whenever enabled; it selects pairwise crossing
    // marking here and the start weights from selectEdges later.
    final boolean messedUpEdges = getEnabled() && getTimeLimit() > graph.numberOfEdges();
    DataProvider leafId = graph.getDataProvider(LayoutKeys.EDGE_PRIORITY);
    DataProvider nodeToAlignWithId = graph.getDataProvider("y.layout.hierarchic.incremental.SimlexNodePlacer.NODE_TO_ALIGN_WITH");
    final EdgeMap usel = DataFactory.createEdgeMap(new boolean[graph.edgeCount()]);
    // With a priority or align-with provider, assignRanks picks per layer a conflict-free set of
    // edges to keep straight, and usel becomes its complement: every edge not picked is marked.
    if (leafId != null || nodeToAlignWithId != null) {
      EdgeMap usetype = DataFactory.createEdgeMap(new boolean[graph.edgeCount()]);
      assignRanks(graph, layers, info, usetype, nodeToAlignWithId);
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        final Edge ed = ec.edge();
        usel.setBool(ed, !usetype.getBool(ed));
      }
    } else if (messedUpEdges) {
      markPairCrossings(layers, info, usel);
    } else {
      markCrossingEdges(layers, info, usel, rank);
    }
    // uself collects the marks that also exclude edges from selectEdges; it is filled only from
    // markCrossingPairs onward, so the earlier crossing marks live in usel alone.
    final EdgeMap uself = DataFactory.createEdgeMap();
    markCrossingPairs(layers, info, usel, uself, rank);

    // build the constraint network
    Graph netw = new Graph();
    final EdgeMap edgeLengthMap = netw.createEdgeMap();
    final EdgeMap edgeMinDistMap = netw.createEdgeMap();
    // edgeReps maps an edge index to its auxiliary network node, and nodeAnchors maps a node index
    // to the network node holding its x; several nodes may share one anchor.
    final Node3[] edgeReps = new Node3[graph.edgeCount()];
    final Node3[] nodeAnchors = new Node3[graph.nodeCount()];
    // dummy1 and dummy2 serve as outer borders: each layer's first regular node keeps a minimum
    // distance after dummy1 unless a lane border takes that role, and its last regular node keeps
    // one before dummy2.
    Node3 dummy1 = netw.createNode();
    Node3 dummy2 = netw.createNode();
    Node3 aux_m = null;
    // Number of lanes: one more than the largest lane index, or 0 when no node has lane data, in
    // which case whiskers, pre_Y and tall_Y stay null.
    final int layerCnt = max_h + 1;
    double[] pre_Y = null;
    double[] tall_Y = null;
    Node3[] whiskers = null;
    if (layerCnt > 0) {
      // One network node per border between neighbouring lanes, so three lanes get two borders.
      whiskers = new Node3[layerCnt - 1];
      pre_Y = new double[layerCnt];
      tall_Y = new double[layerCnt];
      double[] min_width = new double[layerCnt];
      double[] low_Y = new double[layerCnt];
      // Collects per lane the largest left inset (pre_Y), right inset (tall_Y), minimum width
      // (low_Y) and tightness (min_width) over its nodes; rank is refilled with the same values as
      // before.
      for (int i = 0, m = layers.size(); i < m; i++) {
        int r = 0;
        for (ListCell nc = layers.getLayer(i).getNodes().firstCell(); nc != null; nc = nc.succ()) {
          Node3 dv = (Node3) nc.getInfo();
          rank[dv.index()] = r++;
          SortableItem svi = layoutInfo.getNodeInfo(dv).getLane();
          if (svi != null) {
            final int l_i = svi.getIndex();
            pre_Y[l_i] = Math.max(pre_Y[l_i], svi.getLeftInset());
            tall_Y[l_i] = Math.max(tall_Y[l_i], svi.getRightInset());
            low_Y[l_i] = Math.max(low_Y[l_i], svi.getMinWidth());
            min_width[l_i] = Math.max(min_width[l_i], svi.getTightness());
          }
        }
      }
      // one network node per lane border
      for (int i = 0; i < layerCnt - 1; i++) {
        whiskers[i] = netw.createNode();
        if (i > 0) {
          // Consecutive borders stay at least the inner lane's minimum width apart, with weight
          // scaleFactor times its tightness, which addEdge rounds to an int.
          addEdge(whiskers[i - 1], whiskers[i],
              low_Y[i], scaleFactor * min_width[i],
              netw, edgeLengthMap, edgeMinDistMap);
        }
      }
      if (layerCnt > 1) {
        // The outer lanes run from dummy1 to the first border and from the last border to dummy2;
        // their minimum widths drop the outer insets, because the written lane extents later place
        // those insets outside dummy1 and dummy2.
        addEdge(dummy1, whiskers[0],
            low_Y[0] - pre_Y[0], scaleFactor * min_width[0],
            netw, edgeLengthMap, edgeMinDistMap);
        addEdge(whiskers[layerCnt - 2], dummy2,
            low_Y[layerCnt - 1] - tall_Y[layerCnt - 1],
            scaleFactor * min_width[layerCnt - 1],
            netw, edgeLengthMap, edgeMinDistMap);
      } else {
        // With a single lane both insets are subtracted from one border-to-border edge.
        addEdge(dummy1, dummy2,
            low_Y[0] - pre_Y[0] - tall_Y[0],
            scaleFactor * min_width[0],
            netw, edgeLengthMap, edgeMinDistMap);
      }
      // whiskers is non-null here; every edge that changes lanes or starts outside any lane is
      // marked in both maps.
      if (whiskers != null) {
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
          final Edge ed = ec.edge();
          final int src_i = ed.source().index();
          final int tar_i = ed.target().index();
          if (layerIndices[src_i] != layerIndices[tar_i] || layerIndices[src_i] == -1) {
            usel.setBool(ed, true);
            uself.setBool(ed, true);
          }
        }
      }
    }
    // In layers containing a connector under the plain check, the first in-edge and first out-edge
    // of each leaf node are marked in both maps, so leaf chains there are not pulled straight.
    if (optimizeOrder && connectorFound) {
      for (int i = 0; i < layers.size(); i++) {
        LayerInfo l = layers.getLayer(i);
        boolean b = false;
        for (ListCell nc = l.getNodes().firstCell(); nc != null; nc = nc.succ()) {
          if (isConnector(graph, info, (Node3) nc.getInfo(), false)) {
            b = true;
            break;
          }
        }
        if (b) {
          for (ListCell nc = l.getNodes().firstCell(); nc != null; nc = nc.succ()) {
            final Node3 solo_v = (Node3) nc.getInfo();
            if (isLeafNode(info, solo_v)) {
              usel.setBool(solo_v.firstInEdge(), true);
              usel.setBool(solo_v.firstOutEdge(), true);
              uself.setBool(solo_v.firstInEdge(), true);
              uself.setBool(solo_v.firstOutEdge(), true);
            }
          }
        }
      }
    }
    // Incremental mode marks everything; the cost phase later scales each marked edge by its layer
    // span.
    if (isIncremental()) {
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        usel.setBool(ec.edge(), true);
      }
    }
    // Weight of the edge spanning the whole drawing from dummy1 to dummy2; a fixed order raises it
    // to 100000000. In compact mode without lanes that edge is created but gets no weight here.
    int r_shift = 1;
    if (getFixedOrder()) {
      r_shift = 100000000;
    }
    if (!compactMode) {
      edgeLengthMap.setInt(netw.createEdge(dummy1, dummy2), r_shift);
    } else {
      Edge border = netw.createEdge(dummy1, dummy2);
      if (layerCnt != 0) {
        edgeLengthMap.setInt(border, r_shift);
      }
    }
    // Cost for an unmarked edge between two leaf nodes: 16000 without lanes, 800 with lanes.
    final int normalEdgeLength = layerCnt == 0 ? longEdgeCost : shortEdgeCost;
    // Representatives keyed by associated node and kept across all layers, so every type-12 node
    // of one associated node shares a network node, and so do its other special nodes.
    Map beginReps = new HashMap<>();
    Map endReps = new HashMap<>();
    // Collects the begin-to-end edges whose weight is decided at the end by the mode.
    EdgeList spanEdges = new EdgeList();
    int sameLayerEdges = 0;
    TypedStore alignTargets = null;
    // Each unmarked edge makes its target reuse its source's anchor, giving both the same x, and
    // placeEndLabels centers and spreads its ports; explicit align-with entries then override
    // those choices.
    if (leafId != null || nodeToAlignWithId != null) {
      alignTargets = DataFactory.createNodeMap();
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        final Edge ed = ec.edge();
        if (!usel.getBool(ed)) {
          alignTargets.set(ed.target(), ed.source());
          placeEndLabels(ed, graph, info, 0.5, true);
        }
      }
      if (nodeToAlignWithId != null) {
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
          final Node3 v = nc.node();
          if (nodeToAlignWithId.get(v) != null) {
            alignTargets.set(v, nodeToAlignWithId.get(v));
          }
        }
      }
    }
    // add the ordering constraints of each layer
    for (int i = 0; i < layers.size(); i++) {
      final LayerInfo l = layers.getLayer(i);
      double upperMaxY = -Double.MAX_VALUE;
      double lowerMinY = Double.MAX_VALUE;
      Node3 lowerPrev = null;
      Node3 lowerPrevRep = null;
      NodeData lowerPrevInfo = null;
      Node3 lowerOwner = null;
      Node3 upperPrev = null;
      Node3 upperPrevRep = null;
      NodeData upperPrevInfo = null;
      Node3 upperOwner = null;
      Node3 lastZero = null;
      Node3 lastZeroRep = null;
      Node3 last_n = null;
      Node3 lastRep = null;
      Map pos_map = new HashMap<>();
      Node3 upperMarker = null;
      Node3 upperSource = null;
      Node3 lowerMarker = null;
      Node3 lowerSource = null;
      List q = new ArrayList<>(16);
      List uq_q = new ArrayList<>(16);
      ElementList labelNodeList = new ElementList();
      for (ListCell nc = l.getNodes().firstCell(); nc != null; nc = nc.succ()) {
        final Node3 solo_v = (Node3) nc.getInfo();
        final int e = solo_v.index();
        final NodeData solo_n = info.getNodeInfo(solo_v);
        Node3 zn;
        // Special nodes get shared representatives, aligned nodes and leaf chains reuse an
        // existing anchor, and all other nodes get a fresh network node.
        if (isSpecialNode(info, solo_v)) {
          NodeData snode = info.getNodeInfo(solo_v);
          // A type-12 node opens a group: its associated node is remembered for this layer and
          // pushed onto both stacks.
          if (snode.getType() == 12) {
            Node3 ln = (Node3) beginReps.get(snode.getAssociatedNode());
            if (ln == null) {
              ln = netw.createNode();
              beginReps.put(snode.getAssociatedNode(), ln);
            }
            zn = ln;
            nodeAnchors[e] = ln;
            pos_map.put(snode.getAssociatedNode(), solo_v);
            q.add(snode.getAssociatedNode());
            uq_q.add(snode.getAssociatedNode());
          } else {
            Node3 ln = (Node3) endReps.get(snode.getAssociatedNode());
            if (ln == null) {
              ln = netw.createNode();
              endReps.put(snode.getAssociatedNode(), ln);
            }
            zn = ln;
            nodeAnchors[e] = ln;
            if (upperMarker != null && info.getNodeInfo(upperMarker).getAssociatedNode() == snode.getAssociatedNode()) {
              createEdge(nodeAnchors[upperMarker.index()], zn,
                  edgeGap(graph, l, upperMarker, solo_v), 0, netw, edgeLengthMap, edgeMinDistMap);
            }
            if (lowerMarker != null && info.getNodeInfo(lowerMarker).getAssociatedNode() == snode.getAssociatedNode()) {
              createEdge(nodeAnchors[lowerMarker.index()], zn,
                  edgeGap(graph, l, lowerMarker, solo_v), 0, netw, edgeLengthMap, edgeMinDistMap);
            }
            if (q.size() > 0 && q.get(q.size() - 1) == snode.getAssociatedNode()) {
              q.remove(q.size() - 1);
            }
            if (uq_q.size() > 0 && uq_q.get(uq_q.size() - 1) == snode.getAssociatedNode()) {
              uq_q.remove(uq_q.size() - 1);
            }
          }
        } else if (alignTargets != null && alignTargets.get(solo_v) != null) {
          // The aligned node takes over the anchor of its align partner, so both end up with one
          // x.
          zn = nodeAnchors[((Node3) alignTargets.get(solo_v)).index()];
          nodeAnchors[e] = zn;
        } else if (alignTargets == null && isLeafNode(info, solo_v)
            && isLeafNode(info, solo_v.firstInEdge().source())
            && !usel.getBool(solo_v.firstInEdge())) {
          // leaf nodes share the network node of their leaf predecessor
          zn = nodeAnchors[solo_v.firstInEdge().source().index()];
          nodeAnchors[e] = zn;
        } else {
          zn = netw.createNode();
          nodeAnchors[e] = zn;
        }
        // Type-3 nodes are revisited after the layer to order them against the type-15 node at the
        // other end of their associated edge.
        if (solo_n.getType() == 3) {
          labelNodeList.add(solo_v);
        }
        // For every node except type 15, upperDist and lowerDist become the smallest x of the
        // points where its upper edges (in-edges and upper same-layer edges) and lower edges
        // (out-edges and lower same-layer edges) touch it; Double.MAX_VALUE means that side has
        // none.
        if (solo_n.getType() != 15) {
          double upperDist = Double.MAX_VALUE;
          double lowerDist = Double.MAX_VALUE;
          if (solo_v.inDegree() > 0) {
            for (Edge xy = solo_v.firstInEdge(); xy != null; xy = xy.nextInEdge()) {
              upperDist = Math.min(upperDist, graph.getEdgeLayout(xy).getTargetPoint().x);
            }
          }
          if (solo_v.outDegree() > 0) {
            for (Edge ed = solo_v.firstOutEdge(); ed != null; ed = ed.nextOutEdge()) {
              lowerDist = Math.min(lowerDist, graph.getEdgeLayout(ed).getSourcePoint().x);
            }
          }
          ListCell edgeCell = solo_n.firstSameLayerCell();
          if (edgeCell != null) {
            for (ListCell c = edgeCell; c != null; c = c.succ()) {
              final Edge p = (Edge) c.getInfo();
              final double d = p.source() == solo_v
                  ? graph.getEdgeLayout(p).getSourcePoint().x
                  : graph.getEdgeLayout(p).getTargetPoint().x;
              final Mapping dblist = info.getEdgeInfo(p);
              if (dblist != null) {
                if (dblist.isUpper()) {
                  upperDist = Math.min(upperDist, d);
                } else {
                  lowerDist = Math.min(lowerDist, d);
                }
              }
            }
          }
          // A pending lower marker must come before this node by the gap minus that smallest x,
          // but never by a negative amount; the marker is then consumed, and this node becomes the
          // lower source.
          if (lowerDist != Double.MAX_VALUE) {
            if (lowerMarker != null) {
              createEdge(nodeAnchors[lowerMarker.index()], zn,
                  Math.max(0.0d, edgeGap(graph, l, lowerMarker, null) - lowerDist),
                  0, netw, edgeLengthMap, edgeMinDistMap);
              lowerMarker = null;
            }
            lowerSource = solo_v;
          }
          if (upperDist != Double.MAX_VALUE) {
            if (upperMarker != null) {
              createEdge(nodeAnchors[upperMarker.index()], zn,
                  Math.max(0.0d, edgeGap(graph, l, upperMarker, null) - upperDist),
                  0, netw, edgeLengthMap, edgeMinDistMap);
              upperMarker = null;
            }
            upperSource = solo_v;
          }
        }
        // For a type-15 node the side comes from its same-layer edge when it has no edges,
        // defaulting to upper, and otherwise from whether it has in-edges.
        if (solo_n.getType() == 15) {
          boolean upper;
          if (solo_v.degree() == 0) {
            ListCell edgeCell = solo_n.firstSameLayerCell();
            if (edgeCell != null) {
              upper = layoutInfo.getEdgeInfo((Edge) edgeCell.getInfo()).isUpper();
            } else {
              upper = true;
            }
          } else {
            upper = solo_v.inDegree() > 0;
          }
          if (upper) {
            // The node must follow the latest upper source by the largest upper x found there plus
            // the gap, and by at least 0.
            if (upperSource != null) {
              double dist = -Double.MAX_VALUE;
              for (Edge xy = upperSource.firstInEdge(); xy != null; xy = xy.nextInEdge()) {
                dist = Math.max(dist, graph.getEdgeLayout(xy).getTargetPoint().x);
              }
              for (ListCell c = info.getNodeInfo(upperSource).firstSameLayerCell(); c != null; c = c.succ()) {
                final Edge p = (Edge) c.getInfo();
                final double d = p.source() == solo_v
                    ? graph.getEdgeLayout(p).getSourcePoint().x
                    : graph.getEdgeLayout(p).getTargetPoint().x;
                final Mapping dblist = info.getEdgeInfo(p);
                if (dblist != null && dblist.isUpper()) {
                  dist = Math.max(dist, d);
                }
              }
              createEdge(nodeAnchors[upperSource.index()], zn,
                  Math.max(0.0d, dist + edgeGap(graph, l, null, solo_v)),
                  0, netw, edgeLengthMap, edgeMinDistMap);
            }
            // The begin representative of the innermost open group stays half a gap before this
            // node, and every open group on this side is dropped.
            if (q.size() > 0) {
              Node3 key = (Node3) q.get(q.size() - 1);
              q.clear();
              createEdge((Node3) beginReps.get(key), zn, edgeGap(graph, l, null, solo_v) * 0.5,
                  0, netw, edgeLengthMap, edgeMinDistMap);
            }
            // Markers on one side form a chain with a full gap between neighbours.
            if (upperMarker != null) {
              createEdge(nodeAnchors[upperMarker.index()], zn,
                  edgeGap(graph, l, upperMarker, solo_v), 0, netw, edgeLengthMap, edgeMinDistMap);
            }
            upperMarker = solo_v;
            upperSource = null;
          } else {
            // Mirror of the upper branch, using out-edges, lower same-layer edges and uq_q.
            if (lowerSource != null) {
              double dist = -Double.MAX_VALUE;
              for (Edge ed = lowerSource.firstOutEdge(); ed != null; ed = ed.nextOutEdge()) {
                dist = Math.max(dist, graph.getEdgeLayout(ed).getSourcePoint().x);
              }
              for (ListCell c = info.getNodeInfo(lowerSource).firstSameLayerCell(); c != null; c = c.succ()) {
                final Edge p = (Edge) c.getInfo();
                final double d = p.source() == solo_v
                    ? graph.getEdgeLayout(p).getSourcePoint().x
                    : graph.getEdgeLayout(p).getTargetPoint().x;
                final Mapping dblist = info.getEdgeInfo(p);
                if (dblist != null && !dblist.isUpper()) {
                  dist = Math.max(dist, d);
                }
              }
              createEdge(nodeAnchors[lowerSource.index()], zn,
                  Math.max(0.0d, dist + edgeGap(graph, l, null, solo_v)),
                  0, netw, edgeLengthMap, edgeMinDistMap);
            }
            if (uq_q.size() > 0) {
              Node3 key = (Node3) uq_q.get(uq_q.size() - 1);
              uq_q.clear();
              createEdge((Node3) beginReps.get(key), zn, edgeGap(graph, l, null, solo_v) * 0.5,
                  0, netw, edgeLengthMap, edgeMinDistMap);
            }
            if (lowerMarker != null) {
              createEdge(nodeAnchors[lowerMarker.index()], zn,
                  edgeGap(graph, l, lowerMarker, solo_v), 0, netw, edgeLengthMap, edgeMinDistMap);
            }
            lowerMarker = solo_v;
            lowerSource = null;
          }
        } else if (last_n == null) {
          // first regular node of the layer: keep it right of the lane border
          if (layerIndices[e] > 0) {
            // Example: gap 10, width 40 and left inset 5 give a minimum distance of 35 from the
            // border opening the node's lane, stored as 88200.
            createEdge(whiskers[layerIndices[e] - 1], zn,
                edgeGap(graph, l, null, solo_v) + graph.getWidth(solo_v) * 0.5
                    + pre_Y[layerIndices[e]], 0, netw, edgeLengthMap, edgeMinDistMap);
          } else {
            createEdge(dummy1, zn, edgeGap(graph, l, null, solo_v) + graph.getWidth(solo_v) * 0.5,
                0, netw, edgeLengthMap, edgeMinDistMap);
          }
        } else {
          int lane = layerIndices[solo_v.index()];
          int prevLane = layerIndices[last_n.index()];
          // Without lanes every index is -1, so this branch never runs and the null whiskers array
          // is never read.
          if (prevLane != lane) {
            // The new node keeps its lane's left inset after the border opening its lane, and the
            // previous node keeps its own lane's right inset before the border closing that lane.
            if (lane > 0 && lane <= whiskers.length) {
              createEdge(whiskers[lane - 1], zn,
                  edgeGap(graph, l, null, solo_v) + pre_Y[lane] + graph.getWidth(solo_v) * 0.5,
                  0, netw, edgeLengthMap, edgeMinDistMap);
            }
            if (prevLane >= 0 && prevLane < whiskers.length) {
              createEdge(lastRep, whiskers[prevLane],
                  edgeGap(graph, l, last_n, null) + tall_Y[prevLane] + graph.getWidth(last_n) * 0.5,
                  0, netw, edgeLengthMap, edgeMinDistMap);
            }
          }
        }
        // Type-2 and type-3 nodes are chained per side: each follows the previous node on its
        // side, or else the last regular node, with weight 1 instead of 0 when both belong to the
        // same owner.
        if (solo_n.getType() == 2 || solo_n.getType() == 3) {
          Node3 owner;
          if (solo_n.getType() != 15) {
            owner = solo_n.getAssociatedNode();
          } else {
            owner = lastZero;
          }
          boolean upper;
          if (solo_n.getType() == 2 || solo_n.getType() == 15) {
            upper = solo_v.inDegree() > 0;
          } else {
            upper = info.getEdgeInfo(solo_n.getAssociatedEdge()).isUpper();
          }
          if (upper) {
            if (upperPrevRep != null) {
              createEdge(upperPrevRep, zn, edgeGap(graph, l, upperPrev, solo_v),
                  upperOwner == owner ? 1 : 0, netw, edgeLengthMap, edgeMinDistMap);
            } else if (lastRep != null) {
              createEdge(lastRep, zn, graph.getWidth(last_n) * 0.5 + edgeGap(graph, l, last_n, solo_v),
                  last_n == owner ? 1 : 0, netw, edgeLengthMap, edgeMinDistMap);
            }
            upperMaxY = Math.max(upperMaxY, graph.getCenterY(solo_v));
            // If the latest lower-side node belongs to another owner and the smallest lower-side
            // center y so far does not exceed this node's, that node must also come before this
            // one, and the y bound is reset.
            if (lowerPrevRep != null && lowerOwner != owner && lowerMinY <= graph.getCenterY(solo_v)) {
              createEdge(lowerPrevRep, zn, edgeGap(graph, l, lowerPrev, solo_v), 0,
                  netw, edgeLengthMap, edgeMinDistMap);
              lowerMinY = Double.MAX_VALUE;
            }
            if (solo_n.getType() != 15) {
              upperOwner = owner;
            }
            upperPrev = solo_v;
            upperPrevInfo = solo_n;
            upperPrevRep = zn;
          } else {
            if (lowerPrevRep != null) {
              createEdge(lowerPrevRep, zn, edgeGap(graph, l, lowerPrev, solo_v),
                  lowerOwner == owner ? 1 : 0, netw, edgeLengthMap, edgeMinDistMap);
            } else if (lastRep != null) {
              createEdge(lastRep, zn, graph.getWidth(last_n) * 0.5 + edgeGap(graph, l, last_n, solo_v),
                  last_n == owner ? 1 : 0, netw, edgeLengthMap, edgeMinDistMap);
            }
            lowerMinY = Math.min(lowerMinY, graph.getCenterY(solo_v));
            // Mirror of the check above for the upper side, using the largest upper-side center y.
            if (upperPrevRep != null && upperOwner != owner && upperMaxY >= graph.getCenterY(solo_v)) {
              createEdge(upperPrevRep, zn, edgeGap(graph, l, upperPrev, solo_v), 0,
                  netw, edgeLengthMap, edgeMinDistMap);
              upperMaxY = -Double.MAX_VALUE;
            }
            lowerPrev = solo_v;
            lowerPrevRep = zn;
            lowerPrevInfo = solo_n;
            if (solo_n.getType() != 15) {
              lowerOwner = owner;
            }
          }
        } else if (solo_n.getType() != 15) {
          if (lowerPrevRep != null) {
            createEdge(lowerPrevRep, zn, graph.getWidth(solo_v) * 0.5 + edgeGap(graph, l, lowerPrev, solo_v),
                lowerPrevInfo.getType() != 15 && lowerPrevInfo.getAssociatedNode() == solo_v ? 1 : 0,
                netw, edgeLengthMap, edgeMinDistMap);
            lowerMinY = Double.MAX_VALUE;
            lowerPrevRep = null;
            lowerPrevInfo = null;
            lowerPrev = null;
            lowerOwner = null;
          }
          if (upperPrevRep != null) {
            createEdge(upperPrevRep, zn, graph.getWidth(solo_v) * 0.5 + edgeGap(graph, l, upperPrev, solo_v),
                upperPrevInfo.getType() != 15 && upperPrevInfo.getAssociatedNode() == solo_v ? 1 : 0,
                netw, edgeLengthMap, edgeMinDistMap);
            upperMaxY = -Double.MAX_VALUE;
            upperPrevRep = null;
            upperPrevInfo = null;
            upperPrev = null;
            upperOwner = null;
          }
          // Consecutive regular nodes need half of both widths plus the gap between their centers:
          // widths 40 and 60 with gap 10 give 60, stored as 151200.
          if (lastRep != null) {
            createEdge(lastRep, zn,
                0.5 * (graph.getWidth(last_n) + graph.getWidth(solo_v)) + edgeGap(graph, l, last_n, solo_v),
                0, netw, edgeLengthMap, edgeMinDistMap);
          }
          // Type-0 nodes are also spaced from the previous type-0 node, unless that node's anchor
          // is the same as the last regular node's.
          if (solo_n.getType() == 0) {
            if (lastZeroRep != null && lastZeroRep != lastRep) {
              createEdge(lastZeroRep, zn,
                  0.5 * (graph.getWidth(lastZero) + graph.getWidth(solo_v)) + edgeGap(graph, l, lastZero, solo_v),
                  0, netw, edgeLengthMap, edgeMinDistMap);
            }
            lastZeroRep = zn;
            lastZero = solo_v;
          }
          // A type-13 node adds one span edge from its associated node's begin representative to
          // its end representative, only if none exists yet; the gap is measured from that group's
          // type-12 node in this layer.
          if (solo_n.getType() == 13) {
            final Node3 opp_rep = solo_n.getAssociatedNode();
            Node3 left_rep = (Node3) beginReps.get(opp_rep);
            Node3 right_rep = (Node3) endReps.get(opp_rep);
            if (!netw.containsEdge(left_rep, right_rep)) {
              spanEdges.add(createEdge(left_rep, right_rep,
                  edgeGap(graph, l, (Node3) pos_map.get(opp_rep), solo_v),
                  0, netw, edgeLengthMap, edgeMinDistMap));
            }
          }
          lastRep = zn;
          last_n = solo_v;
        }
        // connect the node with the other ends of its same layer edges
        if (solo_n.sameLayerEdgeCount() > 0) {
          for (ListCell ncE = solo_n.firstSameLayerCell(); ncE != null; ncE = ncE.succ()) {
            Node3 other = ((Edge) ncE.getInfo()).opposite(solo_v);
            Node3 nz = nodeAnchors[solo_v.index()];
            Node3 nz_other = nodeAnchors[other.index()];
            if (nz != null && nz_other != null) {
              createEdge(nz_other, nz, edgeGap(graph, l, other, solo_v), 1,
                  netw, edgeLengthMap, edgeMinDistMap);
              sameLayerEdges++;
            }
          }
        }
      }
      // Each collected type-3 node whose associated edge ends at a type-15 node is ordered against
      // that node with weight 1; the order follows the type-15 node's position compared with the
      // associated node's position.
      for (NodeCursor z_nc = labelNodeList.nodes(); z_nc.ok(); z_nc.next()) {
        Node3 zu = z_nc.node();
        NodeData zu_nd = layoutInfo.getNodeInfo(zu);
        Node3 tar_src = zu_nd.getAssociatedNode();
        Edge z_e = zu_nd.getAssociatedEdge();
        if (z_e != null) {
          Node3 zt = z_e.opposite(tar_src);
          NodeData ni = layoutInfo.getNodeInfo(zt);
          NodeData tar_nd = layoutInfo.getNodeInfo(tar_src);
          if (ni.getType() == 15) {
            Node3 t = nodeAnchors[zt.index()];
            Node3 s = nodeAnchors[zu.index()];
            if (ni.getPosition() < tar_nd.getPosition()) {
              createEdge(t, s, edgeGap(graph, l, zt, zu), 1, netw, edgeLengthMap, edgeMinDistMap);
            } else {
              createEdge(s, t, edgeGap(graph, l, zu, zt), 1, netw, edgeLengthMap, edgeMinDistMap);
            }
          }
        }
      }
      // The last regular node closes the layer: it must end a gap before dummy2 and, inside a
      // lane, its right inset before the border closing that lane.
      if (last_n != null) {
        createEdge(lastRep, dummy2, edgeGap(graph, l, last_n, null) + graph.getWidth(last_n) * 0.5,
            0, netw, edgeLengthMap, edgeMinDistMap);
        int idx = last_n.index();
        if (layerIndices[idx] >= 0 && layerIndices[idx] < whiskers.length) {
          createEdge(lastRep, whiskers[layerIndices[idx]],
              edgeGap(graph, l, last_n, null) + tall_Y[layerIndices[idx]] + graph.getWidth(last_n) * 0.5,
              0, netw, edgeLengthMap, edgeMinDistMap);
        }
      }
    }
    // cost of keeping each edge straight
    final int[] group_bends = new int[graph.edgeCount()];
    EdgeTargetComparator etc = new EdgeTargetComparator(this);
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      final Node3 v = nc.node();
      // For an odd out-degree the out-edges are sorted and n runs from -degree/2, so n is 0
      // exactly at the middle edge: out-degree 3 gives n = -1, 0, 1.
      final boolean odd = (v.outDegree() & 1) == 1;
      if (odd) {
        nc.node().sortOutEdges(etc);
      }
      int n = -nc.node().outDegree() / 2;
      for (Edge tar = nc.node().firstOutEdge(); tar != null; tar = tar.nextOutEdge(), n++) {
        final int e_i = tar.index();
        final Node3 src = nodeAnchors[tar.source().index()];
        final Node3 tgt = nodeAnchors[tar.target().index()];
        if (src != tgt) {
          // Marked edges keep bendCost; unmarked edges between two leaves get normalEdgeLength,
          // and unmarked edges leaving a leaf get one more than bendCost.
          int add_factor = bendCost;
          if (!usel.getBool(tar)) {
            boolean srcLeaf = isLeafNode(info, tar.source());
            boolean tgtLeaf = isLeafNode(info, tar.target());
            if (srcLeaf && tgtLeaf) {
              add_factor = normalEdgeLength;
            } else if (srcLeaf) {
              add_factor++;
            }
          }
          // the middle edge of an odd number of edges should stay straight
          if (odd && n == 0) {
            add_factor += bendCost * 4;
          }
          group_bends[e_i] = add_factor;
        }
      }
    }
    // The middle in-edge of an odd in-degree gets the same bonus, added on top of any bonus from
    // the out-side.
    EdgeSourceComparator esc = new EdgeSourceComparator(this);
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      final Node3 v = nc.node();
      if ((v.inDegree() & 1) == 1) {
        nc.node().sortInEdges(esc);
        int n = -nc.node().inDegree() / 2;
        for (Edge tar = nc.node().firstInEdge(); tar != null; tar = tar.nextInEdge(), n++) {
          final Node3 src = nodeAnchors[tar.source().index()];
          final Node3 tgt = nodeAnchors[tar.target().index()];
          if (src != tgt && n == 0) {
            group_bends[tar.index()] += bendCost * 4;
          }
        }
      }
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      final Edge ed = ec.edge();
      final int e_i = ed.index();
      final double base = group_bends[e_i];
      // Costs shrink by 10 percent per extra edge at the two ends, down to 20 percent: source
      // out-degree 3 and target in-degree 2 give factor 0.7, so 40 becomes 28. Both degrees are at
      // least 1, so the factor never exceeds 1.
      double d = base * (1.0 - 0.1 * Math.min(8, ed.source().outDegree() + ed.target().inDegree() - 2));
      // Marked edges cost half. In incremental mode the cost is also multiplied by the fraction of
      // layers spanned by the original edge: with 5 layers, an edge spanning 2 gets 0.5, so d is
      // quartered.
      if (usel.getBool(ed)) {
        double n = 1.0;
        if (isIncremental()) {
          final Edge orig = layoutInfo.getEdgeInfo(ed).getOriginalEdge();
          Node3 src;
          Node3 tgt;
          if (orig != null) {
            src = orig.source();
            tgt = orig.target();
          } else {
            src = ed.source();
            tgt = ed.target();
          }
          NodeData srcNI = layoutInfo.getNodeInfo(src);
          NodeData tgtNI = layoutInfo.getNodeInfo(tgt);
          if (srcNI != null && tgtNI != null) {
            n = (double) Math.abs(tgtNI.getLayerIndex() - srcNI.getLayerIndex()) / (layers.size() - 1);
          }
        }
        d *= .5 * n;
      }
      // make edges from leafs more expensive
      if (isLeafNode(layoutInfo, ed.source()) && d > 0.0) {
        d += 2.0;
      }
      // Positive base costs are truncated but kept at least 1; a zero base stays 0, which later
      // skips the edge.
      group_bends[e_i] = (int) (base > 0.0 ? Math.max(1.0, d) : 0.0);
    }
    // Costs of edges between two different assigned lanes are multiplied by compressionRatio and
    // truncated to an int.
    if (whiskers != null) {
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        final Edge ed = ec.edge();
        final int src_i = ed.source().index();
        final int tar_i = ed.target().index();
        if (layerIndices[src_i] != layerIndices[tar_i]
            && layerIndices[src_i] >= 0
            && layerIndices[tar_i] >= 0) {
          final int e_i = ed.index();
          group_bends[e_i] = (int) (group_bends[e_i] * compressionRatio);
        }
      }
    }
    // Records the start weights added below so that the secondary mode can leave them out of its
    // sum.
    final EdgeMap extraWeights = DataFactory.createEdgeMap();
    // For every out-edge with a positive cost, an auxiliary node gets two arcs of that weight to
    // the anchors of the edge's two ends.
    for (int i = 0; i < layers.size(); i++) {
      EdgeList const_els = new EdgeList();
      for (ListCell nc = layers.getLayer(i).getNodes().firstCell(); nc != null; nc = nc.succ()) {
        final Node3 v = (Node3) nc.getInfo();
        for (Edge ed = v.firstOutEdge(); ed != null; ed = ed.nextOutEdge()) {
          int e_i = ed.index();
          int cost = group_bends[e_i];
          if (cost > 0) {
            const_els.add(ed);
            Node3 src = nodeAnchors[ed.source().index()];
            Node3 tgt = nodeAnchors[ed.target().index()];
            if (src != tgt) {
              // the auxiliary node pulls both ends of the edge together
              Node3 aux_st = netw.createNode();
              edgeReps[e_i] = aux_st;
              Edge x = netw.createEdge(aux_st, src);
              Edge y = netw.createEdge(aux_st, tgt);
              edgeLengthMap.setInt(x, cost);
              edgeLengthMap.setInt(y, cost);
              // The minimum distances encode port offsets: source offset 5 and target offset 2
              // give 12600 and 5040, so the target arc needs 7560. With the auxiliary node at the
              // source anchor and the target anchor 3 units right, both ports (center plus offset)
              // share one x.
              double left_len = unitScale * graph.getSourcePortOffset(ed).getX();
              double right_len = unitScale * graph.getTargetPortOffset(ed).getX();
              if (left_len > right_len) {
                edgeMinDistMap.setInt(x, 0);
                edgeMinDistMap.setInt(y, (int) Math.rint(left_len - right_len));
              } else {
                edgeMinDistMap.setInt(x, (int) Math.rint(right_len - left_len));
                edgeMinDistMap.setInt(y, 0);
              }
            }
          }
        }
      }
      // Without priority providers, and with messedUpEdges, a conflict-free subset of this layer's
      // costed edges gets a start weight on both auxiliary arcs: 100000 when both ends have
      // non-zero type and neither type 6 at the source nor type 7 at the target occurs, otherwise
      // 10000.
      if (leafId == null && nodeToAlignWithId == null && messedUpEdges) {
        for (EdgeCursor ec2 = selectEdges(const_els, uself).edges(); ec2.ok(); ec2.next()) {
          Edge e2 = ec2.edge();
          NodeData sis = layoutInfo.getNodeInfo(e2.source());
          NodeData sit = layoutInfo.getNodeInfo(e2.target());
          final boolean bothTyped = sis.getType() != 0 && sit.getType() != 0;
          final boolean special = sis.getType() == 6 || sit.getType() == 7;
          final int startweight = bothTyped && !special ? 100000 : 10000;
          for (EdgeCursor ec3 = edgeReps[e2.index()].edges(); ec3.ok(); ec3.next()) {
            final Edge e3 = ec3.edge();
            int s_w = edgeLengthMap.getInt(e3) + startweight;
            extraWeights.setInt(e3, startweight);
            edgeLengthMap.setInt(e3, s_w);
          }
        }
      }
    }
    // Each connector's anchor is linked through its own auxiliary node to a single aux_m with
    // weight maxEdgeCost. The anchor's minimum distance is its current x times 2520, with a
    // negative x moved onto the aux_m arc, and the final shift by -posL[aux_m] turns that distance
    // back into x.
    if (balanceAlignment && connectorFound) {
      // tie the connectors to their current x-coordinates
      aux_m = netw.createNode();
      final int cost = maxEdgeCost;
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        final Node3 v = nc.node();
        if (isConnector(graph, info, v, false)) {
          Node3 rep = nodeAnchors[v.index()];
          Node3 aux = netw.createNode();
          Edge x = netw.createEdge(aux, aux_m);
          Edge y = netw.createEdge(aux, rep);
          edgeLengthMap.setInt(x, cost);
          edgeLengthMap.setInt(y, cost);
          double left_len = unitScale * graph.getCenterX(v);
          double right_len = 0.0;
          if (left_len > right_len) {
            edgeMinDistMap.setInt(x, 0);
            edgeMinDistMap.setInt(y, (int) Math.rint(left_len - right_len));
          } else {
            edgeMinDistMap.setInt(x, (int) Math.rint(right_len - left_len));
            edgeMinDistMap.setInt(y, 0);
          }
        }
      }
    }
    // The sum counts every network edge once, without start weights and with a zero weight counted
    // as 1; span edges, still unweighted here, therefore add 1 each.
    if (mode == MODE_SECONDARY) {
      int sum = 0;
      for (EdgeCursor ec = netw.edges(); ec.ok(); ec.next()) {
        final Edge ne = ec.edge();
        int w = edgeLengthMap.getInt(ne) - extraWeights.getInt(ne);
        sum += w == 0 ? 1 : w;
      }
      for (EdgeCursor ec = spanEdges.edges(); ec.ok(); ec.next()) {
        edgeLengthMap.setInt(ec.edge(), 2 * sum);
      }
    } else {
      for (EdgeCursor ec = spanEdges.edges(); ec.ok(); ec.next()) {
        edgeLengthMap.setInt(ec.edge(), 1);
      }
    }
    // scale the costs down if they got too large
    int maxCost = 0;
    for (EdgeCursor ec = netw.edges(); ec.ok(); ec.next()) {
      maxCost = Math.max(maxCost, edgeLengthMap.getInt(ec.edge()));
    }
    if (maxCost > maxCoordinate) {
      int divisor = maxCost / 19000;
      for (EdgeCursor ec = netw.edges(); ec.ok(); ec.next()) {
        final Edge ne = ec.edge();
        int w = edgeLengthMap.getInt(ne);
        if (w >= scaleThreshold) {
          edgeLengthMap.setInt(ne, w / divisor + scaleThreshold);
        }
      }
    }
    // Compact mode solves twice: once as built, and once with every edge reversed except the
    // auxiliary arcs, whose minimum distances are swapped to mirror the port offsets. Negating the
    // second result and adding both places nodes between the two solutions.
    if (compactMode) {
      // solve the network once in each direction and use the mean
      int[] posL = new int[netw.nodeCount()];
      long maxTimeMinuteSpan = timeLimit - System.currentTimeMillis() + start_time;
      PathLengths.solve(netw, DataFactory.createNodeMap(posL), edgeLengthMap, edgeMinDistMap, maxTimeMinuteSpan);
      // Connectors are restored to their given x relative to aux_m before the second solve.
      if (aux_m != null) {
        adjustPositions(graph, layers, info, -posL[aux_m.index()], posL, nodeAnchors);
      }
      int[] lastL = new int[netw.nodeCount()];
      for (EdgeCursor ec = netw.edges(); ec.ok(); ec.next()) {
        netw.reverseEdge(ec.edge());
      }
      // After the global reversal both arcs of an auxiliary node enter it; they are turned back
      // and their minimum distances exchanged. The connector arcs of aux_m are not in edgeReps and
      // stay reversed.
      for (int i = 0; i < edgeReps.length; i++) {
        Node3 aux = edgeReps[i];
        if (aux != null) {
          Edge e2 = aux.firstInEdge();
          Edge e3 = e2.nextInEdge();
          netw.reverseEdge(e2);
          netw.reverseEdge(e3);
          int tmp = edgeMinDistMap.getInt(e2);
          edgeMinDistMap.setInt(e2, edgeMinDistMap.getInt(e3));
          edgeMinDistMap.setInt(e3, tmp);
        }
      }
      maxTimeMinuteSpan = timeLimit - System.currentTimeMillis() + start_time;
      PathLengths.solve(netw, DataFactory.createNodeMap(lastL), edgeLengthMap, edgeMinDistMap, maxTimeMinuteSpan);
      for (int i = 0; i < lastL.length; i++) {
        // Negation maps the mirrored solution back onto the original direction.
        lastL[i] = -lastL[i];
      }
      if (aux_m != null) {
        adjustPositions(graph, layers, info, -lastL[aux_m.index()], lastL, nodeAnchors);
      }
      int n;
      if (aux_m != null) {
        // With aux_m the shift cancels its summed position. Otherwise it uses the arcs of dummy1,
        // which now enter it, taking the smallest position minus minimum distance in each
        // solution.
        n = -(posL[aux_m.index()] + lastL[aux_m.index()]);
      } else {
        int min_pos_s = Integer.MAX_VALUE;
        int min_pos_t = Integer.MAX_VALUE;
        if (dummy1.inDegree() > 0) {
          for (Edge e2 = dummy1.firstInEdge(); e2 != null; e2 = e2.nextInEdge()) {
            final int strt = e2.source().index();
            final int dist = edgeMinDistMap.getInt(e2);
            min_pos_s = Math.min(min_pos_s, posL[strt] - dist);
            min_pos_t = Math.min(min_pos_t, lastL[strt] - dist);
          }
          n = -(min_pos_s + min_pos_t);
        } else {
          n = 0;
        }
      }
      // Equals 1/5040, that is 1/(2 * unitScale): it averages the two solutions and converts units
      // in one step.
      final double mid = 0.0001984126984126984;
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        final Node3 v = nc.node();
        final int e = nodeAnchors[v.index()].index();
        // When aux_m exists connectors keep their x; every other node takes the averaged position
        // of its anchor.
        if (aux_m == null || !isConnector(graph, info, v, false)) {
          graph.setCenter(v, (posL[e] + lastL[e] + n) * mid, graph.getCenterY(v));
        }
      }
      // Lane extents are read off the borders, lane i spanning pre_Y[i] to tall_Y[i]: with dummy1
      // at 0, left inset 5, one border at 100, dummy2 at 200 and right inset 8, the lanes become
      // -5 to 100 and 100 to 208.
      if (whiskers != null) {
        pre_Y[0] = (posL[dummy1.index()] + lastL[dummy1.index()] + n) * mid - pre_Y[0];
        for (int i = 0; i < whiskers.length; i++) {
          final int e = whiskers[i].index();
          tall_Y[i] = (posL[e] + lastL[e] + n) * mid;
          if (i > 0) {
            pre_Y[i] = tall_Y[i - 1];
          }
        }
        if (whiskers.length > 0) {
          pre_Y[whiskers.length] = tall_Y[whiskers.length - 1];
        }
        tall_Y[whiskers.length] += (posL[dummy2.index()] + lastL[dummy2.index()] + n) * mid;
      }
    } else {
      int[] posL = new int[netw.nodeCount()];
      long maxTimeMinuteSpan = timeLimit - System.currentTimeMillis() + start_time;
      PathLengths.solve(netw, DataFactory.createNodeMap(posL), edgeLengthMap, edgeMinDistMap, maxTimeMinuteSpan);
      // Equals 1/2520, the inverse of unitScale.
      final double mid = 0.0003968253968253968;
      int n;
      if (aux_m != null) {
        n = -posL[aux_m.index()];
        adjustPositions(graph, layers, info, n, posL, nodeAnchors);
      } else if (dummy1.outDegree() > 0) {
        int min_pos = Integer.MAX_VALUE;
        for (Edge e2 = dummy1.firstOutEdge(); e2 != null; e2 = e2.nextOutEdge()) {
          final int tgt = e2.target().index();
          final int dist = edgeMinDistMap.getInt(e2);
          min_pos = Math.min(min_pos, posL[tgt] - dist);
        }
        n = -min_pos;
      } else {
        n = 0;
      }
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        final Node3 v = nc.node();
        if (aux_m == null || !isConnector(graph, info, v, false)) {
          graph.setCenter(v, (n + posL[nodeAnchors[v.index()].index()]) * mid, graph.getCenterY(v));
        }
      }
      // Each node appears twice, once for its in-side and once for its out-side, processed in
      // NodeEntryComparator order.
      if (getCompactEdges()) {
        ChainList q2 = new ChainList();
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
          final Node3 v = nc.node();
          q2.add(new NodeEntry(v, false, v.inDegree(), null));
          q2.add(new NodeEntry(v, true, v.outDegree(), null));
        }
        q2.sort(new NodeEntryComparator(this));
        for (Cursor2 c = q2.cursor(); c.ok(); c.next()) {
          final NodeEntry e1 = (NodeEntry) c.current();
          placeNodeLabels(e1.node, graph, layoutInfo, 0.5d, e1.outgoing);
        }
      }
      if (whiskers != null) {
        // Same lane extents as in compact mode, computed from the single solution.
        pre_Y[0] = (posL[dummy1.index()] + n) * mid - pre_Y[0];
        for (int i = 0; i < whiskers.length; i++) {
          tall_Y[i] = (posL[whiskers[i].index()] + n) * mid;
          if (i > 0) {
            pre_Y[i] = tall_Y[i - 1];
          }
        }
        if (whiskers.length > 0) {
          pre_Y[whiskers.length] = tall_Y[whiskers.length - 1];
        }
        tall_Y[whiskers.length] += (posL[dummy2.index()] + n) * mid;
      }
    }
    // Every node of a lane writes the same extent into its lane item; rank is refreshed once more
    // along the way.
    if (whiskers != null) {
      // store the computed lane positions and widths
      for (int i = 0; i < layers.size(); i++) {
        int r = 0;
        for (ListCell nc = layers.getLayer(i).getNodes().firstCell(); nc != null; nc = nc.succ()) {
          Node3 dv = (Node3) nc.getInfo();
          rank[dv.index()] = r++;
          SortableItem svi = layoutInfo.getNodeInfo(dv).getLane();
          if (svi != null) {
            int n = svi.getIndex();
            svi.setPosition(pre_Y[n]);
            svi.setWidth(tall_Y[n] - pre_Y[n]);
          }
        }
      }
    }
    // Clearing both fields ends the period in which edgeGap and getModel see layout data.
    layoutInfo = null;
    this.context = null;
  }

  /**
   * Selects a subset of the given edges in which no two edges conflict.
   */
  private EdgeList selectEdges(EdgeList el, DataProvider uself) {
    // Builds a conflict graph with one node per listed edge not in uself. It links edges that
    // share a non-type-0 source or target, and pairs that cross, then returns an independent set
    // of it. In compact mode, edges from type-6 sources or into type-7 targets are then dropped.
    Graph maingraph = new Graph();
    HashSet srcSet = new HashSet<>();
    HashSet tgtSet = new HashSet<>();
    EdgeMap representant = DataFactory.createEdgeMap();
    TypedStore reverse = DataFactory.createNodeMap();
    for (EdgeCursor ec2 = el.edges(); ec2.ok(); ec2.next()) {
      final Edge ed = ec2.edge();
      if (!uself.getBool(ed)) {
        srcSet.add(ed.source());
        tgtSet.add(ed.target());
        Node3 csi = maingraph.createNode();
        representant.set(ed, csi);
        reverse.set(csi, ed);
      }
    }
    // edges that share a source conflict with each other
    for (Iterator it = srcSet.iterator(); it.hasNext(); ) {
      final Node3 csi = (Node3) it.next();
      // Only nodes of non-zero type make their edges conflict; representant yields the conflict
      // node of each edge.
      if (layoutInfo.getNodeInfo(csi).getType() != 0) {
        final Edge[] ac_N = new EdgeList(csi.outEdges()).toEdgeArray();
        for (int i = 0; i < ac_N.length; i++) {
          if (!uself.getBool(ac_N[i])) {
            final Node3 tgt_i = (Node3) representant.get(ac_N[i]);
            for (int j = i + 1; j < ac_N.length; j++) {
              if (!uself.getBool(ac_N[j])) {
                final Node3 tgt_j = (Node3) representant.get(ac_N[j]);
                if (tgt_i.getEdgeTo(tgt_j) == null) {
                  maingraph.createEdge(tgt_i, tgt_j);
                }
              }
            }
          }
        }
      }
    }
    // edges that share a target conflict with each other
    for (Iterator it = tgtSet.iterator(); it.hasNext(); ) {
      final Node3 csi = (Node3) it.next();
      if (layoutInfo.getNodeInfo(csi).getType() != 0) {
        final Edge[] ac_N = new EdgeList(csi.inEdges()).toEdgeArray();
        for (int i = 0; i < ac_N.length; i++) {
          if (!uself.getBool(ac_N[i])) {
            final Node3 tgt_i = (Node3) representant.get(ac_N[i]);
            for (int j = i + 1; j < ac_N.length; j++) {
              if (!uself.getBool(ac_N[j])) {
                final Node3 tgt_j = (Node3) representant.get(ac_N[j]);
                if (tgt_i.getEdgeTo(tgt_j) == null) {
                  maingraph.createEdge(tgt_i, tgt_j);
                }
              }
            }
          }
        }
      }
    }
    // crossing edges conflict with each other
    final Edge[] edges = el.toEdgeArray();
    for (int i = 0; i < edges.length; i++) {
      final Edge eia = edges[i];
      if (!uself.getBool(eia)) {
        final Node3 tgt_i = (Node3) representant.get(eia);
        for (int j = i + 1; j < edges.length; j++) {
          final Edge eib = edges[j];
          if (!uself.getBool(eib) && areCrossing(eia, eib, layoutInfo)) {
            maingraph.createEdge(tgt_i, (Node3) representant.get(eib));
          }
        }
      }
    }
    EdgeList el2 = new EdgeList();
    for (NodeCursor nc = IndependentSets.independentSet(maingraph).nodes(); nc.ok(); nc.next()) {
      final Edge lg = (Edge) reverse.get(nc.node());
      NodeData srcInfo = layoutInfo.getNodeInfo(lg.source());
      NodeData tgtInfo = layoutInfo.getNodeInfo(lg.target());
      // Keeps the edge unless compact mode is on and it starts at a type-6 node or ends at a
      // type-7 node.
      if (!getCompactMode() || srcInfo.getType() != 6 && tgtInfo.getType() != 7) {
        el2.add(lg);
      }
    }
    return el2;
  }

  /**
   * Two edges between the same pair of layers cross exactly when their source order and target
   * order are opposite; equal positions at either end count as no crossing. Edges from different
   * layer pairs raise a RuntimeException.
   */
  private static boolean areCrossing(Edge eia, Edge eib, ElementLookup info) {
    final NodeData sroot = info.getNodeInfo(eia.source());
    final NodeData stree = info.getNodeInfo(eib.source());
    final NodeData tta = info.getNodeInfo(eia.target());
    final NodeData ttb = info.getNodeInfo(eib.target());
    if (sroot.getLayerIndex() != stree.getLayerIndex() ||
        tta.getLayerIndex() != ttb.getLayerIndex()) {
      throw new RuntimeException("wrong input");
    }
    return sroot.getPosition() < stree.getPosition() && tta.getPosition() > ttb.getPosition()
        || sroot.getPosition() > stree.getPosition() && tta.getPosition() < ttb.getPosition();
  }

  /**
   * Moves the connectors back to their given x-coordinates and shifts or stretches
   * the nodes between them accordingly.
   */
  private void adjustPositions(LayoutGraph graph, SegmentView layers,
                               ElementLookup info, int n, int[] posL,
                               Node3[] nodeAnchors) {
    // Works in network units: for each layer, pos is how far a connector's current x times 2520
    // lies from its solved position plus n. Connectors move by pos, and the nodes around them
    // follow.
    if (!optimizeOrder) {
      return;
    }
    for (int i = 0; i < layers.size(); i++) {
      LayerInfo l = layers.getLayer(i);
      ListCell t = null;
      int to_left = 0;
      for (ListCell nc = l.getNodes().firstCell(); nc != null; nc = nc.succ()) {
        final Node3 v = (Node3) nc.getInfo();
        if (!isConnector(graph, info, v, false)) {
          continue;
        }
        int pos = (int) Math.rint(graph.getCenterX(v) * unitScale) - (n + posL[nodeAnchors[v.index()].index()]);
        if (pos != 0 || to_left != 0) {
          if (t == null) {
            // Before the first moved connector, only leftward moves are passed on to the nodes on
            // its left.
            if (pos < 0) {
              for (ListCell z_nc = l.getNodes().firstCell(); z_nc != nc; z_nc = z_nc.succ()) {
                posL[nodeAnchors[((Node3) z_nc.getInfo()).index()].index()] += pos;
              }
            }
          } else {
            // mo is this connector's move relative to the previous connector's move.
            final int mo = pos - to_left;
            if (mo < 0) {
              // When the gap between two connectors shrinks, the nodes between are rescaled
              // linearly. With the previous connector at 0 moved by 10 and this one at 100 moving
              // by -20, a node at 50 lands at 10 + rint(0.5 * 70) = 45, halfway between 10 and 80.
              int k = 1;
              int left_pos = posL[nodeAnchors[((Node3) t.getInfo()).index()].index()] - to_left;
              int right_pos = posL[nodeAnchors[v.index()].index()];
              for (ListCell z_nc = t.succ(); z_nc != nc; z_nc = z_nc.succ(), k++) {
                Node3 q = (Node3) z_nc.getInfo();
                final double ratio = (double) (posL[nodeAnchors[q.index()].index()] - left_pos) /
                    (right_pos - left_pos);
                posL[nodeAnchors[q.index()].index()] =
                    left_pos + to_left + (int) Math.rint(ratio * (right_pos + pos - (left_pos + to_left)));
              }
            } else if (to_left > 0) {
              // When the gap grows after a rightward move of the previous connector, the nodes
              // between move by the mean of both moves: moves of 10 and 30 give 20.
              final int remaining = to_left + mo / 2;
              for (ListCell z_nc = t.succ(); z_nc != nc; z_nc = z_nc.succ()) {
                posL[nodeAnchors[((Node3) z_nc.getInfo()).index()].index()] += remaining;
              }
            }
          }
          posL[nodeAnchors[v.index()].index()] += pos;
        }
        to_left = pos;
        t = nc;
      }
      // Nodes right of the last connector follow its move only when that move is to the right.
      if (to_left > 0 && t != null) {
        for (ListCell nc = t.succ(); nc != null; nc = nc.succ()) {
          posL[nodeAnchors[((Node3) nc.getInfo()).index()].index()] += to_left;
        }
      }
    }
  }

  /**
   * Rounds the weight to the nearest int before delegating, so lane weights computed as doubles
   * can be stored.
   */
  private void addEdge(Node3 a, Node3 b, double gap,
                       double distance, Graph network, EdgeMap typET, EdgeMap edpM) {
    createEdge(a, b, gap, (int) Math.rint(distance), network, typET, edpM);
  }

  /**
   * The minimum distance is rounded up after scaling, so any positive gap survives: 1.5 gives 3780
   * and 0.0004 gives 2, while zero or negative gaps become 0.
   */
  private Edge createEdge(Node3 a, Node3 b,
                          double gap, int eType,
                          Graph network, EdgeMap typET,
                          EdgeMap edpM) {
    Edge zx = network.createEdge(a, b);
    typET.setInt(zx, eType);
    if (gap > 0.0) {
      edpM.setInt(zx, (int) Math.ceil(unitScale * gap));
    } else {
      edpM.setInt(zx, 0);
    }
    return zx;
  }

  /**
   * Two connectors may touch when optimizeOrder is on. Otherwise the context's minimum distance is
   * used when present and non-negative, else 0; either node may be null when a border is involved.
   */
  protected double edgeGap(LayoutGraph graph, LayerInfo l, Node3 a, Node3 b) {
    if (optimizeOrder && a != null && b != null &&
        isConnector(graph, layoutInfo, a, false) &&
        isConnector(graph, layoutInfo, b, false)) {
      return 0.0d;
    }
    if (context != null) {
      double d = context.getMinDistance(graph, l, layoutInfo, a, b);
      if (d >= 0.0) {
        return d;
      }
    }
    return 0.0d;
  }

  public boolean isIncremental() {
    return incremental;
  }

  public void setIncremental(boolean incremental) {
    this.incremental = incremental;
  }

  /**
   * Distributes the port offsets of the edges at both end nodes of the given edge.
   */
  private void placeEndLabels(Edge p, LayoutGraph graph,
                              ElementLookup info, double spacing,
                              boolean balanced) {
    // Centers the port of edge p at both of its ends and spreads the other free ports evenly on
    // either side. At the source, width 40 gives w = 20; with two ports before p and one after,
    // balanced, and spacing 0.5, h = 20 / 2.5 = 8, so the earlier ports get -8 and -16, nearest
    // first, and the later one +8.
    if (!isDirectional(info.getEdgeInfo(p), false)) {
      return;
    }
    // source side
    ChainList dq1 = collectInLabels(p.source(), info, graph);
    ChainList dq2 = new ChainList();
    ChainList dq3 = new ChainList();
    boolean qb_found = false;
    for (Cursor2 c1 = dq1.cursor(); c1.ok(); c1.next()) {
      EdgePortData data = (EdgePortData) c1.current();
      if (data.represents(p)) {
        qb_found = true;
        data.setSourceOffset(new Point2(0.0, data.getSourceOffset().y));
      } else if (!qb_found) {
        dq2.add(data);
      } else {
        dq3.add(data);
      }
    }
    double w = graph.getWidth(p.source()) / 2.0;
    double h = w / ((balanced ? Math.max(dq2.size(), dq3.size()) : dq2.size()) + spacing);
    double dn = 0.0;
    // Reversing makes the port nearest to p receive the smallest shift.
    dq2.reverse();
    for (Cursor2 c1 = dq2.cursor(); c1.ok(); c1.next()) {
      EdgePortData data = (EdgePortData) c1.current();
      dn -= h;
      data.setSourceOffset(new Point2(dn, data.getSourceOffset().y));
    }
    int n = balanced ? Math.max(dq2.size(), dq3.size()) : dq3.size();
    h = w / (n + spacing);
    dn = 0.0;
    for (Cursor2 c1 = dq3.cursor(); c1.ok(); c1.next()) {
      EdgePortData data = (EdgePortData) c1.current();
      dn += h;
      data.setSourceOffset(new Point2(dn, data.getSourceOffset().y));
    }
    // target side
    dq1 = collectOutLabels(p.target(), info, graph);
    dq2 = new EdgeList();
    dq3 = new EdgeList();
    qb_found = false;
    for (Cursor2 c1 = dq1.cursor(); c1.ok(); c1.next()) {
      EdgePortData data = (EdgePortData) c1.current();
      if (data.represents(p)) {
        qb_found = true;
        data.setTargetOffset(new Point2(0.0, data.getTargetOffset().y));
      } else if (!qb_found) {
        dq2.add(data);
      } else {
        dq3.add(data);
      }
    }
    w = graph.getWidth(p.target()) / 2.0;
    h = w / ((balanced ? Math.max(dq2.size(), dq3.size()) : dq2.size()) + spacing);
    dn = 0.0;
    dq2.reverse();
    for (Cursor2 c1 = dq2.cursor(); c1.ok(); c1.next()) {
      EdgePortData data = (EdgePortData) c1.current();
      dn -= h;
      data.setTargetOffset(new Point2(dn, data.getTargetOffset().y));
    }
    n = balanced ? Math.max(dq2.size(), dq3.size()) : dq3.size();
    h = w / (n + spacing);
    dn = 0.0;
    for (Cursor2 c1 = dq3.cursor(); c1.ok(); c1.next()) {
      EdgePortData data = (EdgePortData) c1.current();
      dn += h;
      data.setTargetOffset(new Point2(dn, data.getTargetOffset().y));
    }
  }

  /**
   * Uses the ports that lie inside the node as fixed points and spreads the other
   * ports of one side of the node between them.
   */
  private void placeNodeLabels(Node3 p, LayoutGraph graph,
                               ElementLookup info, double spacing,
                               boolean outgoing) {
    // Works on one side of node p. Ports whose checked point lies within the node's x-range become
    // fixed points at that x, provided they leave more than spacingFactor per waiting port on the
    // left and per remaining port on the right; the ports between are grouped and spread by
    // spreadLabels. For a node spanning 0 to 60, a port at 30 with none waiting and two after it
    // qualifies, since 30 > 3 and 30 > 9.
    double d1 = graph.getX(p);
    double d2 = d1 + graph.getWidth(p);
    if (outgoing) {
      ChainList dq1 = collectInLabels(p, info, graph);
      ChainList dq2 = new ChainList();
      double dx = d1;
      ChainList dq3 = new ChainList();
      ChainList group = new ChainList();
      int n = dq1.size();
      for (Cursor2 c1 = dq1.cursor(); c1.ok(); c1.next()) {
        EdgePortData data = (EdgePortData) c1.current();
        n--;
        double d = data.getSecondPoint().x;
        boolean b = isLabelInside(data, graph, true);
        if (b && d > dx
            && d - dx > spacingFactor * (group.size() + 1)
            && d2 - d > spacingFactor * (n + 1)) {
          dx = data.getSecondPoint().x;
          data.setFirstPoint(new Point2(dx, data.getFirstPoint().y));
          dq2.add(data);
          dq3.add(group);
          group = new ChainList();
        } else {
          group.add(data);
        }
      }
      // Groups are spread only when a fixed point exists; the trailing group is added last, so the
      // list holds one more group than there are fixed points, as spreadLabels expects.
      if (!dq2.isEmpty()) {
        dq3.add(group);
        spreadLabels((EdgePortData[]) dq2.toArray(new EdgePortData[dq2.size()]),
            dq3, graph, true, spacing, false);
      }
      return;
    }
    ChainList dq1 = collectOutLabels(p, info, graph);
    ChainList dq2 = new ChainList();
    double dx = d1;
    ChainList dq3 = new ChainList();
    ChainList group = new EdgeList();
    int n = dq1.size();
    for (Cursor2 c1 = dq1.cursor(); c1.ok(); c1.next()) {
      EdgePortData data = (EdgePortData) c1.current();
      n--;
      double d = data.getFirstPoint().x;
      boolean b = isLabelInside(data, graph, false);
      if (b && d > dx
          && d - dx > spacingFactor * (group.size() + 1)
          && d2 - d > spacingFactor * (n + 1)) {
        dx = data.getFirstPoint().x;
        data.setSecondPoint(new Point2(dx, data.getSecondPoint().y));
        dq2.add(data);
        dq3.add(group);
        group = new ChainList();
      } else {
        group.add(data);
      }
    }
    if (!dq2.isEmpty()) {
      dq3.add(group);
      spreadLabels((EdgePortData[]) dq2.toArray(new EdgePortData[dq2.size()]),
          dq3, graph, false, spacing, false);
    }
  }

  /**
   * A port qualifies when it is free (absent, or not fixed and on the bottom side for sources or
   * the top side for targets) and its checked point lies strictly inside the node's horizontal
   * extent.
   */
  private static boolean isLabelInside(EdgePortData edgeLabel,
                                       LayoutGraph graph, boolean e) {
    if (e) {
      final Box2 dn = graph.getBox(edgeLabel.getSourceNode());
      final double dx = edgeLabel.getSecondPoint().x;
      return (edgeLabel.getSourcePort() == null ||
          !edgeLabel.getSourcePort().isFixed() && edgeLabel.getSourcePort().isBottomSide())
          && dx > dn.getX() && dx < dn.getX() + dn.getWidth();
    }
    final Box2 dn = graph.getBox(edgeLabel.getTargetNode());
    final double dx = edgeLabel.getFirstPoint().x;
    return (edgeLabel.getTargetPort() == null ||
        !edgeLabel.getTargetPort().isFixed() && edgeLabel.getTargetPort().isTopSide())
        && dx > dn.getX() && dx < dn.getX() + dn.getWidth();
  }

  /**
   * Group k of list holds the ports before fixed point k, and the final group those after the last
   * fixed point, so list needs v_q.length + 1 groups. Earlier groups are spaced leftward from
   * their fixed point toward the previous one or the node's left side, the last group rightward
   * toward the node's right side.
   */
  private void spreadLabels(EdgePortData[] v_q,
                            ChainList list,
                            LayoutGraph graph,
                            boolean in_or_out_direction,
                            double spacing,
                            boolean b_balance) {
    if (v_q == null || v_q.length == 0) {
      return;
    }
    int max_n = 0;
    if (b_balance) {
      for (Cursor2 c1 = list.cursor(); c1.ok(); c1.next()) {
        max_n = Math.max(max_n, ((ChainList) c1.current()).size());
      }
    }
    Cursor2 c1 = list.cursor();
    double dn = in_or_out_direction ?
        graph.getX(v_q[0].getSourceNode()) :
        graph.getX(v_q[0].getTargetNode());
    for (int i = 0; i < v_q.length; i++) {
      EdgePortData data = v_q[i];
      double dq = in_or_out_direction ?
          data.getFirstPoint().x :
          data.getSecondPoint().x;
      ChainList q2 = (ChainList) c1.current();
      if (!q2.isEmpty()) {
        int n = b_balance ? max_n : q2.size();
        // The first gap keeps a margin at the node side: left side 0, fixed x 30, two ports and
        // spacing 0.5 give steps of 12, placing them at 18 and 6. Between fixed points at 30 and
        // 60, two ports use steps of 10 and land at 50 and 40.
        double d = (dq - dn) / (i == 0 ? n + spacing : n + 1);
        q2.reverse();
        double d1 = dq;
        for (Cursor2 c2 = q2.cursor(); c2.ok(); c2.next()) {
          EdgePortData label = (EdgePortData) c2.current();
          d1 -= d;
          if (in_or_out_direction) {
            label.setFirstPoint(new Point2(d1, label.getFirstPoint().y));
          } else {
            label.setSecondPoint(new Point2(d1, label.getSecondPoint().y));
          }
        }
      }
      dn = dq;
      c1.next();
    }
    ChainList q2 = (ChainList) c1.current();
    if (q2.isEmpty()) {
      return;
    }
    EdgePortData data = v_q[v_q.length - 1];
    double d = ((in_or_out_direction ?
        graph.getX(data.getSourceNode()) + graph.getWidth(data.getSourceNode()) :
        graph.getX(data.getTargetNode()) + graph.getWidth(data.getTargetNode())) - dn)
        / ((b_balance ? max_n : q2.size()) + spacing);
    double dq = dn;
    for (Cursor2 c2 = q2.cursor(); c2.ok(); c2.next()) {
      EdgePortData label = (EdgePortData) c2.current();
      dq += d;
      if (in_or_out_direction) {
        label.setFirstPoint(new Point2(dq, label.getFirstPoint().y));
      } else {
        label.setSecondPoint(new Point2(dq, label.getSecondPoint().y));
      }
    }
  }

  /**
   * True when the source port is absent or on the bottom side and the target port is absent or on
   * the top side; fixed ports only pass when the flag is true.
   */
  private static boolean isDirectional(Mapping data, boolean source_on_outgoing) {
    return (data.getSourcePort() == null
        || (!data.getSourcePort().isFixed() || source_on_outgoing) && data.getSourcePort().isBottomSide())
        && (data.getTargetPort() == null
        || (!data.getTargetPort().isFixed() || source_on_outgoing) && data.getTargetPort().isTopSide());
  }

  /**
   * Gathers the node's out-edges without a fixed source port, plus same-layer edges whose free
   * port at this node lies on side 2, then sorts them with LeftSorter.
   */
  private ChainList collectInLabels(Node3 node, ElementLookup info, LayoutGraph graph) {
    ChainList result = new ChainList();
    for (EdgeCursor ec = node.outEdges(); ec.ok(); ec.next()) {
      final Edge di = ec.edge();
      Mapping e = info.getEdgeInfo(di);
      if (e.getSourcePort() == null || !e.getSourcePort().isFixed()) {
        result.add(new EdgePortData(di, graph, info, false, null));
      }
    }
    // add the same layer edges that leave the node at the side
    NodeData ndt = info.getNodeInfo(node);
    if (ndt.sameLayerEdgeCount() > 0) {
      for (ListCell c = ndt.firstSameLayerCell(); c != null; c = c.succ()) {
        final Edge di = (Edge) c.getInfo();
        Mapping e = info.getEdgeInfo(di);
        if (di.source() == node && e.getSourcePort() != null
            && !e.getSourcePort().isFixed() && e.getSourcePort().getSide() == 2) {
          result.add(new EdgePortData(di, graph, info, false, null));
        } else if (di.target() == node && e.getTargetPort() != null
            && !e.getTargetPort().isFixed() && e.getTargetPort().getSide() == 2) {
          result.add(new EdgePortData(di, graph, info, true, null));
        }
      }
    }
    result.sort(new LeftSorter(this));
    return result;
  }

  /**
   * Gathers the node's in-edges without a fixed target port, plus same-layer edges whose free port
   * at this node lies on side 1, then sorts them with RightSorter.
   */
  private ChainList collectOutLabels(Node3 node, ElementLookup info, LayoutGraph graph) {
    ChainList result = new EdgeList();
    for (EdgeCursor ec = node.inEdges(); ec.ok(); ec.next()) {
      final Edge di = ec.edge();
      Mapping e = info.getEdgeInfo(di);
      if (e.getTargetPort() == null || !e.getTargetPort().isFixed()) {
        result.add(new EdgePortData(di, graph, info, false, null));
      }
    }
    // add the same layer edges that enter the node at the side
    NodeData ndt = info.getNodeInfo(node);
    if (ndt.sameLayerEdgeCount() > 0) {
      for (ListCell c = ndt.firstSameLayerCell(); c != null; c = c.succ()) {
        final Edge di = (Edge) c.getInfo();
        Mapping e = info.getEdgeInfo(di);
        if (di.target() == node && e.getTargetPort() != null
            && !e.getTargetPort().isFixed() && e.getTargetPort().getSide() == 1) {
          result.add(new EdgePortData(di, graph, info, false, null));
        } else if (di.source() == node && e.getSourcePort() != null
            && !e.getSourcePort().isFixed() && e.getSourcePort().getSide() == 1) {
          result.add(new EdgePortData(di, graph, info, true, null));
        }
      }
    }
    result.sort(new RightSorter(this));
    return result;
  }

  /**
   * Records each node's position in its layer. Then, per layer from the second on, it collects the
   * in-edges with positive weight that pass isDirectional with fixed ports allowed, and lets
   * routeBends mark a conflict-free subset in usetype. Earlier layers are numbered first, so a
   * source in an earlier layer already has its position when read.
   */
  private void assignRanks(LayoutGraph graph,
                           SegmentView layers, ElementLookup info,
                           EdgeMap usetype, DataProvider nodeToAlignWithId) {
    final int[] u_nodes = new int[graph.numberOfNodes()];
    final int l = layers.size();
    int i = 0;
    for (NodeCursor nc_m = layers.getLayer(0).getNodes().nodes(); nc_m.ok(); nc_m.next()) {
      u_nodes[nc_m.node().index()] = i++;
    }
    for (i = 1; i < l; i++) {
      ChainList z0_Rels = new ChainList();
      int j = 0;
      for (NodeCursor nc_m = layers.getLayer(i).getNodes().nodes(); nc_m.ok(); nc_m.next()) {
        final Node3 v = nc_m.node();
        u_nodes[v.index()] = j++;
        for (EdgeCursor ec = v.inEdges(); ec.ok(); ec.next()) {
          final Edge rel = ec.edge();
          final Mapping data = info.getEdgeInfo(rel);
          // Every considered in-edge is reset to unmarked before selection.
          usetype.setBool(rel, false);
          double u_type = edgeWeight(graph, rel, info, nodeToAlignWithId);
          if (u_type > 0.0 && isDirectional(data, true)) {
            z0_Rels.add(new ChainEntry(u_nodes[rel.source().index()],
                u_nodes[rel.target().index()], rel, u_type));
          }
        }
      }
      routeBends(z0_Rels, usetype);
    }
  }

  /**
   * Uses the priority of the original edge when one is recorded, plus 1 when the target is set to
   * align with this edge's source. Without a priority provider that alignment alone gives 1, and
   * anything else 0.
   */
  private int edgeWeight(LayoutGraph graph, Edge rel, ElementLookup info, DataProvider nodeToAlignWithId) {
    final Mapping dblist = info.getEdgeInfo(rel);
    final Edge eic = dblist.getOriginalEdge() != null ? dblist.getOriginalEdge() : rel;
    DataProvider leafEdgeId = graph.getDataProvider(LayoutKeys.EDGE_PRIORITY);
    final boolean globalEdge = nodeToAlignWithId != null
        && nodeToAlignWithId.get(rel.target()) == rel.source();
    if (leafEdgeId != null) {
      return leafEdgeId.getInt(eic) + (globalEdge ? 1 : 0);
    }
    if (globalEdge) {
      return 1;
    }
    return 0;
  }

  /**
   * Greedily selects non-conflicting edges by weight and marks them in usetype.
   */
  private void routeBends(final ChainList list,
                          EdgeMap usetype) {
    // Builds a conflict graph over the candidates, then repeatedly takes the best remaining one in
    // RankComparator order, marks its edge, and removes it and every conflicting candidate.
    Graph maingraph = new Graph();
    TypedStore reverse = DataFactory.createNodeMap();
    for (Cursor2 c1 = list.cursor(); c1.ok(); c1.next()) {
      ChainEntry curr = (ChainEntry) c1.current();
      curr.node = maingraph.createNode();
      reverse.set(curr.node, curr);
    }
    ChainList possibleBends = new ChainList(list);
    possibleBends.sort(new TargetPositionComparator(null));
    // The inner scan stops at the first candidate with a larger target position, relying on the
    // ascending order, so each pair is tested from the entry with the larger target position;
    // containsEdge keeps ties from adding a second edge.
    for (Cursor2 c1 = list.cursor(); c1.ok(); c1.next()) {
      ChainEntry curr = (ChainEntry) c1.current();
      for (Cursor2 c2 = possibleBends.cursor(); c2.ok(); c2.next()) {
        ChainEntry q = (ChainEntry) c2.current();
        if (q == curr) {
          continue;
        }
        if (q.targetPos > curr.targetPos) {
          // the candidates are sorted by their target position
          break;
        }
        if (isCrossingPair(curr, q) && !maingraph.containsEdge(q.node, curr.node)) {
          maingraph.createEdge(curr.node, q.node);
        }
      }
    }
    possibleBends.sort(new RankComparator(null));
    ChainEntry curr = pickBest(possibleBends);
    while (curr != null) {
      usetype.setBool(curr.edge, true);
      // Neighbours leave the conflict graph and lose their node, so pickBest skips them; the
      // chosen entry's cell was already removed by pickBest.
      for (NodeCursor q2 = curr.node.neighbors(); q2.ok(); q2.next()) {
        ChainEntry q = (ChainEntry) reverse.get(q2.node());
        maingraph.removeNode(q.node);
        q.node = null;
      }
      maingraph.removeNode(curr.node);
      curr = pickBest(possibleBends);
    }
  }

  /**
   * Sharing a source or target position counts as a conflict, just like opposite order.
   */
  private static boolean isCrossingPair(ChainEntry a, ChainEntry b) {
    if (a.sourcePos == b.sourcePos || a.targetPos == b.targetPos) {
      return true;
    }
    return a.sourcePos > b.sourcePos && a.targetPos < b.targetPos
        || a.sourcePos < b.sourcePos && a.targetPos > b.targetPos;
  }

  /**
   * Removes and returns the entry of highest weight whose node has the smallest degree.
   */
  private ChainEntry pickBest(ChainList listOfCurr) {
    // Live entries are scanned until one has a lower weight than the best so far; among those
    // scanned, the one with the smallest conflict degree wins, and the first on ties. On a list
    // ordered by falling weight this limits the choice to the top weight group.
    double d_best = -Double.MAX_VALUE;
    int minDeg = Integer.MAX_VALUE;
    ListCell nc2_best = null;
    for (ListCell nc2 = listOfCurr.firstCell(); nc2 != null; nc2 = nc2.succ()) {
      ChainEntry gbest = (ChainEntry) nc2.getInfo();
      if (gbest.node != null) {
        if (!(gbest.weight >= d_best)) {
          break;
        }
        if (gbest.node.degree() < minDeg) {
          d_best = gbest.weight;
          minDeg = gbest.node.degree();
          nc2_best = nc2;
        }
      }
    }
    if (nc2_best == null) {
      return null;
    }
    return (ChainEntry) listOfCurr.removeCell(nc2_best);
  }

  /**
   * Exposes the lookup of the layout call in progress to code in this package; outside layout it
   * returns null.
   */
  static ElementLookup getModel(IncrementalPlacer placer) {
    return placer.layoutInfo;
  }
}
