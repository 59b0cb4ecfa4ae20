package app.metrics;

import app.graph.Edge;
import app.graph.GraphObject;
import app.graph.NodeCursor;
import app.graph.NodePredicate;

/**
 * Evaluates how well a node partition matches the graph's edge structure.
 *
 * The available scores are the intra-edge ratio, a diversity score based on
 * class sizes, a modularity score, plain intra/inter edge counts and a
 * weighted combination of the first three.
 */
abstract class ClusterScore {

  /**
   * Scores how well `classFn` assigns the edges' end nodes to classes
   * 0..nclasses-1.
   */
  abstract double score(Edge[] edges, NodePredicate classFn, int nclasses);

  /** Weighted combination of intra-ratio (0.2), diversity (0.4) and modularity (0.4). */
  static ClusterScore defaultScore() {
    // Default weights sum to 1.0. With no edges it yields 0.2*0 + 0.4*0 + 0.4*(-0.5) = -0.2.
    return new WeightedScore(0.2, 0.4, 0.4);
  }

  /** Weighted combination of intra-ratio, diversity and modularity. */
  static ClusterScore weighted(double wIntra, double wDiversity, double wModularity) {
    return new WeightedScore(wIntra, wDiversity, wModularity);
  }

  /** Fraction of edges whose end nodes share a class. */
  static ClusterScore intraEdgeRatio() { return new IntraEdgeRatio(); }

  /** Modularity score. */
  static ClusterScore modularityScore() { return new ModularityScore(); }

  /** Number of edges between different classes. */
  static ClusterScore interEdgeCount() { return new InterEdgeCount(); }

  /** Number of edges within one class. */
  static ClusterScore intraEdgeCount() { return new IntraEdgeCount(); }

  /** Score derived from the intra-edge count and the class sizes. */
  static ClusterScore diversityScore() { return new DiversityScore(); }

  // -------------------------------------------------------------------------

  private static class IntraEdgeRatio extends ClusterScore {
    double score(Edge[] edges, NodePredicate cls, int n) {
      // Guards the division below; without it an empty edge array would give 0/0, which is NaN.
      if (edges.length == 0) return 0.0;
      return intraEdgeCount().score(edges, cls, n) / (double) edges.length;
    }
  }

  /**
   * Modularity-style score:
   *   Q = Σᵢ [ eᵢ/m − (eᵢ + xᵢ)² / (4m²) ]
   * where eᵢ = #intra class-i edges, xᵢ = #endpoints of class i on edges
   * between different classes, m = |edges|.  Returns -0.5 for no edges.
   */
  private static class ModularityScore extends ClusterScore {
    double score(Edge[] edges, NodePredicate cls, int n) {
      // With no edges m is 0, so the quotients below would divide by zero.
      if (edges.length == 0) return -0.5;

      double q = 0.0;
      var cd = classDegrees(edges, cls, n);
      for (int i = 0; i < n; i++) {
        // Example: 4 edges, cd[0] = [2,1], cd[1] = [1,1] gives 2/4 - 9/64 + 1/4 - 4/64 = 0.546875.
        double d = cd[0][i] + cd[1][i];
        q = q + cd[0][i] / edges.length
           - d * d / (4.0 * edges.length * edges.length);
      }
      return q;
    }
  }

  private static class InterEdgeCount extends ClusterScore {
    double score(Edge[] edges, NodePredicate cls, int n) {
      int count = 0;
      for (int e = 0; e < edges.length; e++) {
        Edge edge = edges[e];
        int s = cls.getInt(edge.source());
        int t = cls.getInt(edge.target());
        if (s != t) count++;
      }
      return count;
    }
  }

  private static class IntraEdgeCount extends ClusterScore {
    double score(Edge[] edges, NodePredicate cls, int n) {
      int count = 0;
      for (int e = 0; e < edges.length; e++) {
        Edge edge = edges[e];
        int s = cls.getInt(edge.source());
        int t = cls.getInt(edge.target());
        if (s == t) count++;
      }
      return count;
    }
  }

  /**
   * Combines the intra-edge count with the number of ordered node pairs that
   * share a class, normalised by the number of ordered node pairs of the
   * graph.
   */
  private static class DiversityScore extends ClusterScore {
    double score(Edge[] edges, NodePredicate cls, int n) {
      if (edges.length == 0) return 0.0;
      // The graph is taken from the first edge, so all edges must belong to one graph. The empty
      // check above keeps edges[0] in range.
      GraphObject gr = edges[0].source().graph();
      double edgeRatio = intraEdgeCount().score(edges, cls, n) / (double) edges.length;

      int pairs = 0;
      int[] counts = labelCounts(gr, cls, n);
      // Counts ordered same-class node pairs, e.g. class sizes [3,2] give 3*2 + 2*1 = 8.
      for (int i = 0; i < counts.length; i++) {
        if (counts[i] > 0) {
          pairs += counts[i] * (counts[i] - 1);
        }
      }

      double intraPenalty = 1 - (edgeRatio * 2);
      double interPenalty = 0.5 * pairs;
      double pairCount    = gr.nodeCount() * (gr.nodeCount() - 1);
      // Example: 5 nodes (pairCount 20), 4 edges with 3 intra (intraPenalty -0.5), pairs 8
      // (interPenalty 4) give 1 - 0.1*(-2 + 4) = 0.8.
      return 1 - 2.0 / pairCount * (intraPenalty * edges.length + interPenalty);
    }
  }

  /** Combines intra-ratio + diversity + modularity with adjustable weights. */
  private static class WeightedScore extends ClusterScore {
    private final double wIntra, wDiversity, wModularity;
    private final IntraEdgeRatio intraRatio = new IntraEdgeRatio();
    private final DiversityScore diversity = new DiversityScore();
    private final ModularityScore modularity = new ModularityScore();

    WeightedScore(double wIntra, double wDiversity, double wModularity) {
      this.wIntra     = wIntra;
      this.wDiversity = wDiversity;
      this.wModularity = wModularity;
    }

    double score(Edge[] edges, NodePredicate cls, int n) {
      // Each sub-score is computed independently, so the class lookups run once per sub-score.
      return wIntra     * intraRatio.score(edges, cls, n)
           + wDiversity * diversity.score(edges, cls, n)
           + wModularity * modularity.score(edges, cls, n);
    }
  }

  // --- Shared helpers --------------------------------------------------------

  /**
   * Counts the nodes of the graph assigned to each class.
   */
  private static int[] countLabels(GraphObject gr, NodePredicate cls, int n) {
    int[] labelCounts = new int[n];
    for (NodeCursor vs = gr.nodes(); vs.ok(); vs.next()) {
      // Every node must map to a class in 0..n-1, or the array index is out of bounds.
      labelCounts[cls.getInt(vs.node())]++;
    }
    return labelCounts;
  }

  /**
   * d[0][k] = #intra edges for class k
   * d[1][k] = #endpoints of class k on edges between different classes
   */
  private static double[][] computeClassDegrees(Edge[] edges, NodePredicate cls, int n) {
    double[][] d = new double[2][n];
    for (int i = 0; i < edges.length; i++) {
      Edge edge = edges[i];
      // An intra edge adds 1 to its class. An inter edge adds 1 to each end's class, so each class
      // counts its own endpoints.
      if (cls.getInt(edge.source()) == cls.getInt(edge.target())) {
        d[0][cls.getInt(edge.source())]++;
      } else {
        d[1][cls.getInt(edge.source())]++;
        d[1][cls.getInt(edge.target())]++;
      }
    }
    return d;
  }


  // --- Package-level access to the helpers -----------------------------------

  static double[][] classDegrees(Edge[] edges, NodePredicate cls, int n) {
    return computeClassDegrees(edges, cls, n);
  }

  static int[] labelCounts(GraphObject gr, NodePredicate cls, int n) {
    return countLabels(gr, cls, n);
  }

}
