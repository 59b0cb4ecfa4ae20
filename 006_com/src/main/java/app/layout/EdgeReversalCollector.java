/*
 * Depth-first search that reports an edge to the visitor, with true, when its source has a larger
 * value than its target in the given integer node order. Other edges are ignored.
 */
package app.layout;

import graph.centrality.DepthFirstSearch;
import app.linked.Edge;
import app.linked.EdgeAction;
import app.linked.Node3;
import app.linked.TypedStore;

class EdgeReversalCollector extends DepthFirstSearch {

  private final TypedStore nodeOrder;
  private final EdgeAction visitor;

  /**
   * Creates a new instance of EdgeReversalCollector.
   */
  EdgeReversalCollector(TypedStore nodeOrder, EdgeAction visitor) {
    this.nodeOrder = nodeOrder;
    this.visitor = visitor;
  }

  protected void visitEdge(Edge e, Node3 target, boolean wasReversed) {
    if (nodeOrder.getInt(e.source()) > nodeOrder.getInt(e.target())) {
      visitor.apply(e, true);
    }
  }
}
