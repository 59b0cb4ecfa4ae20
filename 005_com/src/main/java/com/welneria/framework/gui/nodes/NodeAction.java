package com.welneria.framework.gui.nodes;

/**
 * Callback run on a node, with no result to return.
 */
public interface NodeAction {

  /**
   * Visit action.
   * 
   * @param node target node
   */
  void visit(Node2 node);
}
