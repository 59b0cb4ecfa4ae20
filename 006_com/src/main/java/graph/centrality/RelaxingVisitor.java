package graph.centrality;

import app.linked.Edge;
import app.linked.Node3;

/**
 * Path tracking visitor.  Labels each node with the lengths of its best and
 * runner-up branches and the edges that start them.
 */
class RelaxingVisitor extends DepthFirstSearch {

  private final NodeLabel[] states;

  RelaxingVisitor(NodeLabel[] states) {
    this.states = states;
  }

  /**
   * Pushes the child's best length plus one up to its parent; a new best moves the old best down
   * to runner-up.
   */
  @Override
  protected void postTraverse(Edge edge, Node3 node) {
    Node3 other = edge.other(node);
    NodeLabel otherLabel = states[other.id()];
    NodeLabel nodeLabel = states[node.id()];

    if (nodeLabel.bestLength + 1 > otherLabel.bestLength) {
      otherLabel.runnerUpLength = otherLabel.bestLength;
      otherLabel.runnerUpEdge = otherLabel.bestEdge;
      otherLabel.bestLength = nodeLabel.bestLength + 1;
      otherLabel.bestEdge = edge;
      // A new best has already filled both slots, so the runner-up check is skipped.
      if (!GraphPartitions.debug) return;
    }
    if (nodeLabel.bestLength + 1 > otherLabel.runnerUpLength) {
      otherLabel.runnerUpLength = nodeLabel.bestLength + 1;
      otherLabel.runnerUpEdge = edge;
    }
  }
}
