/*
 * Assigns each node of a layout graph an integer layer in a NodeMap and returns a layer count.
 * computeLayers picks one of two pipelines: layerWithGrouping numbers the nodes one per layer by a
 * greedy topological pass (or by SortedLayering) and later closes gaps, while
 * computeLayersBalanced repeats computeLayersWithOption until the count stops dropping. Both hide
 * group nodes with an EdgeCollector and add a temporary dummy source feeding every node without
 * in-edges. They then shift nodes toward their neighbours layer by layer, stopping where a layer's
 * load reaches maxLayerCount and a move check agrees, remove the dummy, lower every layer by one
 * and restore what they hid. Most methods copy LayoutFlags.aborted once on entry and cut their
 * loops short when it was set.
 */
package com.welneria.obf.hierarchic.incremental;

import com.welneria.obf.centrality.ComponentFinder;
import com.welneria.obf.centrality.ConstraintRanker;
import com.welneria.obf.graph.algo.GraphNormalizer;
import com.welneria.obf.centrality.SpanningBuilder;
import com.welneria.obf.graph.algo.Trees;
import com.welneria.obf.graph.base.DataAcceptor;
import com.welneria.obf.graph.base.DataProvider;
import com.welneria.obf.graph.base.Edge;
import com.welneria.obf.graph.base.EdgeCursor;
import com.welneria.obf.graph.base.EdgeList;
import com.welneria.obf.graph.base.EdgeMap;
import com.welneria.obf.graph.base.Graph;
import com.welneria.obf.graph.base.ListCell;
import com.welneria.obf.graph.base.Node2;
import com.welneria.obf.graph.base.NodeCursor;
import com.welneria.obf.graph.base.NodeList;
import com.welneria.obf.graph.base.NodeMap;
import com.welneria.labeling.placement.LayoutGraph;
import com.welneria.obf.graph.layout.LayoutKeys;
import com.welneria.obf.crossing.CrossingStrategy;
import com.welneria.obf.crossing.Expander;
import com.welneria.obf.crossing.LayeredLayeringHelper;
import com.welneria.obf.crossing.Layering;
import com.welneria.obf.crossing.NodeInfoMap;
import com.welneria.obf.graph.util.EdgeCollector;
import com.welneria.obf.graph.util.Factory;
import com.welneria.obf.graph.util.Sorter;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Public entry points are computeLayers for the layering and layout, which hands the Expander work
 * to a LayeredLayeringHelper built around this instance; the settings below are read while layers
 * are computed.
 */
public class LayeredLayering
implements LayeringStrategy, Expander {

  /**
   * True routes computeLayers to layerWithGrouping; false routes it to computeLayersBalanced,
   * which never reads reverseOrder.
   */
  private boolean useSimplexLayering = true;
  
  // bir layer'daki node ve geçen edge sayısı için eşik
  int maxLayerCount = 5;
  
  /**
   * true ise, {@link #useSimplexLayering} modunda ilk layer ataması
   * {@link SortedLayering} ile yapılır; false ise in-degree sırasına göre
   */
  boolean reverseOrder = false;
  
  public boolean isUseSimplexLayering() {
    return useSimplexLayering;
  }
  public void setUseSimplexLayering(boolean useSimplexLayering) {
    this.useSimplexLayering = useSimplexLayering;
  }
  
  public int getMaxLayerCount() {
    return maxLayerCount;
  }
  /**
   * The value is compared with a per-layer load made of the nodes on the layer, the non-group
   * edges passing through it and the group ranges covering it; a move stops only when the load is
   * at least this value and the matching isBetter check returns true, so with 0 or less every
   * layer counts as full.
   */
  public void setMaxLayerCount(int maxLayerCount) {
    this.maxLayerCount = maxLayerCount;
  }
  
  /**
   * Runs the one-layer-per-node pipeline: hide group nodes, add a dummy source, number the nodes,
   * pull each node down toward its highest predecessor, push nodes up toward their lowest
   * successor, drop the dummy, close gaps in the numbering and restore the hidden elements.
   * reversedEdges is passed only to SortedLayering.
   */
  private int layerWithGrouping(LayoutGraph graph, NodeMap layerMap, EdgeList reversedEdges) {
    // Snapshot taken once; a change to LayoutFlags.aborted during this call is not seen here, only
    // by methods entered later.
    boolean aborted = LayoutFlags.aborted;
    int layerCount = 0;
    
    EdgeCollector collector = new EdgeCollector(graph);
    
    // The graph must carry a "groupingSupport" provider whose value for the graph is a
    // CrossingStrategy; nodes it reports as group nodes are hidden, so all work until restoreAll
    // sees only the remaining nodes.
    CrossingStrategy supportStrategy = (CrossingStrategy) graph.
        getDataProvider("groupingSupport").get(graph);
    
    // adım 1: grup node'larını gizle
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node2 node = nc.node();
      if (supportStrategy.isGroupNode(node)) {
        collector.hideNode(node);
      }
      if (aborted) break;
    }
    
    Object key = null;
    
    Node2 node;
    
    // adım 2: dummy source
    Node2 dummy = graph.createNode();
    
    // Every node left without in-edges gets an edge from the dummy, so the dummy becomes the
    // single node with in-degree zero.
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      node = nc.node();
      if (node != dummy && node.inDegree() == 0) {
        graph.createEdge(dummy, node);
      }
      if (aborted) break;
    }
    
    if (reverseOrder) {
      // adım 3: sıralı layerleyici
      SortedLayering sorted = new SortedLayering();
      // The dummy is given the smallest possible y coordinate before SortedLayering runs, and
      // SortedLayering's return value becomes the bound for the layer-indexed arrays below.
      graph.setLocation(dummy, 0.0d, -Double.MAX_VALUE);
      layerCount = sorted.assignLevels(graph, layerMap, reversedEdges);
    }
    else {
      // assignLayersByOutDegree gives each node it reaches its own consecutive layer from 0
      // upward, so layers stay below nodeCount + 1, the size used for the solutions arrays.
      assignLayersByOutDegree(graph, layerMap, dummy);
      layerCount = graph.nodeCount() + 1;
    }
    
    NodeMap predLayerData = Factory.createIntNodeMap(new int[graph.nodeCount()]);
    
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      computeLayerFromPredecessors(predLayerData, nc.node(), layerMap);
      if (aborted) break;
    }
    
    // Each node's tie-break weight is the size of the list ComponentFinder.collectSuccessors
    // returns when started from that node with no size limit.
    NodeMap successSizeMap = Factory.createIntNodeMap(new int[graph.nodeCount()]);
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      node = nc.node();
      successSizeMap.setInt(node, ComponentFinder.collectSuccessors(graph, new NodeList(node), 
          Integer.MAX_VALUE).size());
      if (aborted) break;
    }
    
    @SuppressWarnings("unchecked")
    Comparator subTreeSizeComparator = new Comparator() {
      
      // Orders by layer, lowest first, and within one layer by the smaller successor count; two
      // nodes on layer 3 with counts 7 and 2 sort as the 2 node first.
      public int compare(Object o1, Object o2) {
        // layer numaralarına göre küçükten büyüğe doğru sıralar
        int result = Sorter.compare(layerMap.getInt(o1), layerMap.getInt(o2));
        if (result == 0) {
          result = Sorter.compare(successSizeMap.getInt(o1), successSizeMap.getInt(o2));
        }
        return result;
      }
      
    };
    
    // layer numarasına göre artan şekilde sıralanmış node listesi
    NodeList sortedNodes = new NodeList(graph.getNodeArray());
    sortedNodes.sort(subTreeSizeComparator);
    
    // grouping datasını temin et
    
    DataProvider nodeGroupKey = graph.getDataProvider(LayoutKeys.NODE_GROUP_KEY);
    DataProvider edgeGroupKey = graph.getDataProvider(LayoutKeys.EDGE_GROUP_KEY);
    
    // The load histogram is rebuilt from the current layerMap for every node, so moves made for
    // earlier nodes are counted; each rebuild is a full pass over nodes and edges.
    while (!sortedNodes.isEmpty()) {
      Node2 n = sortedNodes.popNode();
      int originalLayer = layerMap.getInt(n);
      
      // Indexed by layer, so every layer value in layerMap must lie between 0 and layerCount - 1.
      int[] solutions = new int[layerCount]; // üst sınır
      
      // adım 1: nodelar
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        int nodeLayer = layerMap.getInt(nc.node());
        solutions[nodeLayer]++;
      }
      
      // adım 2: edge'ler
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        Edge edge = ec.edge();
        Node2 source = edge.source();
        if (source == dummy) continue;
        // When both group providers exist, an edge whose two values match is left out, including
        // when both are null; otherwise the edge adds one to each layer strictly between its
        // endpoints, so an edge from layer 2 to 5 counts on layers 3 and 4, and one between
        // adjacent layers counts nowhere.
        if (nodeGroupKey != null && edgeGroupKey != null) {
          Object nodeGroup = nodeGroupKey.get(edge);
          Object edgeGroup = edgeGroupKey.get(edge);
          if (nodeGroup == edgeGroup || 
              (nodeGroup != null && nodeGroup.equals(edgeGroup))) {
            continue;
          }
        }
        int l1 = layerMap.getInt(edge.source());
        int l2 = layerMap.getInt(edge.target());
        for (int i = Math.min(l1, l2) + 1, s = Math.max(l1, l2) - 1;
            i <= s; i++) {
          solutions[i]++;
        }
      }
      
      // adım 3: grup range'leri
      
      Map gmRanges = new HashMap();
      // Each group adds one to every layer of its range; a range whose start exceeds its end adds
      // nothing.
      collectGroupRanges(graph, layerMap, gmRanges);
      
      for (Iterator iter = gmRanges.entrySet().iterator(); iter.hasNext(); ) {
        Map.Entry entry = (Map.Entry) iter.next();
        int[] range = (int[]) entry.getValue();
        for (int i = range[0], s = range[1]; i <= s; i++) {
          solutions[i]++;
        }
      }
      
      // adım 4: alt sınır predecessor'ların en büyük layer'ı
      int maxLayerCount = getMaxLayerCount();
      // right is the highest predecessor layer, or -1 when n has no in-edges, so the node may go
      // down to layer 0 but never onto or below a predecessor's layer.
      int right = -1;
      for (Edge edge = n.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
        right = Math.max(right, layerMap.getInt(edge.source()));
      }
      // node'u eşik aşılana kadar daha küçük layer'lara kaydır
      for (int i = originalLayer - 1; i > right; i--) {
        // The histogram is not updated while the node moves. Example with threshold 5:
        // originalLayer 6, predecessors on layers 1 and 2, loads 3, 6, 2 on layers 5, 4, 3; the
        // node moves to 5, stays there if isBetterLeftMove is true, otherwise continues to 4 and
        // then 3.
        if (solutions[i] >= maxLayerCount
            && isBetterLeftMove(n, layerMap, dummy)) {
          break;
        }
        layerMap.setInt(n, i);
      }
    }
    
    // A second pass then moves nodes toward higher layers, up to one below their lowest successor,
    // using the same load test.
    assignLayersByInDegree(graph, layerMap, layerCount, dummy);
    
    layerCount = 0;
    // dummy alt node'ların layer numaraları normalize etmek
    if (dummy != null) {
      // Removing the dummy also drops the edges it added, so restoreAll afterwards brings back
      // only what the collector hid; every remaining layer is then lowered by one.
      graph.removeNode(dummy);
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        layerMap.setInt(nc.node(), layerMap.getInt(nc.node()) - 1);
      }
    }
    
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      layerCount = Math.max(layerCount, layerMap.getInt(nc.node()));
    }
    
    // koordinat atamasını yap
    layerCount = assignLayerCoordinates(graph, layerMap, layerMap);
    
    // Hidden group nodes and edges come back only after the layer numbers are final, so this pass
    // does not renumber them.
    collector.restoreAll();
    
    // assignLayerCoordinates returned the number of distinct layers after closing gaps; the caller
    // receives that number plus one.
    return layerCount + 1;
  }
  
  /**
   * Stores in predLayerData the larger of the node's own layer and the layers of its out-edge
   * targets; a node without out-edges keeps its own layer. When the aborted snapshot is set and
   * the node has out-edges, it returns before storing anything.
   */
  private void computeLayerFromPredecessors(NodeMap predLayerData,
      Node2 node, DataProvider layerInfo) {
    boolean aborted = LayoutFlags.aborted;
    int result = layerInfo.getInt(node);
    for (Edge predEdge = node.firstOutEdge(); predEdge != null; predEdge = predEdge.nextOutEdge()) {
      result = Math.max(result, layerInfo.getInt(predEdge.target()));
      if (aborted) return;
    }
    predLayerData.setInt(node, result);
  }
  
  /**
   * True only for a node with exactly one in-edge whose source is the dummy, or whose source has
   * at least two out-edges ending on the node's current layer or above, the node's own edge
   * included. Example: node on layer 4, parent's children on layers 4, 5 and 2 give two such
   * edges, so true; children on 4 and 2 only give false.
   */
  private boolean isBetterLeftMove(Node2 node, NodeMap layerInfo, 
      Node2 dummy) {
    boolean aborted = LayoutFlags.aborted;
    if (node.inDegree() == 1) {
      Edge inEdge = node.firstInEdge();
      Node2 source = inEdge.source();
      if (source == dummy) {
        return true;
      }
      else {
        int originalLayer = layerInfo.getInt(node);
        int numberOfLongerEdges = 0;
        for (Edge edge = source.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
          if (layerInfo.getInt(edge.target()) >= originalLayer) {
            numberOfLongerEdges++;
          }
          if (aborted) {
            return numberOfLongerEdges > 1;
          }
        }
        return numberOfLongerEdges > 1;
      }
    }
    return false;
  }
  
  /**
   * Mirror of isBetterLeftMove on the out side: true only for a node with exactly one out-edge
   * whose target is the dummy, or whose target has at least two in-edges starting on the node's
   * current layer or below.
   */
  private boolean isBetterRightMove(Node2 node, NodeMap layerInfo, Node2 dummy) {
    boolean aborted = LayoutFlags.aborted;
    if (node.outDegree() == 1) {
      Edge outEdge = node.firstOutEdge();
      Node2 target = outEdge.target();
      if (target == dummy) {
        return true;
      }
      else {
        int originalLayer = layerInfo.getInt(node);
        int numberOfLongerEdges = 0;
        for (Edge edge = target.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
          if (layerInfo.getInt(edge.source()) <= originalLayer) {
            numberOfLongerEdges++;
          }
          if (aborted) {
            return numberOfLongerEdges > 1;
          }
        }
        return numberOfLongerEdges > 1;
      }
    }
    return false;
  }
  
  public void setReverseOrder(boolean reverseOrder) {
    this.reverseOrder = reverseOrder;
  }
  
  /**
   * Reduces the visible edges to a spanning tree that favours edges at grouped nodes and hides
   * every other edge through the given collector. Edges returned by
   * ComponentFinder.removeCycleEdges are out of the graph while SpanningBuilder runs and are
   * reinserted before the hide set is computed, so those not in the tree end up hidden too.
   */
  private void collectGroupNodes(LayoutGraph graph, EdgeCollector ec) {
    boolean aborted = LayoutFlags.aborted;
    DataProvider nodeGroupKey = graph.getDataProvider(LayoutKeys.NODE_GROUP_KEY);
    
    // 1) döndürülen edge'leri geçici olarak kaldır
    EdgeList reversed = ComponentFinder.removeCycleEdges(graph);
    
    // Counts members per group value; nodes with a null value, or every node when the provider is
    // missing, belong to no group.
    Map groupSize = new HashMap();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node2 node = nc.node();
      if (nodeGroupKey != null) {
        Object groupKey = nodeGroupKey.get(node);
        if (groupKey != null) {
          Integer size = (Integer) groupSize.get(groupKey);
          if (size != null) {
            groupSize.put(groupKey,
                new Integer(size.intValue() + 1));
          }
          else {
            groupSize.put(groupKey, new Integer(1));
          }
        }
      }
      if (aborted) break;
    }
    
    // 2) grup içi edge ağırlıklarını azalt
    
    EdgeMap edgeWeightMap = Factory.createEdgeMap();
    
    // Every edge touching a grouped node gets weight 1 divided by that group's size, so edges at a
    // group of 4 weigh 0.25; an edge between two grouped nodes is written once per endpoint and
    // keeps the value from the endpoint visited last. Edges touching no grouped node get no value
    // here.
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node2 node = nc.node();
      if (nodeGroupKey != null) {
        Object groupKey = nodeGroupKey.get(node);
        if (groupKey != null) {
          Integer groupSizeInt = (Integer) groupSize.get(groupKey);
          // ağırlığı azaltılacak
          for (EdgeCursor ec2 = node.edges(); ec2.ok(); ec2.next()) {
            Edge edge = ec2.edge();
            if (groupSizeInt != null) {
              edgeWeightMap.setDouble(edge, 
                  1.0d / (double) groupSizeInt.doubleValue());
              if (aborted) {
                edgeWeightMap.setDouble(edge, 1.0d);
              }
            }
            else {
              edgeWeightMap.setDouble(edge, 1.0d);
            }
          }
        }
      }
      if (aborted) break;
    }
    
    // 3) spanning tree elde et
    EdgeList spanningTree = 
      SpanningBuilder.spanningTree(graph, edgeWeightMap);
    
    // 4) kaldırılan edge'leri geri yükle
    while (!reversed.isEmpty()) {
      graph.reinsertEdge(reversed.popEdge());
      if (aborted) break;
    }
    
    // 5) grafta bulunmayan edge'leri ağaçtan çıkar
    EdgeCursor treeCursor = spanningTree.edges();
    
    while (treeCursor.ok()) {
      Edge edge = treeCursor.edge();
      
      // Tree edges that are no longer in the graph, seen as getGraph() returning null, are dropped
      // so they are not kept out of the hide set below.
      if (edge.getGraph() == null) {
        spanningTree.removeAt(treeCursor);
      }
      
      treeCursor.next();
      if (aborted) break;
    }
    
    // 6) ağaçta olmayan tüm edge'leri gizle
    reversed = new EdgeList(graph.edges());
    // Every edge now in the graph and not in the tree is hidden, so until the collector restores
    // edges the visible graph holds only tree edges.
    reversed.removeAll(spanningTree);
    ec.hideEdges(reversed);
  }
  
  // grupların dağıtım aralığını belirleme
  private void collectGroupRanges(Graph graph, DataProvider layerInfo, 
      Map gmRanges) {
    // For each value that an edge's edge-group and node-group entries share, records the layer
    // span its edges pass through: one above the lowest endpoint layer to one below the highest.
    // Example: group edges 1 to 4 and 2 to 6 give 2 to 5; a single edge between layers 3 and 4
    // gives 4 to 3, an empty range. Both providers are queried with the edge, values are compared
    // with equals, and null edge-group values are skipped.
    boolean aborted = LayoutFlags.aborted;
    DataProvider nradp = graph.getDataProvider(LayoutKeys.NODE_GROUP_KEY);
    DataProvider eradp = graph.getDataProvider(LayoutKeys.EDGE_GROUP_KEY);
    
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge edge = ec.edge();
      if (nradp != null && eradp != null && 
          eradp.get(edge) != null &&
          eradp.get(edge).equals(nradp.get(edge))) {
        Object groupKey = eradp.get(edge);
        int[] range = (int[]) gmRanges.get(groupKey);
        if (range == null) {
          range = new int[] { Integer.MAX_VALUE, Integer.MIN_VALUE };
          gmRanges.put(groupKey, range);
        }
        range[0] = Math.min(range[0], layerInfo.getInt(edge.source()) + 1);
        range[0] = Math.min(range[0], layerInfo.getInt(edge.target()) + 1);
        range[1] = Math.max(range[1], layerInfo.getInt(edge.source()) - 1);
        range[1] = Math.max(range[1], layerInfo.getInt(edge.target()) - 1);
      }
      if (aborted) break;
    }
  }
  
  /**
   * Counts a node once per path reaching it from the root Trees.getRoot picks, so sizes are true
   * subtree sizes only on a tree; computeLayersWithOption calls this right after collectGroupNodes
   * has hidden every non-tree edge.
   */
  private static void computeSubTreeSizes(Graph graph, 
      NodeMap subTreeSizes) {
    computeSubTreeSize(Trees.getRoot(graph), subTreeSizes);
  }
  
  /**
   * Returns 1 plus the sizes below each out-edge target and records it for the node: a root with
   * two leaf children gets 3, each leaf 1. With the aborted snapshot set, a node with children
   * returns after its first child without recording its own size.
   */
  private static int computeSubTreeSize(Node2 node, NodeMap subTreeSizes) {
    boolean aborted = LayoutFlags.aborted;
    int result = 1;
    for (Edge outEdge = node.firstOutEdge(); outEdge != null; 
      outEdge = outEdge.nextOutEdge()) {
      result += computeSubTreeSize(outEdge.target(), subTreeSizes);
      if (aborted) {
        return result;
      }
    }
    subTreeSizes.setInt(node, result); 
    return result;
  }
  
  /**
   * Builds a plain Graph copy with one node per original node and one edge per original edge,
   * normalizes the copy with GraphNormalizer, then writes one count per copy node into export.
   */
  private static void assignCompactLayers(final Graph graph, final NodeMap export) {
    boolean aborted = LayoutFlags.aborted;
    Graph copy = new Graph();
    NodeMap map = graph.createNodeMap();
    NodeMap backMap = copy.createNodeMap();
    
    NodeCursor nc = graph.nodes();
    while (nc.ok()) {
      Node2 node = nc.node();
      Node2 newNode = copy.createNode();
      map.set(node, newNode);
      backMap.set(node, newNode);
      nc.next(); if (aborted) return;
    }
    
    EdgeCursor ec = graph.edges();
    while (ec.ok()) {
      Edge edge = ec.edge();
      copy.createEdge((Node2) map.get(edge.source()), (Node2) map.get(edge.target()));
      ec.next(); if (aborted) return;
    }
    
    GraphNormalizer.normalize(copy);
    
    NodeMap locations = copy.createNodeMap();
    
    for (nc = copy.nodes(); nc.ok(); nc.next()) {
      Node2 n = nc.node();
      locations.setInt(n, -1);
      if (aborted) return;
    }
    
    nc = copy.nodes();
    
    while (nc.ok()) {
      Node2 node = nc.node();
      
      // The copy node's index is the marker written into locations, and the count starts at the
      // node's out-degree.
      int layer = node.index();
      int currentLayer = node.outDegree();
      
      for (Edge edge = node.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
        locations.setInt(edge.target(), node.index());
        if (aborted) break;
      }
      
      for (Edge edge = node.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
        Node2 halfTarget = edge.target();
        for (Edge inEdge = node.firstInEdge(); inEdge != null; inEdge = edge.nextInEdge()) {
          Node2 halfSource = inEdge.source();
          int l = locations.getInt(halfSource);
          if (l != layer) {
            locations.setInt(halfSource, layer);
            currentLayer++;
          }
          if (aborted) break;
        }
        if (aborted) break;
      }
      
      export.setInt(backMap.get(node), currentLayer);
      nc.next();
      if (aborted) return;
    }
  }
  
  /**
   * Scores a candidate for assignLayersByOutDegree. The downward part counts nodes reachable over
   * out-edges from the candidate and its same-group siblings, each once. The upward part then adds
   * one for each covered node and each uncovered node reached by walking in-edges up from them.
   * visiting marks nodes already placed and is only read here.
   */
  int countNewLayersForNode(Graph g, Node2 n, boolean[] visiting) {
    boolean aborted = LayoutFlags.aborted;

    int result = 0;

    boolean[] visitingDesc = new boolean[g.nodeCount()];

    // aynı gruptaki node'ların altındaki yeni node'ları say
    for (NodeCursor nc = collectReachableNodes(g, n, visiting).nodes();
      nc.ok(); nc.next()) {
      result += countReachableUnvisited(
        nc.node(), visitingDesc);
      if (aborted) break;
    }
    
    // Placed nodes join the covered set only after the downward count, so placed nodes reachable
    // from the candidate were counted there; here they become starting points of the upward pass.
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      Node2 node = nc.node();
      if (visiting[node.index()]) {
        visitingDesc[node.index()] = true;
      }
      if (aborted) break;
    }

    boolean[] globalVisitingDesc = new boolean[g.nodeCount()];

    for (int i = 0; i < visitingDesc.length; i++) {
      globalVisitingDesc[i] = visiting[i] || visitingDesc[i];
      if (aborted) break;
    }

    boolean[] locVisiting = new boolean[g.nodeCount()];

    // Each covered node starts an upward walk that does not pass covered nodes; locVisiting is
    // shared by all walks and merged into the covered set after each, so no node adds to the
    // upward count twice.
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      Node2 node = nc.node();

      if (visitingDesc[node.index()]) {
        // ziyaret edilmemiş predecessor'ları hesaba kat
        result += countDescendantsUnvisited(
          node, globalVisitingDesc, locVisiting);

        for (int i = 0; i < locVisiting.length; i++) {
          globalVisitingDesc[i] = globalVisitingDesc[i]
            || locVisiting[i];
        }
      }
      if (aborted) break;
    }
    
    return result;
  }
  
  /**
   * Returns a list starting with node; when the node has exactly one in-edge and a node-group
   * provider exists, it also adds the targets of the parent's other out-edges whose provider value
   * is the same object as the in-edge's, skipping targets marked in visiting. The provider is
   * queried with edges as keys.
   */
  private NodeList collectReachableNodes(Graph graph, Node2 node, 
      boolean[] visiting) {
    boolean aborted = LayoutFlags.aborted; 

    NodeList result = new NodeList(node);

    DataProvider nodeGroupKey = graph.getDataProvider(LayoutKeys.NODE_GROUP_KEY);

    if (nodeGroupKey != null && node.inDegree() == 1) {
      Edge inEdge = node.firstInEdge();
      Object key = nodeGroupKey.get(inEdge);
      for (Edge other = inEdge.source().firstOutEdge(); 
          other != null;
          other = other.nextOutEdge()) {
        if (other != inEdge && 
            nodeGroupKey.get(other) == key) {
          // yalnızca aynı gruptakilere eriş
          if (!visiting[other.target().index()]) {
            result.add(other.target());
          }
        }
        if (aborted) return result;
      }
    }

    return result;
  }
  
  /**
   * Depth-first walk over out-edges that marks nodes in done and returns how many it newly marked,
   * the start included: from an unmarked node with two unmarked children, each with one unmarked
   * leaf, it returns 5. Recursion depth grows with the longest path.
   */
  private int countReachableUnvisited(Node2 n, boolean[] done) {
    boolean aborted = LayoutFlags.aborted; 
    int result = 0;

    if (!done[n.index()]) {
      result++;
      done[n.index()] = true;
    }

    for (Edge out = n.firstOutEdge(); out != null; out = out.nextOutEdge()) {
      Node2 target = out.target();
      if (!(done[target.index()])) {
        result += countReachableUnvisited(target, done);
      }
      if (aborted) return result;
    }

    return result;
  }
  
  /**
   * Walks in-edges toward sources, marking nodes in own and counting each newly marked one, the
   * start node included; sources marked in ext are neither counted nor passed through. Marks
   * accumulate in own across calls sharing the array.
   */
  private int countDescendantsUnvisited(Node2 node, 
    boolean[] ext, boolean[] own) {
    
    boolean aborted = LayoutFlags.aborted; 
    
    int result = 0;

    if (!own[node.index()]) {
      // kendisi ziyaret edilmemiş
      own[node.index()] = true; // şimdi oldu
      result++;
    }

    for (Edge in = node.firstInEdge(); in != null; in = in.nextInEdge()) {
      Node2 source = in.source();

      if (!(ext[source.index()])) {
        if (!own[source.index()]) {
          result += countDescendantsUnvisited(
            source, ext, own);
        }
      }
      if (aborted) return result;
    }

    return result;
  }
  
  /**
   * Produces a topological numbering with one node per layer: candidates start as the nodes with
   * in-degree 0, each step picks the lowest-scoring candidate, gives it the next number and
   * releases targets whose in-edges are now all used. Nodes on a directed cycle never reach a
   * count of zero and get no layer here.
   */
  private void assignLayersByOutDegree(Graph graph, 
      NodeMap layerInfo, Node2 dummySource) {
    boolean aborted = LayoutFlags.aborted;
    int[] outDegree = new int[graph.nodeCapacity()];
    
    NodeList next = new NodeList();
    
    // outDegree is sized by nodeCapacity, but the boolean arrays here and in the helpers are sized
    // by nodeCount, so node indices must stay below nodeCount.
    boolean[] visiting = new boolean[graph.nodeCount()];
    
    int layer = 0;
    // outDegree holds each node's in-degree and then its count of in-edges not yet used.
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node2 node = nc.node();
      int degree = node.inDegree();
      outDegree[node.index()] = degree;
      if (aborted) return;
    }

    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node2 node = nc.node();
      int degree = outDegree[node.index()];
      if (degree == 0) {
        next.add(node);
      }
      if (aborted) return;
    }
    
    while (!next.isEmpty()) {
      // en az yeni node açan adayı seç
      ListCell bestNodeCell = null;
      int bestNodeScore = Integer.MAX_VALUE;
      for (ListCell nodeCell = next.firstCell(); 
          nodeCell != null; 
          nodeCell = nodeCell.succ()) {
        Node2 node = (Node2) nodeCell.getInfo();
        int score = countNewLayersForNode(graph, node, visiting);
        // Ties keep the earlier candidate because the test is strict. Example with 10 nodes:
        // scores 3 and 5, the second with hasCycleThrough true, become 3 and -5, so the second is
        // chosen.
        if (hasCycleThrough(graph, node, visiting, dummySource)) {
          score -= graph.nodeCount();
        }
        if (score < bestNodeScore) {
          bestNodeScore = score;
          bestNodeCell = nodeCell;
        }
        if (aborted) return;
      }
      
      Node2 leaf = (Node2) bestNodeCell.getInfo();
      
      next.removeCell(bestNodeCell);
      int id = leaf.index();
      
      // Parallel edges each lower the count, and a target becomes a candidate once its count
      // reaches zero.
      for (Edge inEdge = leaf.firstOutEdge(); inEdge != null; 
          inEdge = inEdge.nextOutEdge()) {
        Node2 n = inEdge.target();
        int otherId = n.index();
        outDegree[otherId]--;
        if (aborted) return;
        
        if (outDegree[otherId] == 0) {
          next.add(n);
        }
      }
      
      visiting[leaf.index()] = true;
      // The number rises by one per placed node, so no two nodes share a layer.
      layerInfo.setInt(leaf, layer++);
      
      if (aborted) return;
    }
  }
  
  /**
   * True when, for some edge not leaving the dummy that runs from a node marked in tabooNodes to
   * an unmarked one, n is that target or is reached by walking in-edges up from it through
   * unmarked nodes. A fresh mark array is used for each such edge.
   */
  private boolean hasCycleThrough(Graph graph, Node2 n, 
      boolean[] tabooNodes, Node2 dummy) {
    boolean aborted = LayoutFlags.aborted;
    for (EdgeCursor ec = graph.edges();
      ec.ok(); ec.next()) {
      Edge edge = ec.edge();
      Node2 source = edge.source();
      if (source == dummy) continue;
      Node2 target = edge.target();
      if (tabooNodes[source.index()] &&
        !tabooNodes[target.index()]) {
        // check descendants
        boolean[] myday = new boolean[graph.nodeCount()];
        
        countDescendantsUnvisited(
          target, tabooNodes, myday);
        
        if (myday[n.index()]) {
          return true;
        }
      }
      
      if (aborted) {
        return false;
      }
    }
    return false;
  }
  
  /**
   * Pushes nodes toward higher layers with the same load histogram as the downward pass: each node
   * may rise to one below its lowest successor's layer, stopping where the load reaches
   * maxLayerCount and isBetterRightMove agrees. Nodes without out-edges stay put.
   */
  private void assignLayersByInDegree(Graph graph, 
      NodeMap layerMap, int layerCount, Node2 dummySource) {
    boolean aborted = LayoutFlags.aborted;
    @SuppressWarnings("unchecked")
    Comparator layerComparator = new Comparator() {
      // Orders by layer, highest first: layers 2, 7 and 4 sort as 7, 4, 2.
      public int compare(final Object o1, final Object o2) {
        // layer numaralarına göre büyükten küçüğe doğru sıralar
        return Sorter.compare(layerMap.getInt(o2), layerMap.getInt(o1));
      }
    };
    
    NodeList next = new NodeList(graph.getNodeArray());
    next.sort(layerComparator);
    
    DataProvider nodeGroupKey = graph.getDataProvider(LayoutKeys.NODE_GROUP_KEY);
    DataProvider edgeGroupKey = graph.getDataProvider(LayoutKeys.EDGE_GROUP_KEY);
    
    while (!next.isEmpty()) {
      Node2 node = next.popNode();
      int originalLayer = layerMap.getInt(node);
      int[] solutions = new int[layerCount]; // üst sınır
      
      // adım 1: nodelar
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        int nodeLayer = layerMap.getInt(nc.node());
        solutions[nodeLayer]++;
        if (aborted) break;
      }
      
      // adım 2: edge'ler
      
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        Edge edge = ec.edge();
        Node2 source = edge.source();
        // Same filter as the downward pass: dummy edges and edges with matching group values, both
        // null included, add no load.
        if (source == dummySource) continue;
        if (nodeGroupKey != null && edgeGroupKey != null) {
          Object nodeGroup = nodeGroupKey.get(edge);
          Object edgeGroup = edgeGroupKey.get(edge);
          if (nodeGroup == edgeGroup || 
              (nodeGroup != null && nodeGroup.equals(edgeGroup))) {
            continue;
          }
        }
        int l1 = layerMap.getInt(edge.source());
        int l2 = layerMap.getInt(edge.target());
        for (int i = Math.min(l1, l2) + 1, s = Math.max(l1, l2) - 1;
         i <= s; i++) {
          solutions[i]++;
        }
      }
      
      // adım 3: grup range'leri
      
      Map gmRanges = new HashMap();
      collectGroupRanges(graph, layerMap, gmRanges);
      
      for (Iterator iter = gmRanges.entrySet().iterator(); iter.hasNext(); ) {
        Map.Entry entry = (Map.Entry) iter.next();
        int[] range = (int[]) entry.getValue();
        for (int i = range[0], s = range[1]; i <= s; i++) {
          solutions[i]++;
        }
      }
      
      // adım 4: üst sınır successor'ların en küçük layer'ı
      int maxLayerCount = getMaxLayerCount();
      // Integer.MAX_VALUE after the loop means no out-edges, so no move is tried.
      int right = Integer.MAX_VALUE;
      for (Edge edge = node.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
        right = Math.min(layerMap.getInt(edge.target()), right);
      }
      if (right < Integer.MAX_VALUE) {
        // node'u eşik aşılana kadar daha büyük layer'lara kaydır
        for (int i = originalLayer + 1; i < right; i++) {
          // Example with threshold 5: node on layer 2, lowest successor on 6, loads 1, 5, 1 on
          // layers 3, 4, 5; it moves to 3, stays there if isBetterRightMove is true, otherwise
          // goes on to 4 and then 5.
          if (solutions[i] >= maxLayerCount
              && isBetterRightMove(node, layerMap, dummySource)) {
            break;
          }
          layerMap.setInt(node, i);
        }
        if (aborted) return;
      }
    }
  }
  
  /**
   * Renumbers layers so the used numbers become consecutive from 0 in their old order, and returns
   * how many distinct layers remain; an empty graph returns 0. The gap counting relies on the sort
   * delivering nodes in ascending layer order.
   */
  private int assignLayerCoordinates(Graph graph, 
      DataProvider layerData, DataAcceptor export) {
    boolean aborted = LayoutFlags.aborted; 
    if (graph.isEmpty()) {
      return 0;
    }
    
    // önemli: tüm node'lar sıralı olmalı
    Node2[] nodes = graph.getNodeArray();
    
    Sorter.sort(nodes, Sorter.createComparator(layerData));
    
    // layer'lar arasındaki boşlukları kapat; ilk layer 0 olur
    int previousLayer = layerData.getInt(nodes[0]);
    int layer = previousLayer;
    int yCount = layer;
    for (int i = 0; i < nodes.length; i++) {
      int newLayer = layerData.getInt(nodes[i]);
      
      // yCount holds the first layer plus all gaps seen so far. Example: layers 2, 2, 5, 7 map to
      // 0, 0, 1, 2 as yCount grows from 2 to 4 to 5, and the method returns 7 - 5 + 1 = 3.
      if (newLayer - previousLayer > 1) {
        yCount += newLayer - previousLayer - 1;
      }
      
      export.setInt(nodes[i], newLayer - yCount);
      previousLayer = newLayer;
      if (aborted) return 0;
    }
    
    return previousLayer - yCount + 1;
  }
  
  /**
   * Returns the layer count from the pipeline useSimplexLayering selects.
   */
  public int computeLayers(LayoutGraph graph, NodeMap layerInfo, EdgeList reversedEdges) {
    if (useSimplexLayering) {
      return layerWithGrouping(graph, layerInfo, reversedEdges);
    }
    else {
      return computeLayersBalanced(graph, layerInfo, reversedEdges);
    }
  }
  
  /**
   * Runs one fresh pass, then re-runs from the previous result while the count drops, returning
   * the last count. Example: counts 9, 7, 7 end the loop with 7, and layerInfo holds the layering
   * from the last pass.
   */
  private int computeLayersBalanced(LayoutGraph graph, NodeMap layerInfo, EdgeList reversedEdges) {
    boolean aborted = LayoutFlags.aborted;
    
    int r = computeLayersWithOption(graph, layerInfo, reversedEdges, false);
    int newR = computeLayersWithOption(graph, layerInfo, reversedEdges, true);
    
    // layer sayısı azaldığı sürece tekrarla
    while (r > newR) {
      r = newR;
      newR = computeLayersWithOption(graph, layerInfo, reversedEdges, true);
      if (aborted) return newR;
    }
    
    return newR;
  }
  
  /**
   * One balanced pass. With option false, nodes are first numbered one per layer in reversed
   * ConstraintRanker topological order; with true, the layers already in layerMap are shifted up
   * by one and the dummy, set to -1 first, lands on 0. Nodes then move down toward their highest
   * predecessor as in layerWithGrouping, with subtree size as tie-break, before the dummy is
   * removed and layers lowered by one.
   */
  public int computeLayersWithOption(LayoutGraph graph, 
      NodeMap layerMap, EdgeList reversedEdges,
      boolean option) {
    
    boolean aborted = LayoutFlags.aborted;
    int layerCount = 0;
    
    EdgeCollector collector = new EdgeCollector(graph);
    
    CrossingStrategy supportStrategy = (CrossingStrategy) graph.
        getDataProvider("groupingSupport").get(graph);
    
    // adım 1: grup node'larını gizle
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node2 node = nc.node();
      if (supportStrategy.isGroupNode(node)) {
        collector.hideNode(node);
      }
      if (aborted) break;
    }
    
    EdgeMap outerForced = Factory.createEdgeMap();
    
    // adım 2: dummy source
    Node2 dummy = graph.createNode();
    
    Node2 node;
    
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      node = nc.node();
      if (aborted) break;
      if (node != dummy && node.inDegree() == 0) {
        Edge outerInEdge = graph.createEdge(dummy, node);
        outerForced.setBool(outerInEdge, true);
      }
    }
    
    // While only tree edges are visible, subtree sizes are computed and graph.sortEdges reorders
    // edges with a comparator built from them; restoreEdges then brings back the hidden edges, and
    // restoreAll at the end brings back the rest.
    collectGroupNodes(graph, collector);
    
    NodeMap subTreeSizeMap = Factory.createIntNodeMap(new int[graph.nodeCount()]);
    computeSubTreeSizes(graph, subTreeSizeMap);
    
    graph.sortEdges(null, Sorter.createEdgeComparator(subTreeSizeMap));
    
    collector.restoreEdges();
    
    NodeMap predLayerData;
    
    if (!option) {
      // her node'a ters topolojik sırada ayrı bir layer ver
      NodeList leaves = ConstraintRanker.topologicalOrder(graph);
      leaves.reverse();
      for (NodeCursor leafC = leaves.nodes(); leafC.ok(); leafC.next()) {
        Node2 leaf = leafC.node();
        if (aborted) break;
        layerMap.setInt(leaf, layerCount++);
      }
      predLayerData = Factory.createIntNodeMap(new int[graph.nodeCount()]);
    }
    else {
      // önceki layer'ları dummy için bir kaydır
      layerMap.setInt(dummy, -1);
      layerCount = 0;
      // The layer count becomes the highest shifted layer plus one and sizes the solutions arrays
      // below.
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        layerMap.setInt(nc.node(), layerMap.getInt(nc.node()) + 1);
        layerCount = Math.max(layerCount, layerMap.getInt(nc.node()));
        if (aborted) break;
      }
      layerCount++;
      
      predLayerData = Factory.createIntNodeMap(new int[graph.nodeCount()]);
    }
    
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      computeLayerFromPredecessors(predLayerData, nc.node(), layerMap);
      if (aborted) break;
    }
    
    @SuppressWarnings("unchecked")
    Comparator subTreeSizeComparator = new Comparator() {
      
      // Ties on a layer go by subtree size: sizes 5 and 1 on layer 2 sort as the size-1 node
      // first.
      public int compare(Object o1, Object o2) {
        // layer numaralarına göre küçükten büyüğe doğru sıralar
        int result = Sorter.compare(layerMap.getInt(o1), layerMap.getInt(o2));
        if (result == 0) {
          result = Sorter.compare(subTreeSizeMap.getInt(o1), subTreeSizeMap.getInt(o2));
        }
        return result;
      }
      
    };
    
    // layer numarasına göre artan şekilde sıralanmış node listesi
    NodeList sortedNodes = new NodeList(graph.getNodeArray());
    sortedNodes.sort(subTreeSizeComparator);
    
    // grouping datasını temin et
    
    DataProvider nodeGroupKey = graph.getDataProvider(LayoutKeys.NODE_GROUP_KEY);
    DataProvider edgeGroupKey = graph.getDataProvider(LayoutKeys.EDGE_GROUP_KEY);
    
    while (!sortedNodes.isEmpty()) {
      Node2 n = sortedNodes.popNode();
      int originalLayer = layerMap.getInt(n);
      
      int[] solutions = new int[layerCount]; // üst sınır
      
      // adım 1: nodelar
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        int nodeLayer = layerMap.getInt(nc.node());
        solutions[nodeLayer]++;
      }
      
      // adım 2: edge'ler
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        Edge edge = ec.edge();
        Node2 source = edge.source();
        if (source == dummy) continue;
        if (nodeGroupKey != null && edgeGroupKey != null) {
          Object nodeGroup = nodeGroupKey.get(edge);
          Object edgeGroup = edgeGroupKey.get(edge);
          if (nodeGroup == edgeGroup || 
              (nodeGroup != null && nodeGroup.equals(edgeGroup))) {
            continue;
          }
        }
        int l1 = layerMap.getInt(edge.source());
        int l2 = layerMap.getInt(edge.target());
        for (int i = Math.min(l1, l2) + 1, s = Math.max(l1, l2) - 1;
            i <= s; i++) {
          solutions[i]++;
        }
      }
      
      // adım 3: grup range'leri
      
      Map gmRanges = new HashMap();
      collectGroupRanges(graph, layerMap, gmRanges);
      
      for (Iterator iter = gmRanges.entrySet().iterator(); iter.hasNext(); ) {
        Map.Entry entry = (Map.Entry) iter.next();
        int[] range = (int[]) entry.getValue();
        for (int i = range[0], s = range[1]; i <= s; i++) {
          solutions[i]++;
        }
      }
      
      // adım 4: alt sınır predecessor'ların en büyük layer'ı
      int maxLayerCount = getMaxLayerCount();
      int right = -1;
      for (Edge edge = n.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
        right = Math.max(right, layerMap.getInt(edge.source()));
      }
      // node'u eşik aşılana kadar daha küçük layer'lara kaydır
      for (int i = originalLayer - 1; i > right; i--) {
        // Same downward move as layerWithGrouping; this pipeline has no upward pass.
        if (solutions[i] >= maxLayerCount
            && isBetterLeftMove(n, layerMap, dummy)) {
          break;
        }
        layerMap.setInt(n, i);
      }
    }
    
    layerCount = 0;
    // dummy alt node'ların layer numaraları normalize etmek
    if (dummy != null) {
      // Removing the dummy drops its edges; every remaining layer is then lowered by one to undo
      // the shift.
      graph.removeNode(dummy);
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        layerMap.setInt(nc.node(), layerMap.getInt(nc.node()) - 1);
      }
    }
    
    // Group nodes and edges come back before the count is taken. With the aborted snapshot set,
    // the loop returns after the first node with that node's layer, floored at 0, and no +1.
    collector.restoreAll();
    
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      layerCount = Math.max(layerCount, layerMap.getInt(nc.node()));
      if (aborted) return layerCount;
    }
    
    return layerCount + 1;
  }
  
  /**
   * Reports whether at least max nodes have layer layerNumber in rankData; a max of 0 or less
   * always yields true.
   */
  private boolean hasNodesAtLayer(Graph graph, DataProvider rankData, int layerNumber, 
      int max) {
    boolean aborted = LayoutFlags.aborted;
    int counter = 0;
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      int l = rankData.getInt(nc.node());
      if (l == layerNumber) {
        counter++;
      }
      if (aborted) return counter >= max;
    }
    return counter >= max;
  }
  
  public void layout(LayoutGraph layoutGraph, 
      Layering layering, NodeInfoMap nim) {
    // The helper receives this instance and carries out the layout with the given layering and
    // node info.
    LayeredLayeringHelper helper = new LayeredLayeringHelper(this);
    helper.layout(layoutGraph, layering, nim);
  }
  
}
