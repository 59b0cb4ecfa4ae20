package com.zendeno.frontend.calltree2;

/**
 * A call stack request that CallTreeController has sent and whose response has not arrived yet:
 * the node it was sent for and how the answer is to be expanded.
 */
class PendingRequest {
  final CallTreeNode node;
  final int direction;
  final int nodeCount;
  final boolean callback;

  PendingRequest(CallTreeNode node, int direction, int nodeCount, boolean callback) {
    this.node = node;
    this.direction = direction;
    this.nodeCount = nodeCount;
    this.callback = callback;
  }
}
