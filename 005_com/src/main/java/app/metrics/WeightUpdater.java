package app.metrics;

import app.graph.GraphObject;
import app.graph.Node2;
import app.graph.NodeCursor;
import app.graph.EdgeCursor;
import app.graph.NodeMarks;
import app.graph.NodePredicate;

/**
 * Utility class for setting node weights from shortest-path distances.
 * <p/>
 * The class contains two static methods:
 * <ul>
 * <li>{@link #updateWeights(GraphObject, NodeMarks, NodePredicate, boolean)} - Sets
 *     node weights from all-pairs distances using the given edge lengths.</li>
 * <li>{@link #updateNodeWeights(GraphObject, NodeMarks, boolean)} - Sets node
 *     weights from the distances computed separately for each node.</li>
 * </ul>
 */
class WeightUpdater {

  /**
   * Sets node weights to the inverse of the maximum path distance.
   * <p/>
   * This method computes shortest path distances between all pairs of nodes
   * using the provided edge weights. For each node, it then finds the maximum
   * distance to any other node and sets the node's weight to the inverse of
   * this distance (1/max distance).
   * <p/>
   * This creates a weighting where nodes that require longer paths to reach
   * others have lower weights, and nodes that are closer to others have higher
   * weights.
   *
   * @param  gr  the graph to update weights for
   * @param  marks  the node marks to store the computed weights
   * @param  eLen  the edge length function that provides edge weights
   * @param  directed  whether the graph is treated as directed
   */

  static protected void updateWeights(GraphObject gr, NodeMarks marks, NodePredicate eLen, boolean directed) {
    // np is filled in the order of gr.edges(), so entry i belongs to the i-th edge of that cursor.
    double[] np = new double[gr.edgeCount()]; 
    int i = 0; 
    for (EdgeCursor ec = gr.edges(); ec.ok(); ec.next()) {
      np[i++] = eLen.getDouble(ec.edge()); 
    } 
    double[][] sPaths = new double[gr.numNodes()][gr.numNodes()]; 
    PathDistances.allPairsDistances(gr, directed, np, sPaths);
    int x = 0; 
    // Row x of sPaths is paired with the x-th node of gr.nodes(). The loop stops after numNodes
    // steps instead of testing nc.ok().
    for (NodeCursor nc = gr.nodes(); x != gr.numNodes(); nc.next()) { 
      double max = 0.0d; 
      for (int j = 0; j != gr.numNodes(); j++) { 
        if (sPaths[x][j] > max) { 
          max = sPaths[x][j]; 
        } 
      } 
      // If every distance in the row is 0, max stays 0 and the weight becomes positive infinity.
      marks.setDouble(nc.node(), (1.0d / max)); 
      x++; 
    } 
  }

  /**
   * Sets node weights to the inverse of the maximum path distance.
   * <p/>
   * This method computes shortest path distances from each node to all other
   * nodes. For each node, it then finds the maximum distance and sets the
   * node's weight to the inverse of this distance (1/max distance).
   *
   * @param  gr  the graph to update weights for
   * @param  marks  the node marks to store the computed weights
   * @param  directed  whether the graph is treated as directed
   */

  static protected void updateNodeWeights(GraphObject gr, NodeMarks marks, boolean directed) {
    // One buffer is reused for every source node. Its length must equal numNodes, since the scan
    // below reads every index.
    double[] distance = new double[gr.numNodes()];
    for (NodeCursor nc = gr.nodes(); nc.ok(); nc.next()) {
      Node2 mainNode = nc.node(); 
      double max = 0.0d; 
      PathDistances.distancesFrom(gr, mainNode, directed, distance); 
      for (int i = 0; i != gr.numNodes(); i++) { 
        if (distance[i]> max) { 
          max = distance[i]; 
        } 
      } 
      // As in updateWeights, a maximum of 0 yields a weight of positive infinity.
      marks.setDouble(mainNode, (1.0d / max));
    }
  }

}
