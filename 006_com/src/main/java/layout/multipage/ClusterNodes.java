/*
 * Holds the nodes chosen for one cluster as an ordered list together with a hash set used for
 * membership tests. A cluster is made either from the two ends of an edge or from a list and set
 * that the caller already built. Static helpers let ClusterBuilder read the members, test
 * membership, collect each member's data object through dataMapper, and compute the cluster's
 * merged cost.
 */
package layout.multipage;

import app.linked.DataProvider;
import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.EdgeList;
import app.linked.EdgeMap;
import app.linked.ElementList;
import app.linked.Node3;
import app.linked.NodeCursor;
import app.linked.TypedStore;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * The set of nodes that form one cluster.
 */
class ClusterNodes {

  /**
   * Gives the data object, a diagram in ClusterBuilder, for each member node.
   */
  private final DataProvider dataMapper;
  private final ElementList nodes;
  /**
   * Must hold exactly the elements of nodes; the list-and-set constructor takes both without
   * checking.
   */
  private final HashSet nodeSet;
  private final MultiPageLayouter owner;

  /**
   * The source comes first in the list, then the target.
   */
  ClusterNodes(MultiPageLayouter owner, Edge edge, DataProvider dataMapper) {
    this.owner = owner;
    this.dataMapper = dataMapper;
    this.nodes = new ElementList(edge.source());
    this.nodes.add(edge.target());
    this.nodeSet = new HashSet(this.nodes);
  }

  private boolean contains(Node3 node) {
    return this.nodeSet.contains(node);
  }

  /**
   * Returns the data objects in the order of the member list.
   */
  private ArrayList collectData() {
    boolean stepping = MultiPageLayouter.stepCount != 0;
    ArrayList result = new ArrayList();

    NodeCursor cursor;
    for (cursor = this.nodes.cursor(); cursor.ok(); cursor.next()) {
      if (stepping) {
        return result;
      }

      Node3 node = cursor.node();
      result.add(this.dataMapper.getObject(node));
    }

    return result;
  }

  private ElementList getNodes() {
    return this.nodes;
  }

  /**
   * Returns the outgoing edges of the cluster's nodes that end inside the cluster.
   */
  private EdgeList collectEdges() {
    boolean stepping = MultiPageLayouter.stepCount != 0;
    EdgeList result = new EdgeList();

    NodeCursor nodeCursor;
    for (nodeCursor = this.nodes.cursor(); nodeCursor.ok(); nodeCursor.next()) {
      Node3 node = nodeCursor.node();

      EdgeCursor edgeCursor;
      for (edgeCursor = node.outEdges(); edgeCursor.ok(); edgeCursor.next()) {
        Edge edge = edgeCursor.edge();
        boolean inside = this.nodeSet.contains(edge.target());
        if (stepping) {
          return result;
        }

        if (inside) {
          result.add(edge);
        }
      }
    }

    return result;
  }

  /**
   * Sums the node weights and subtracts twice the weight of each edge inside the cluster.
   */
  private int computeCost(TypedStore nodeWeights, EdgeMap edgeWeights) {
    // For example, members weighing 10 and 15 joined by one internal edge with 3 links give 25 -
    // 2*3 = 19.
    boolean stepping = MultiPageLayouter.stepCount != 0;
    int cost = 0;

    NodeCursor nodeCursor;
    for (nodeCursor = this.nodes.cursor(); nodeCursor.ok(); nodeCursor.next()) {
      Node3 node = nodeCursor.node();
      cost += nodeWeights.getInt(node);
      if (stepping) {
        break;
      }
    }

    EdgeCursor edgeCursor;
    for (edgeCursor = this.collectEdges().cursor(); edgeCursor.ok(); edgeCursor.next()) {
      Edge edge = edgeCursor.edge();
      cost -= 2 * edgeWeights.getInt(edge);
      if (stepping) {
        return cost;
      }
    }

    return cost;
  }

  /**
   * Takes the given list and set as they are, so later changes to them show up in this cluster.
   */
  ClusterNodes(MultiPageLayouter owner, ElementList nodes, HashSet nodeSet, DataProvider dataMapper) {
    this.owner = owner;
    this.dataMapper = dataMapper;
    this.nodes = nodes;
    this.nodeSet = nodeSet;
  }

  static ElementList nodesOf(ClusterNodes cluster) {
    return cluster.getNodes();
  }

  static int computeCostOf(ClusterNodes cluster, TypedStore nodeWeights, EdgeMap edgeWeights) {
    return cluster.computeCost(nodeWeights, edgeWeights);
  }

  static boolean containsNode(ClusterNodes cluster, Node3 node) {
    return cluster.contains(node);
  }

  static ArrayList dataOf(ClusterNodes cluster) {
    return cluster.collectData();
  }

}
