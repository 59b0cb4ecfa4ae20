/*
 * Builds a weighted graph with one node per diagram and then takes clusters of nodes out of it.
 * The constructor calls buildGraph, which fills nodeData with each node's diagram, edgeData with
 * each node's weight and weights with each edge's link count, and puts each edge's cost into the
 * costs queue through setEdgeWeight. When the owner is active, the constructor also queues every
 * node in unvisited by degree and picks the first root. nextCluster either returns the two ends of
 * the cheapest edge or grows a cluster outward from root. extendCluster merges a cluster into one
 * node and recomputes the costs of the edges around it, and updateUnvisited refreshes degrees
 * after the graph changes.
 */
package layout.multipage;

import app.layout.Diagram;
import app.linked.ChainList;
import app.linked.Cursor2;
import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.EdgeList;
import app.linked.EdgeMap;
import app.linked.ElementList;
import app.linked.Graph;
import app.linked.Node3;
import app.linked.NodeCursor;
import app.linked.TypedStore;
import graph.transform.DataFactory;
import graph.transform.queue.IndexedQueue;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Working state for constructing and partitioning graph groups.
 */
class ClusterBuilder {

  private final Graph graph;
  private final boolean pruneLeaves;
  /**
   * Edges ordered by cost; getMin gives the cheapest pair for the inactive path of nextCluster.
   * Edges leave the graph in removeNode and nextCluster, so they must also be removed here, or the
   * queue would still hold edges that no longer exist.
   */
  private final IndexedQueue costs;
  /**
   * Node from which the active path of nextCluster grows a cluster: first the node with the lowest
   * degree, then frontier nodes, and after extendCluster the merged node.
   */
  private Node3 root;
  /**
   * Diagram stored for each node of the working graph.
   */
  private TypedStore nodeData;
  /**
   * Node-keyed weight: edgeWeightOf for an original diagram, or the cluster cost for a merged
   * node.
   */
  private TypedStore edgeData;
  /**
   * Nodes keyed by degree; created only when the owner is active, so every use is guarded by
   * isActive or by being on the active path.
   */
  private IndexedQueue unvisited;
  /**
   * Cluster size that nextCluster tries to reach.
   */
  private final int nodeCount;
  /**
   * Link count per edge, which extendCluster adds up when two edges to the same neighbour are
   * merged.
   */
  private EdgeMap weights;
  private final MultiPageLayouter owner;

  ClusterBuilder(MultiPageLayouter owner, ChainList diagrams, boolean pruneLeaves, int nodeCount) {
    boolean stepping = MultiPageLayouter.stepCount != 0;
    this.owner = owner;
    EdgeMap costKeys = DataFactory.createEdgeMap();
    // For n diagrams, n*n slots cover the at most n(n-1)/2 edges that buildGraph can create.
    this.costs = new IndexedQueue(diagrams.size() * diagrams.size(), costKeys, costKeys);
    this.pruneLeaves = pruneLeaves;
    this.graph = this.buildGraph(diagrams);
    this.nodeCount = nodeCount;
    if (MultiPageLayouter.isActive(owner)) {
      TypedStore queueKeys = DataFactory.createNodeMap();
      this.unvisited = new IndexedQueue(this.graph.nodeCount(), queueKeys, queueKeys);
      NodeCursor cursor = this.graph.nodes();

      while (cursor.ok()) {
        Node3 node = cursor.node();
        this.unvisited.add(node, node.degree());
        cursor.next();
        if (stepping) {
          return;
        }
      }

      // The entry with the lowest priority, that is the smallest degree, becomes the first root,
      // so growth starts at the least connected diagram.
      this.root = (Node3) this.unvisited.getMin();
    }
  }

  public int getNodeCount() {
    return this.nodeCount;
  }

  /**
   * Creates one node per diagram and connects diagrams that share edges or elements, weighting
   * each connection by its cost.
   */
  private Graph buildGraph(ChainList diagrams) {
    boolean stepping = MultiPageLayouter.stepCount != 0;
    Graph result = new Graph();
    this.nodeData = DataFactory.createNodeMap();
    this.edgeData = DataFactory.createNodeMap();

    Cursor2 cursor;
    for (cursor = diagrams.newCursor(); cursor.hasCurrent(); cursor.advance()) {
      Diagram diagram = (Diagram) cursor.current();
      if (stepping) {
        break;
      }

      Node3 node = result.createNode();
      this.nodeData.setObject(node, diagram);
      this.edgeData.setInt(node, MultiPageLayouter.edgeWeightOf(this.owner, diagram));
    }

    Node3[] nodes = result.getNodeArray();
    this.weights = DataFactory.createEdgeMap();

    // Each unordered pair is visited once (i < k), so no self loops or duplicate edges appear.
    for (int i = 0; i < nodes.length - 1; ++i) {
      Graph first = (Graph) this.nodeData.getObject(nodes[i]);
      boolean connected;
      // Link counts from the first graph to the other graphs, computed once per outer node and
      // reused for every later node.
      HashMap edgeCounts = MultiPageLayouter.countEdgesPerNodeOf(this.owner, first);

      for (int k = i + 1; k < nodes.length; ++k) {
        Graph second = (Graph) this.nodeData.getObject(nodes[k]);
        connected = edgeCounts.containsKey(second);
        if (stepping) {
          break;
        }

        // A graph that is missing from the map has zero links.
        int linkCount = connected ? (Integer) edgeCounts.get(second) : 0;
        int shared = MultiPageLayouter.sharedCountOf(this.owner, first, second, 100);
        // An edge is created only for pairs that are linked or share something; unrelated diagrams
        // stay unconnected.
        if (linkCount > 0 || shared > 0) {
          Edge edge = result.createEdge(nodes[i], nodes[k]);
          this.weights.setInt(edge, linkCount);
          int combinedWeight = this.edgeData.getInt(edge.source()) + this.edgeData.getInt(edge.target());
          int delta = MultiPageLayouter.computeDelta(linkCount, combinedWeight, 100);
          // Larger delta and shared values lower the cost, so closely related pairs come first.
          // For example, delta 60 and shared 30 give 200 - 90 = 110.
          int cost = 200 - (delta + shared);
          this.setEdgeWeight(edge, cost);
        }
      }

      if (stepping) {
        break;
      }
    }

    return result;
  }

  /**
   * Called after the graph has changed. Each cluster node either leaves the graph or has its
   * unvisited priority reset to its current degree.
   */
  public void updateUnvisited(ClusterNodes cluster) {
    boolean stepping = MultiPageLayouter.stepCount != 0;
    NodeCursor cursor = ClusterNodes.nodesOf(cluster).cursor();

    while (cursor.ok()) {
      Node3 node = cursor.node();
      Diagram diagram = (Diagram) this.nodeData.getObject(node);
      // With pruneLeaves set, a large diagram is removed outright; removeNode also drops its edges
      // from costs and the node from unvisited.
      if (this.pruneLeaves && MultiPageLayouter.isLargeOf(this.owner, diagram)) {
        this.removeNode(node);
      } else if (this.unvisited.contains(node)) {
        this.unvisited.updatePriority(node, node.degree());
      }

      cursor.next();
      if (stepping) {
        break;
      }
    }

  }

  /**
   * Updates the priority of an edge that is already queued and adds it otherwise, so each edge is
   * in costs at most once.
   */
  public void setEdgeWeight(Edge edge, int cost) {
    boolean stepping = MultiPageLayouter.stepCount != 0;
    if (this.costs.contains(edge)) {
      this.costs.updatePriority(edge, cost);
      if (!stepping) {
        return;
      }
    }

    this.costs.add(edge, cost);
  }

  /**
   * Returns null once no edges remain, since no pair can be grouped.
   */
  public ClusterNodes nextCluster() {
    boolean stepping = MultiPageLayouter.stepCount != 0;
    if (this.graph.edgeCount() == 0) {
      return null;
    } else if (!MultiPageLayouter.isActive(this.owner)) {
      // Inactive mode takes the cheapest edge but leaves it in costs and in the graph.
      Edge cheapest = (Edge) this.costs.getMin();
      return new ClusterNodes(this.owner, cheapest, this.nodeData);
    } else {
      // discard roots without edges until one with edges is found
      do {
        boolean discard;
        // A root that is no longer in the graph, or that has no edges, cannot seed a cluster. It
        // is removed and the node with the next lowest degree is tried, until one with edges is
        // found.
        if (this.graph.contains(this.root)) {
          int degree = this.root.degree();
          if (!stepping) {
            if (degree != 0) {
              break;
            }

            discard = this.unvisited.contains(this.root);
          } else {
            discard = degree != 0;
          }
        } else {
          discard = this.unvisited.contains(this.root);
        }

        if (discard) {
          this.graph.removeNode(this.root);
          this.unvisited.remove(this.root);
        }

        this.root = (Node3) this.unvisited.getMin();
      } while (!stepping);

      // The list keeps the order in which members joined, and the set makes the membership tests
      // in the scan fast. Both are handed to ClusterNodes.
      ElementList members = new ElementList();
      HashSet memberSet = new HashSet();
      members.add(this.root);
      memberSet.add(this.root);
      int count = 1;
      // Members whose edges have not been scanned yet; one is popped to become the next root when
      // the current root runs out of edges.
      ElementList frontier = new ElementList();

      // grow the cluster along the sorted edges of the current root until it is full
      while (count < this.nodeCount) {
        // edgesOf builds a separate list in RankComparator order, so removing edges from the graph
        // during the scan does not disturb this cursor.
        EdgeCursor cursor = this.edgesOf(this.root).cursor();

        while (!stepping && cursor.ok() && count < this.nodeCount) {
          Edge edge = cursor.edge();
          // Whichever end is not yet a member joins, and the edge is removed from both costs and
          // the graph. Edges between two members are left alone. For example, with nodeCount 3 and
          // root A having edges to B, C and D in that order, B and C join, count reaches 3, and
          // the A–D edge is not touched.
          if (!memberSet.contains(edge.source())) {
            count++;
            members.add(edge.source());
            memberSet.add(edge.source());
            frontier.add(edge.source());
            this.costs.remove(edge);
            this.graph.removeEdge(edge);
          } else if (!memberSet.contains(edge.target())) {
            ++count;
            members.add(edge.target());
            memberSet.add(edge.target());
            frontier.add(edge.target());
            this.costs.remove(edge);
            this.graph.removeEdge(edge);
          }

          cursor.next();
        }

        // With no frontier left, a cluster smaller than nodeCount is returned.
        if (count < this.nodeCount) {
          if (frontier.isEmpty()) {
            break;
          }

          this.root = frontier.pop();
          if (stepping) {
            break;
          }
        }
      }

      return new ClusterNodes(this.owner, members, memberSet, this.nodeData);
    }
  }

  /**
   * Returns a new list of the node's edges, sorted by a RankComparator built on this builder.
   */
  private EdgeList edgesOf(Node3 node) {
    EdgeList edges = new EdgeList(node.edges());
    edges.sort(new RankComparator(this));
    return edges;
  }

  /**
   * Replaces the nodes of the cluster by a single new node for the given diagram and reconnects
   * the cluster's outside neighbours to it.
   */
  public Node3 extendCluster(ClusterNodes cluster, Diagram diagram) {
    boolean stepping = MultiPageLayouter.stepCount != 0;
    Node3 merged = this.graph.createNode();
    this.nodeData.setObject(merged, diagram);
    // The cluster cost is the sum of the member weights minus twice their internal link counts,
    // and it becomes the merged node's weight.
    int clusterWeight = ClusterNodes.computeCostOf(cluster, this.edgeData, this.weights);
    this.edgeData.setInt(merged, clusterWeight);
    NodeCursor nodeCursor = ClusterNodes.nodesOf(cluster).cursor();

    while (nodeCursor.ok()) {
      Node3 node = nodeCursor.node();
      // The edges are copied before the loop because changeEdge and removeNode change the node's
      // own edge list.
      EdgeList nodeEdges = new EdgeList(node.edges());
      if (stepping) {
        return merged;
      }

      EdgeCursor edgeCursor = nodeEdges.cursor();

      while (edgeCursor.ok()) {
        Edge edge = edgeCursor.edge();
        Node3 neighbor = edge.opposite(node);
        boolean inside = ClusterNodes.containsNode(cluster, neighbor);
        if (stepping) {
          break;
        }

        if (!inside) {
          Graph neighborDiagram = (Graph) this.nodeData.getObject(neighbor);
          // If an earlier member already moved an edge to this neighbour onto merged, the link
          // counts are added onto that edge and its cost is recomputed. For example, B–D with 2
          // links and C–D with 3 links end as one merged–D edge with 5 links. The member's own
          // edge is then dropped by removeNode.
          Edge existing = merged.getEdgeTo(neighbor);
          int combinedWeight = this.edgeData.getInt(neighbor) + clusterWeight;
          if (existing != null) {
            int linkCount = this.weights.getInt(edge) + this.weights.getInt(existing);
            this.weights.setInt(existing, linkCount);
            int delta = MultiPageLayouter.computeDelta(linkCount, combinedWeight, 100);
            int shared = MultiPageLayouter.sharedCountOfNode(this.owner, diagram, neighborDiagram, 100);
            int cost = 200 - (delta + shared);
            this.setEdgeWeight(existing, cost);
            if (stepping) {
              cost = MultiPageLayouter.computeDelta(this.weights.getInt(edge), combinedWeight, 100);
              shared = MultiPageLayouter.sharedCountOfNode(this.owner, diagram, neighborDiagram, 100);
              cost = 200 - (cost + shared);
              this.setEdgeWeight(edge, cost);
              this.graph.changeEdge(edge, neighbor, merged);
            }
          } else {
            // The first edge to this neighbour keeps its link count, gets a cost computed against
            // the merged diagram, and is reattached to join the neighbour and merged.
            int delta = MultiPageLayouter.computeDelta(this.weights.getInt(edge), combinedWeight, 100);
            int shared = MultiPageLayouter.sharedCountOfNode(this.owner, diagram, neighborDiagram, 100);
            int cost = 200 - (delta + shared);
            this.setEdgeWeight(edge, cost);
            this.graph.changeEdge(edge, neighbor, merged);
          }
        }

        edgeCursor.next();
        if (stepping) {
          break;
        }
      }

      // Removes the member along with its leftover internal and duplicate edges, which also takes
      // them out of costs.
      this.removeNode(node);
      nodeCursor.next();
      if (stepping) {
        break;
      }
    }

    // The next active nextCluster starts from the merged node.
    this.root = merged;
    return merged;
  }

  /**
   * Edges are taken out of costs before the node is removed from the graph, so no removed edge can
   * come back from getMin.
   */
  private void removeNode(Node3 node) {
    boolean stepping = MultiPageLayouter.stepCount != 0;
    EdgeCursor cursor = node.edges();

    while (cursor.ok()) {
      Edge edge = cursor.edge();
      this.costs.remove(edge);
      cursor.next();
      if (stepping) {
        return;
      }
    }

    // unvisited exists only in active mode.
    if (MultiPageLayouter.isActive(this.owner) && this.unvisited.contains(node)) {
      this.unvisited.remove(node);
    }

    this.graph.removeNode(node);
  }

  static IndexedQueue getCosts(ClusterBuilder builder) {
    return builder.costs;
  }

}
