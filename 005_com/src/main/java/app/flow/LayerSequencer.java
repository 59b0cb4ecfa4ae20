package app.flow;

import layout.hierarchic.constraints.ElementLookup;
import app.flow.constraints.GroupingSupport;
import layout.hierarchic.constraints.LayerSequence;
import layout.hierarchic.constraints.LayerSorter;
import layout.hierarchic.constraints.SequenceLayerSorter;
import app.graph.Cell;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.EdgeMarks;
import app.graph.GraphObject;
import app.graph.Node2;
import app.graph.NodeCursor;
import app.graph.NodeMarks;
import app.graph.NodePredicate;
import app.graph.NodeStack;
import app.graph.NodeValueAcceptor;
import app.layout.DecodeContext;
import app.layout.LayoutKeys;
import app.metrics.Context;
import app.metrics.GraphPartitioner;
import app.metrics.Graphs;
import app.metrics.Options;
import app.metrics.Ordering;
import app.util.EdgeCollector;
import app.util.FlagArrayFactory;
import app.util.ListSorter;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Assigns layer numbers to the nodes of a graph and moves single nodes into
 * other layers when this reduces the number of edges spanning several layers.
 */
public class LayerSequencer implements LayerSorter, CostFunction {
  /**
   * When true, assignLayers runs sequenceLayers. When false, it runs iterateLayering, which
   * repeats computeLayering until the layer count stops shrinking.
   */
  private boolean barycenterMode = true;

  /**
   * Crossing count from which a node is no longer moved into another layer.
   */
  int layerSpacing = 5;

  /**
   * If set, the initial layering is computed by a ValueMapper instead of
   * the topological ordering.
   */
  boolean preserveOrder = false;

  public boolean isBarycenterMode() {
    return barycenterMode;
  }

  public void setBarycenterMode(boolean enabled) {
    barycenterMode = enabled;
  }

  public int getLayerSpacing() {
    return layerSpacing;
  }

  public void setLayerSpacing(int spacing) {
    layerSpacing = spacing;
  }

  /**
   * Layers the graph from a topological numbering or from ValueMapper, depending on preserveOrder.
   * Each node is first moved up and then down into cheap layers. Group nodes and the artificial
   * root are excluded, and the result has no gaps. The graph must carry a "groupingSupport" data
   * provider.
   */
  private int sequenceLayers(DecodeContext graph, NodeMarks layerNrs, EdgeList edges2Reverse) {
    boolean abort = Flags.aborted;
    int maxLayerNumber = 0;

    EdgeCollector edgeCollector = new EdgeCollector(graph);
    GroupingSupport groupingSupport = (GroupingSupport) graph.getDataProvider("groupingSupport").get(graph);

    // Hide the group nodes
    NodeCursor nc = graph.nodes();
    while (nc.ok()) {
      Node2 node = nc.node();
      if (groupingSupport.isGroupNode(node)) {
        // Hidden group nodes take no part in the layering. unhideAll restores them before
        // returning.
        edgeCollector.hideNode(node);
      }
      nc.next();
      if (abort) break;
    }

    // Create an artifical root node with edges to every other node
    // which has inDegree 0
    Node2 artificalRoot = graph.createNode();

    // After this loop, artificalRoot is the only node with in-degree 0, so every other node has at
    // least one parent.
    nc = graph.nodes();
    while (nc.ok()) {
      Node2 node = nc.node();
      if (node != artificalRoot && node.inDegree() == 0) {
        graph.createEdge(artificalRoot, node);
      }
      nc.next();
      if (abort) break;
    }

    // assign the initial layer numbers
    if (preserveOrder) {
      ValueMapper marker = new ValueMapper();
      // The root is centred at the smallest possible y, so no other node lies above it.
      graph.setCenter(artificalRoot, 0.0, -Double.MAX_VALUE);
      maxLayerNumber = marker.computeLayers(graph, layerNrs, edges2Reverse);
    } else {
      // The root is the only candidate with in-degree 0, so it is ranked first and gets 0. Each
      // ranked node gets the next index, so all numbers stay below nodeCount and nodeCount + 1
      // bounds the crossing arrays.
      orderTopologically(graph, layerNrs, artificalRoot);
      maxLayerNumber = graph.nodeCount() + 1;
    }

    NodeMarks edgeLevel = FlagArrayFactory.createNodeMap(new int[graph.nodeCount()]);
    nc = graph.nodes();
    while (nc.ok()) {
      assignDepth(edgeLevel, nc.node(), layerNrs);
      nc.next();
      if (abort) break;
    }

    // Compute the number of nodes that can be reached from a node.
    NodeMarks nodesReached = FlagArrayFactory.createNodeMap(new int[graph.nodeCount()]);
    nc = graph.nodes();
    while (nc.ok()) {
      Node2 node = nc.node();
      // Size of the set reachable from the node. The comparator below uses it to break ties
      // between nodes in the same layer.
      nodesReached.setInt(node, GraphPartitioner.collectReachable(graph, new NodeStack(node), Integer.MAX_VALUE).size());
      nc.next();
      if (abort) break;
    }

    Comparator cmp = new Comparator() {
      public int compare(Object o1, Object o2) {
        int diff = ListSorter.compare(layerNrs.getInt(o1), layerNrs.getInt(o2));
        if (diff == 0) {
          diff = ListSorter.compare(nodesReached.getInt(o1), nodesReached.getInt(o2));
        }
        return diff;
      }
    };

    NodeStack nodes = new NodeStack(graph.getNodeArray());
    nodes.sort(cmp);

    NodePredicate groupSrc = graph.getDataProvider(LayoutKeys.GROUP_SOURCE_KEY);
    NodePredicate groupTgt = graph.getDataProvider(LayoutKeys.GROUP_TARGET_KEY);
    // process nodes sorted by their layer number
    next:
    while (!nodes.isEmpty()) {
      Node2 node = nodes.popNode();

      int layer = layerNrs.getInt(node);
      // Cost of each layer: its nodes, plus the edges passing through it, plus one per group whose
      // range covers it. Every layer number must be below maxLayerNumber. The array is rebuilt for
      // every node, so earlier moves are taken into account.
      int[] numCrossings = new int[maxLayerNumber];

      // Count the nodes of each layer
      nc = graph.nodes();
      while (nc.ok()) {
        numCrossings[layerNrs.getInt(nc.node())]++;
        nc.next();
        if (abort) continue next;
      }

      // Count the edges passing through each layer
      EdgeCursor ec = graph.edges();
      while (ec.ok()) {
        Edge e = ec.edge();

        // Edges whose source and target lie in the same group are ignored.
        if (e.source() != artificalRoot && (groupSrc == null || groupTgt == null
            || groupSrc.get(e) != groupTgt.get(e) && (groupSrc.get(e) == null || !groupSrc.get(e).equals(groupTgt.get(e))))) {
          // Only the layers strictly between the two ends are counted. An edge from layer 1 to
          // layer 4 adds to layers 2 and 3. An edge between adjacent layers adds nothing.
          int start = Math.min(layerNrs.getInt(e.source()), layerNrs.getInt(e.target())) + 1;
          int end = Math.max(layerNrs.getInt(e.source()), layerNrs.getInt(e.target())) - 1;
          for (int l = start; l <= end; ++l) {
            numCrossings[l]++;
          }
        }

        ec.next();
        if (abort) break;
      }

      // Add the layer ranges spanned by the groups
      Map<Object, int[]> map = new HashMap<Object, int[]>();
      accumulateBounds(graph, layerNrs, map);

      for (Map.Entry<Object, int[]> entry : map.entrySet()) {
        int[] startEndRankPair = entry.getValue();
        for (int l = startEndRankPair[0]; l <= startEndRankPair[1]; ++l) {
          numCrossings[l]++;
        }
      }

      int smallest = getLayerSpacing();

      // Find the highest layer of the node's parents
      int sl = -1;
      Edge ie = node.firstInEdge();
      while (ie != null) {
        sl = Math.max(layerNrs.getInt(ie.source()), sl);
        ie = ie.nextInEdge();
        if (abort) continue next;
      }

      // Move the node upwards as long as the layers above are cheap enough
      for (int l = layer - 1; l > sl; --l) {
        int crossings = numCrossings[l];
        // The node stops only where a layer holds at least layerSpacing entries and canMoveAbove
        // holds. A full layer is still entered when canMoveAbove fails. The node moves one layer
        // at a time, so it ends just below the first layer that stops it.
        if (crossings >= smallest && (crossings < smallest || canMoveAbove(node, layerNrs, artificalRoot))) {
          continue next;
        }
        layerNrs.setInt(node, l);
        if (abort) break;
      }
    }

    // The downward pass reuses maxLayerNumber, because moving nodes up never creates a higher
    // layer number.
    moveNodesDown(graph, layerNrs, maxLayerNumber, artificalRoot);
    maxLayerNumber = 0;

    if (artificalRoot != null) {
      // Remove the artifical root and shift all layer numbers up by one.
      graph.removeNode(artificalRoot);

      for (nc = graph.nodes(); nc.ok(); nc.next()) {
        Node2 node = nc.node();
        layerNrs.setInt(node, layerNrs.getInt(node) - 1);
        if (abort) break;
      }
    }

    for (nc = graph.nodes(); nc.ok(); nc.next()) {
      maxLayerNumber = Math.max(maxLayerNumber, layerNrs.getInt(nc.node()));
      if (abort) break;
    }

    // Close gaps between the used layer numbers
    maxLayerNumber = normalizeLayers(graph, layerNrs, layerNrs);

    edgeCollector.unhideAll();

    return maxLayerNumber + 1;
  }

  /**
   * Stores the highest layer among the node and its children.
   */
  private void assignDepth(NodeMarks marks, Node2 node, NodePredicate layers) {
    boolean abort = Flags.aborted;
    int depth = layers.getInt(node);

    for (Edge oe = node.firstOutEdge(); oe != null; oe = oe.nextOutEdge()) {
      depth = Math.max(depth, layers.getInt(oe.target()));
      if (abort) return;
    }

    marks.setInt(node, depth);
  }

  /**
   * A node with exactly one parent qualifies when that parent is the root. It also qualifies when
   * the parent has another child in the node's layer or below. The node counts itself, so
   * crossings > 1 means at least one other such child.
   */
  private boolean canMoveAbove(Node2 node, NodeMarks layers, Node2 artificalRoot) {
    boolean abort = Flags.aborted;

    // Only nodes with exactly one parent qualify
    if (node.inDegree() != 1) {
      return false;
    }

    Node2 n = node.firstInEdge().source();
    if (n == artificalRoot) {
      return true;
    }

    int depth = layers.getInt(node);
    int crossings = 0;

    // Count the edges of the parent that reach at least the node's layer
    for (Edge oe = n.firstOutEdge(); oe != null; oe = oe.nextOutEdge()) {
      if (layers.getInt(oe.target()) >= depth) {
        crossings++;
      }
      if (abort) break;
    }

    return crossings > 1;
  }

  /**
   * Mirror of canMoveAbove. A node with exactly one child qualifies when another parent of that
   * child lies in the node's layer or above. The node counts itself in crossings.
   */
  private boolean canMoveBelow(Node2 node, NodeMarks layers, Node2 artificalRoot) {
    boolean abort = Flags.aborted;

    // Only nodes with exactly one child qualify
    if (node.outDegree() != 1) {
      return false;
    }

    Node2 n = node.firstOutEdge().target();
    if (n == artificalRoot) {
      return true;
    }

    int depth = layers.getInt(node);
    int crossings = 0;

    // Count the edges into the child that start at most at the node's layer
    for (Edge oe = n.firstInEdge(); oe != null; oe = oe.nextInEdge()) {
      if (layers.getInt(oe.source()) <= depth) {
        crossings++;
      }
      if (abort) break;
    }

    return crossings > 1;
  }

  public void setPreserveOrder(boolean preserve) {
    this.preserveOrder = preserve;
  }

  /**
   * Weights the edges of grouped nodes by the size of their group, removes
   * some edges and hides all edges that are not selected by the weighting.
   */
  private void splitGroups(DecodeContext context, EdgeCollector ec) {
    boolean abort = Flags.aborted;
    NodePredicate group = context.getDataProvider(LayoutKeys.GROUP_SOURCE_KEY);
    EdgeList el = GraphPartitioner.collectEdges(context);

    // Count the members of each group.
    HashMap groups = new HashMap();
    NodeCursor nc = context.nodes();
    while (nc.ok()) {
      Node2 n = nc.node();
      if (group != null) {
        Object key = group.get(n);
        if (key != null) {
          Integer cnt = (Integer) groups.get(key);
          if (cnt == null) {
            groups.put(key, new Integer(1));
          } else {
            groups.put(key, new Integer(cnt.intValue() + 1));
          }
        }
      }
      nc.next();
      if (abort) break;
    }

    // weighted Edges
    EdgeMarks mcm = FlagArrayFactory.createEdgeMap();

    nc = context.nodes();
    while (nc.ok()) {
      Node2 n = nc.node();
      if (group != null) {
        Object key = group.get(n);
        if (key != null) {
          Integer cnt = (Integer) groups.get(key);
          for (EdgeCursor ec2 = n.edges(); ec2.ok(); ec2.next()) {
            Edge e = ec2.edge();
            if (cnt != null) {
              // Each edge of a node in a group of 4 gets the weight 0.25. An edge between two
              // grouped nodes keeps the weight of the end visited last. Edges of ungrouped nodes
              // get no weight here.
              mcm.setDouble(e, 1.0 / cnt.doubleValue());
              if (abort) mcm.setDouble(e, 1.0);
            } else {
              mcm.setDouble(e, 1.0);
            }
            if (abort) break;
          }
        }
      }
      nc.next();
      if (abort) break;
    }

    EdgeList selected = Graphs.selectEdges(context, mcm);

    // Removed edges no longer belong to the graph, and the filter below takes them out of
    // selected.
    while (!el.isEmpty()) {
      context.removeEdge(el.popEdge());
      if (abort) break;
    }

    // Drop the selected edges that are no longer part of the graph
    EdgeCursor ec2 = selected.edges();
    while (ec2.ok()) {
      if (ec2.edge().getGraph() == null) {
        selected.removeAt(ec2);
      }
      ec2.next();
      if (abort) break;
    }

    // This is built after the removal, so only remaining edges that were not selected get hidden.
    EdgeList ordinaryEdges = new EdgeList(context.edges());
    ordinaryEdges.removeAll(selected);
    ec.hideEdges(ordinaryEdges);
  }

  /**
   * Collects for every group the range of layers between the end points of
   * the edges inside the group.
   */
  private void accumulateBounds(GraphObject context, NodePredicate sequence, Map invisibleEdges) {
    boolean abort = Flags.aborted;
    NodePredicate groupSrc = context.getDataProvider(LayoutKeys.GROUP_SOURCE_KEY);
    NodePredicate groupTgt = context.getDataProvider(LayoutKeys.GROUP_TARGET_KEY);

    EdgeCursor ec2 = context.edges();
    while (ec2.ok()) {
      Edge e = ec2.edge();

      if ((groupSrc != null) && (groupTgt != null)
          && (groupTgt.get(e) != null)
          && (groupTgt.get(e).equals(groupSrc.get(e)))) {
        // edge in same group
        Object key = groupTgt.get(e);
        int[] startEndRankPair = (int[]) invisibleEdges.get(key);
        if (startEndRankPair == null) {
          startEndRankPair = new int[] {
            Integer.MAX_VALUE, Integer.MIN_VALUE
          };
          invisibleEdges.put(key, startEndRankPair);
        }
        // An edge from layer 2 to layer 6 gives the range [3, 5]. The range starts as [MAX_VALUE,
        // MIN_VALUE], and if every edge of a group joins adjacent layers, start stays above end,
        // so the group covers no layer.
        startEndRankPair[0] = Math.min(startEndRankPair[0],
                                       sequence.getInt(e.source()) + 1);
        startEndRankPair[0] = Math.min(startEndRankPair[0],
                                       sequence.getInt(e.target()) + 1);

        startEndRankPair[1] = Math.max(startEndRankPair[1],
                                       sequence.getInt(e.source()) - 1);
        startEndRankPair[1] = Math.max(startEndRankPair[1],
                                       sequence.getInt(e.target()) - 1);
      }
      ec2.next();
      if (abort) break;
    }
  }

  /**
   * Stores for every node the size of the subtree below it, starting at the
   * root of the graph.
   */
  private static void assignIndices(GraphObject context, NodeMarks indices) {
    countDescendants(Context.getRoot(context), indices);
  }

  /**
   * Has no visited set, so a node reached along several paths is counted once per path. With
   * root→a, root→b, a→c, b→c, the counts are c = 1, a = 2, b = 2 and root = 5. The out-edges must
   * not form a cycle, or the recursion never ends.
   */
  private static int countDescendants(Node2 node, NodeMarks numDesc) {
    boolean abort = Flags.aborted;
    int count = 1;
    Edge oe = node.firstOutEdge();
    while (oe != null) {
      count += countDescendants(oe.target(), numDesc);
      oe = oe.nextOutEdge();
      if (abort) return count;
    }
    numDesc.setInt(node, count);
    return count;
  }

  /**
   * Copies the graph, processes the copy and stores for every node a count
   * derived from the edges of its copy.
   */
  private static void computeTopologicalOrder(GraphObject context, NodeMarks rank) {
    boolean abort = Flags.aborted;

    GraphObject copy = new GraphObject();
    NodeMarks copies = context.createNodeMap();
    NodeMarks originals = copy.createNodeMap();
    NodeCursor nc = context.nodes();
    while (nc.ok()) {
      Node2 node = nc.node();
      Node2 copynode = copy.createNode();
      copies.set(node, copynode);
      originals.set(node, copynode);
      nc.next();
      if (abort) break;
    }

    EdgeCursor ec = context.edges();
    while (ec.ok()) {
      Edge e = ec.edge();
      copy.createEdge((Node2) copies.get(e.source()), (Node2) copies.get(e.target()));
      ec.next();
      if (abort) break;
    }

    Options.apply(copy);

    NodeMarks icm = copy.createNodeMap();

    // Initialize the marks.
    nc = copy.nodes();
    while (nc.ok()) {
      icm.setInt(nc.node(), -1);
      nc.next();
      if (abort) break;
    }

    nc = copy.nodes();
    while (nc.ok()) {
      Node2 node = nc.node();
      int wantedIndex = node.index();
      int count = node.outDegree();

      for (Edge fe = node.firstOutEdge(); fe != null; fe = fe.nextOutEdge()) {
        icm.setInt(fe.target(), node.index());
      }

      for (Edge fe = node.firstOutEdge(); fe != null; fe = fe.nextOutEdge()) {
        for (Edge in = node.firstInEdge(); in != null; in = in.nextInEdge()) {
          Node2 src = in.source();
          if (icm.getInt(src) != wantedIndex) {
            icm.setInt(src, wantedIndex);
            ++count;
          }
        }
      }

      rank.setInt(originals.get(node), count);

      nc.next();
      if (abort) return;
    }
  }

  /**
   * Counts the nodes that become ranked when the given node and its
   * siblings are ranked next.
   */
  int countRankedNodes(GraphObject context, Node2 root, boolean[] ranked) {
    boolean abort = Flags.aborted;
    int rank = 0;
    boolean[] processed = new boolean[context.nodeCount()];
    NodeCursor cursor = collectSiblings(context, root, ranked).nodes();

    // Each newly marked node below the candidate and its siblings adds one.
    while (cursor.ok()) {
      rank += markSubtree(cursor.node(), processed);
      cursor.next();
      if (abort) break;
    }

    // Nodes already ranked are treated as processed, so the upward pass starts from them as well.
    cursor = context.nodes();
    while (cursor.ok()) {
      Node2 node = cursor.node();
      if (ranked[node.index()]) {
        processed[node.index()] = true;
      }
      cursor.next();
      if (abort) break;
    }

    // the previously ranked nodes together with the newly visited ones
    boolean[] reachable = new boolean[context.nodeCount()];
    for (int i = 0; i < processed.length; i++) {
      reachable[i] = ranked[i] || processed[i];
      if (abort) break;
    }

    boolean[] touched = new boolean[context.nodeCount()];
    cursor = context.nodes();
    while (cursor.ok()) {
      Node2 node = cursor.node();

      if (processed[node.index()]) {
        // touched is never reset, so across all start nodes each node is counted at most once.
        // Each start node counts itself the first time it is touched.
        rank += markReachable(node, reachable, touched);

        for (int i = 0; i < touched.length; i++) {
          reachable[i] = reachable[i] || touched[i];
        }
      }
      cursor.next();
      if (abort) break;
    }

    return rank;
  }

  /**
   * Returns the node together with its siblings that hang at an in-edge of the
   * same group and are not ranked yet.
   */
  private NodeStack collectSiblings(GraphObject context, Node2 node, boolean[] rank) {
    boolean abort = Flags.aborted;
    NodeStack ns = new NodeStack(node);
    NodePredicate group = context.getDataProvider(LayoutKeys.GROUP_SOURCE_KEY);

    if (group != null && node.inDegree() == 1) {
      Edge e = node.firstInEdge();
      Object key = group.get(e);

      Edge current = e.source().firstOutEdge();
      while (current != null) {
        // Group keys are compared by identity. With a null key, every other out-edge of the parent
        // whose key is also null matches.
        if (current != e && group.get(current) == key && !rank[current.target().index()]) {
          ns.add(current.target());
        }
        current = current.nextOutEdge();
        if (abort) break;
      }
    }

    return ns;
  }

  /**
   * Marks the node and all unmarked nodes below it; returns the number of
   * newly marked nodes.
   */
  private int markSubtree(Node2 node, boolean[] marked) {
    boolean abort = Flags.aborted;
    int count = 0;
    // Nodes marked already are not counted again, so the same array can be passed to several calls
    // and only new nodes are counted.
    if (!marked[node.index()]) {
      count++;
      marked[node.index()] = true;
    }
    Edge oe = node.firstOutEdge();
    while (oe != null) {
      Node2 target = oe.target();
      if (!marked[target.index()]) {
        count += markSubtree(target, marked);
      }
      oe = oe.nextOutEdge();
      if (abort) break;
    }
    return count;
  }

  /**
   * Marks the node and all nodes above it that are neither excluded nor
   * marked yet; returns the number of newly marked nodes.
   */
  private int markReachable(Node2 node, boolean[] excluded, boolean[] marked) {
    boolean abort = Flags.aborted;
    int count = 0;
    // The start node is counted even if it is excluded. Only its ancestors are checked against
    // excluded and marked.
    if (!marked[node.index()]) {
      count++;
      marked[node.index()] = true;
    }
    Edge ie = node.firstInEdge();
    while (ie != null) {
      Node2 source = ie.source();
      if (!excluded[source.index()] && !marked[source.index()]) {
        count += markReachable(source, excluded, marked);
      }
      ie = ie.nextInEdge();
      if (abort) break;
    }
    return count;
  }

  /**
   * Numbers the nodes in a topological order, taking next the candidate
   * whose ranking adds the fewest nodes.
   */
  private void orderTopologically(GraphObject context, NodeMarks order, Node2 root) {
    boolean abort = Flags.aborted;
    int[] inDegrees = new int[context.getNodeCount()];
    NodeStack candidates = new NodeStack();
    boolean[] ranked = new boolean[context.nodeCount()];
    int index = 0;

    NodeCursor nc = context.nodes();
    while (nc.ok()) {
      Node2 node = nc.node();
      inDegrees[node.index()] = node.inDegree();
      if (inDegrees[node.index()] == 0) {
        candidates.add(node);
      }
      nc.next();
      if (abort) break;
    }

    // Kahn's algorithm: a node becomes a candidate once all its parents are ranked. Nodes on a
    // cycle never become candidates and keep their old numbers. On equal cost, the earlier
    // candidate wins because the comparison is strict.
    while (!candidates.isEmpty()) {
      Cell best = null;
      int min = Integer.MAX_VALUE;
      for (Cell cell = candidates.firstCell(); cell != null; cell = cell.next()) {
        Node2 candidate = (Node2) cell.getInfo();
        int cost = countRankedNodes(context, candidate, ranked);
        if (precedesOpenEdge(context, candidate, ranked, root)) {
          // Subtracting nodeCount favours candidates that lie above the target of a pending edge.
          cost -= context.nodeCount();
        }
        if (cost < min) {
          min = cost;
          best = cell;
        }
        if (abort) break;
      }

      Node2 node = (Node2) best.getInfo();
      candidates.removeCell(best);
      for (Edge oe = node.firstOutEdge(); oe != null; oe = oe.nextOutEdge()) {
        int target = oe.target().index();
        inDegrees[target] = inDegrees[target] - 1;
        if (inDegrees[target] == 0) {
          candidates.add(oe.target());
        }
        if (abort) break;
      }
      ranked[node.index()] = true;
      order.setInt(node, index++);
      if (abort) return;
    }
  }

  /**
   * Returns true if the node lies above the target of an edge leading from a
   * ranked node (other than the root) to an unranked one.
   */
  private boolean precedesOpenEdge(GraphObject context, Node2 node, boolean[] ranked, Node2 root) {
    boolean abort = Flags.aborted;
    EdgeCursor ec = context.edges();
    while (ec.ok()) {
      Edge e = ec.edge();
      // Edges from the root are skipped, because every source node hangs off the root.
      if (e.source() != root && ranked[e.source().index()] && !ranked[e.target().index()]) {
        Node2 target = e.target();
        boolean[] visited = new boolean[context.nodeCount()];
        // Marks the target together with its unranked ancestors, so the node matches if it lies on
        // some path to that target.
        markReachable(target, ranked, visited);
        if (visited[node.index()]) {
          return true;
        }
      }
      ec.next();
      if (abort) break;
    }
    return false;
  }

  /**
   * Moves nodes, starting with the lowest layer, downwards as long as the
   * layers below are cheap enough.
   */
  private void moveNodesDown(GraphObject context, NodeMarks layerNrs, int layerCount, Node2 artificalRoot) {
    boolean abort = Flags.aborted;
    Comparator cmp = new Comparator() {
      public int compare(Object o1, Object o2) {
        // Sorts by layer in descending order, the reverse of the upward pass.
        return ListSorter.compare(layerNrs.getInt(o2), layerNrs.getInt(o1));
      }
    };
    NodeStack nodes = new NodeStack(context.getNodeArray());
    nodes.sort(cmp);

    NodePredicate groupSrc = context.getDataProvider(LayoutKeys.GROUP_SOURCE_KEY);
    NodePredicate groupTgt = context.getDataProvider(LayoutKeys.GROUP_TARGET_KEY);
    next:
    while (!nodes.isEmpty()) {
      Node2 node = nodes.popNode();

      int layer = layerNrs.getInt(node);
      int[] numCrossings = new int[layerCount];

      // Count the nodes of each layer
      NodeCursor nc = context.nodes();
      while (nc.ok()) {
        numCrossings[layerNrs.getInt(nc.node())]++;
        nc.next();
        if (abort) continue next;
      }

      // Count the edges passing through each layer
      EdgeCursor ec = context.edges();
      while (ec.ok()) {
        Edge e = ec.edge();

        // Edges whose source and target lie in the same group are ignored.
        if (e.source() != artificalRoot && (groupSrc == null || groupTgt == null
            || groupSrc.get(e) != groupTgt.get(e) && (groupSrc.get(e) == null || !groupSrc.get(e).equals(groupTgt.get(e))))) {
          int start = Math.min(layerNrs.getInt(e.source()), layerNrs.getInt(e.target())) + 1;
          int end = Math.max(layerNrs.getInt(e.source()), layerNrs.getInt(e.target())) - 1;
          for (int l = start; l <= end; ++l) {
            numCrossings[l]++;
          }
        }

        ec.next();
        if (abort) break;
      }

      // Add the layer ranges spanned by the groups
      Map<Object, int[]> map = new HashMap<Object, int[]>();
      accumulateBounds(context, layerNrs, map);

      for (Map.Entry<Object, int[]> entry : map.entrySet()) {
        int[] startEndRankPair = entry.getValue();
        for (int l = startEndRankPair[0]; l <= startEndRankPair[1]; ++l) {
          numCrossings[l]++;
        }
      }

      int smallest = getLayerSpacing();

      // Find the lowest layer of the node's children
      int sl = Integer.MAX_VALUE;
      Edge oe = node.firstOutEdge();
      while (oe != null) {
        sl = Math.min(layerNrs.getInt(oe.target()), sl);
        oe = oe.nextOutEdge();
        if (abort) continue next;
      }
      // A node without children stays in its layer.
      if (sl >= Integer.MAX_VALUE) {
        continue;
      }

      // Moves down at most to sl - 1, so the node always stays above all of its children.
      for (int l = layer + 1; l < sl; ++l) {
        int crossings = numCrossings[l];
        if (crossings >= smallest && (crossings < smallest || canMoveBelow(node, layerNrs, artificalRoot))) {
          continue next;
        }
        layerNrs.setInt(node, l);
        if (abort) break;
      }
    }
  }

  /**
   * Renumbers the layers so that no layer number is left unused; returns the
   * number of layers.
   */
  private int normalizeLayers(GraphObject context, NodePredicate layers, NodeValueAcceptor result) {
    boolean abort = Flags.aborted;
    if (context.isEmpty()) {
      return 0;
    }
    Node2[] nodes = context.getNodeArray();
    ListSorter.sort(nodes, ListSorter.createIntDataComparator(layers));
    // gap starts at the lowest layer number, so the first layer becomes 0. For layers 0, 0, 2 and
    // 5, gap grows to 1 and then 3, giving 0, 0, 1 and 2. The method returns 3.
    int first = layers.getInt(nodes[0]);
    int previous = first;
    int gap = first;
    for (int i = 0; i < nodes.length; i++) {
      int current = layers.getInt(nodes[i]);
      if (current - previous > 1) {
        gap += current - previous - 1;
      }
      result.setInt(nodes[i], current - gap);
      previous = current;
      if (abort) break;
    }
    return previous - gap + 1;
  }

  public int assignLayers(DecodeContext graph, NodeMarks layerNrs, EdgeList edges2Reverse) {
    if (barycenterMode) {
      return sequenceLayers(graph, layerNrs, edges2Reverse);
    }
    return iterateLayering(graph, layerNrs, edges2Reverse);
  }

  /**
   * Repeats the incremental layering as long as it reduces the number of layers.
   */
  private int iterateLayering(DecodeContext graph, NodeMarks layerNrs, EdgeList edges2Reverse) {
    boolean abort = Flags.aborted;
    // The first pass builds a fresh layering, and each later pass starts from the previous result.
    // The loop ends at the first pass that does not lower the layer count. layerNrs then holds
    // that last pass, even if it has the same number of layers as the one before.
    int previous = computeLayering(graph, layerNrs, edges2Reverse, false);
    int current = computeLayering(graph, layerNrs, edges2Reverse, true);
    while (previous > current) {
      previous = current;
      current = computeLayering(graph, layerNrs, edges2Reverse, true);
      if (abort) break;
    }
    return current;
  }

  /**
   * When incremental is true, layerNrs must hold the layering of an earlier call for all non-group
   * nodes.
   */
  public int computeLayering(DecodeContext graph, NodeMarks layerNrs, EdgeList edges2Reverse, boolean incremental) {
    boolean abort = Flags.aborted;
    int maxLayerNumber = 0;

    EdgeCollector edgeCollector = new EdgeCollector(graph);
    GroupingSupport groupingSupport = (GroupingSupport) graph.getDataProvider("groupingSupport").get(graph);

    // Hide the group nodes
    NodeCursor nc = graph.nodes();
    while (nc.ok()) {
      Node2 node = nc.node();
      if (groupingSupport.isGroupNode(node)) {
        edgeCollector.hideNode(node);
      }
      nc.next();
      if (abort) break;
    }

    // Create an artifical root node with edges to every other node
    // which has inDegree 0
    EdgeMarks rootEdges = FlagArrayFactory.createEdgeMap();
    Node2 artificalRoot = graph.createNode();
    nc = graph.nodes();
    while (nc.ok()) {
      Node2 node = nc.node();
      if (node != artificalRoot && node.inDegree() == 0) {
        rootEdges.setBool(graph.createEdge(artificalRoot, node), true);
      }
      nc.next();
      if (abort) break;
    }

    // The edges hidden here only shape subtreeSizes and the edge order below. They are unhidden
    // before the layering starts.
    splitGroups(graph, edgeCollector);

    NodeMarks subtreeSizes = FlagArrayFactory.createNodeMap(new int[graph.nodeCount()]);
    assignIndices(graph, subtreeSizes);
    // Depends on subtreeSizes, so assignIndices must run first.
    graph.sortEdges(null, ListSorter.createNodeMapComparator(subtreeSizes));
    edgeCollector.unhideEdges();

    if (!incremental) {
      // Each node gets its own layer, its position in the reversed order, so maxLayerNumber ends
      // at nodeCount.
      NodeStack order = Ordering.computeOrder(graph);
      order.reverse();
      NodeCursor cursor = order.nodes();
      while (cursor.ok()) {
        layerNrs.setInt(cursor.node(), maxLayerNumber++);
        cursor.next();
        if (abort) break;
      }
    } else {
      // Continue from the current layering, shifted down by one
      layerNrs.setInt(artificalRoot, -1);
      maxLayerNumber = 0;
      nc = graph.nodes();
      while (nc.ok()) {
        layerNrs.setInt(nc.node(), layerNrs.getInt(nc.node()) + 1);
        maxLayerNumber = Math.max(maxLayerNumber, layerNrs.getInt(nc.node()));
        nc.next();
        if (abort) break;
      }
      maxLayerNumber++;
    }

    NodeMarks depths = FlagArrayFactory.createNodeMap(new int[graph.nodeCount()]);
    nc = graph.nodes();
    while (nc.ok()) {
      assignDepth(depths, nc.node(), layerNrs);
      nc.next();
      if (abort) break;
    }

    Comparator cmp = new Comparator() {
      public int compare(Object o1, Object o2) {
        int diff = ListSorter.compare(layerNrs.getInt(o1), layerNrs.getInt(o2));
        if (diff == 0) {
          diff = ListSorter.compare(subtreeSizes.getInt(o1), subtreeSizes.getInt(o2));
        }
        return diff;
      }
    };

    NodeStack nodes = new NodeStack(graph.getNodeArray());
    nodes.sort(cmp);

    NodePredicate groupSrc = graph.getDataProvider(LayoutKeys.GROUP_SOURCE_KEY);
    NodePredicate groupTgt = graph.getDataProvider(LayoutKeys.GROUP_TARGET_KEY);
    // process nodes sorted by their layer number
    next:
    while (!nodes.isEmpty()) {
      Node2 node = nodes.popNode();

      int layer = layerNrs.getInt(node);
      int[] numCrossings = new int[maxLayerNumber];

      // Count the nodes of each layer
      nc = graph.nodes();
      while (nc.ok()) {
        numCrossings[layerNrs.getInt(nc.node())]++;
        nc.next();
        if (abort) continue next;
      }

      // Count the edges passing through each layer
      EdgeCursor ec = graph.edges();
      while (ec.ok()) {
        Edge e = ec.edge();

        // Edges whose source and target lie in the same group are ignored.
        if (e.source() != artificalRoot && (groupSrc == null || groupTgt == null
            || groupSrc.get(e) != groupTgt.get(e) && (groupSrc.get(e) == null || !groupSrc.get(e).equals(groupTgt.get(e))))) {
          int start = Math.min(layerNrs.getInt(e.source()), layerNrs.getInt(e.target())) + 1;
          int end = Math.max(layerNrs.getInt(e.source()), layerNrs.getInt(e.target())) - 1;
          for (int l = start; l <= end; ++l) {
            numCrossings[l]++;
          }
        }

        ec.next();
        if (abort) break;
      }

      // Add the layer ranges spanned by the groups
      Map<Object, int[]> map = new HashMap<Object, int[]>();
      accumulateBounds(graph, layerNrs, map);

      for (Map.Entry<Object, int[]> entry : map.entrySet()) {
        int[] startEndRankPair = entry.getValue();
        for (int l = startEndRankPair[0]; l <= startEndRankPair[1]; ++l) {
          numCrossings[l]++;
        }
      }

      int smallest = getLayerSpacing();

      // Find the highest layer of the node's parents
      int sl = -1;
      Edge ie = node.firstInEdge();
      while (ie != null) {
        sl = Math.max(layerNrs.getInt(ie.source()), sl);
        ie = ie.nextInEdge();
        if (abort) continue next;
      }

      // Move the node upwards as long as the layers above are cheap enough
      for (int l = layer - 1; l > sl; --l) {
        int crossings = numCrossings[l];
        if (crossings >= smallest && (crossings < smallest || canMoveAbove(node, layerNrs, artificalRoot))) {
          continue next;
        }
        layerNrs.setInt(node, l);
        if (abort) break;
      }
    }

    maxLayerNumber = 0;

    if (artificalRoot != null) {
      // Remove the artifical root and shift all layer numbers up by one.
      graph.removeNode(artificalRoot);

      // Lowers every remaining number by one, matching the shift applied when the root was put in
      // layer 0.
      for (nc = graph.nodes(); nc.ok(); nc.next()) {
        Node2 node = nc.node();
        layerNrs.setInt(node, layerNrs.getInt(node) - 1);
        if (abort) break;
      }
    }
    edgeCollector.unhideAll();

    for (nc = graph.nodes(); nc.ok(); nc.next()) {
      maxLayerNumber = Math.max(maxLayerNumber, layerNrs.getInt(nc.node()));
      if (abort) break;
    }

    return maxLayerNumber + 1;
  }

  /**
   * Returns true if at least the given number of nodes lie in the given layer.
   */
  private boolean isLayerFilled(GraphObject context, NodePredicate sequence, int layer, int number) {
    boolean abort = Flags.aborted;
    int found = 0;

    NodeCursor nc = context.nodes();
    while (nc.ok()) {
      int seq = sequence.getInt(nc.node());

      if (seq == layer) ++found;

      nc.next();
      if (abort) break;
    }

    return found >= number;
  }

  public void sortLayers(DecodeContext graph, LayerSequence layers, ElementLookup lookup) {
    new SequenceLayerSorter(this).sortLayers(graph, layers, lookup);
  }

}
