package graph.centrality;

import app.linked.Edge;

/**
 * Path search state for a single node: tracks the best and runner-up
 * edges and their respective path lengths.
 */
class NodeLabel {

  /**
   * Lengths start at 0 and count edges along each branch.
   */
  Edge bestEdge;
  Edge runnerUpEdge;
  int bestLength;
  int runnerUpLength;
}
