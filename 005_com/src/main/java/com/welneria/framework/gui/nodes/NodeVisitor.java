package com.welneria.framework.gui.nodes;

/**
 * Callback for walking nodes; the boolean result comes back to the caller after each node.
 */
public interface NodeVisitor {

  /**
   * Visit node.
   * 
   * @param node the node
   */
  boolean visit(Node2 node);
}
