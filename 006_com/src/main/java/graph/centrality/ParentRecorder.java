package graph.centrality;

import app.linked.Edge;
import app.linked.Node3;
import app.linked.TypedStore;

/**
 * Depth-first search that records parent edges as it visits nodes.
 */
class ParentRecorder extends DepthFirstSearch {

  private final TypedStore parents;

  ParentRecorder(TypedStore parents) {
    this.parents = parents;
  }

  /**
   * Keeps the edge through which each node was entered; the start node receives none.
   */
  @Override
  protected void postTraverse(Edge edge, Node3 node) {
    parents.setObject(node, edge);
  }
}
