package io.graphml.reader;

import graphml.io.Port;

import app.linked.Edge;
import app.linked.Graph;
import app.linked.Node3;

/**
 * A null handler that will do nothing. Intended for situations where no other
 * sensible handler can be used, because it must be non- <code>null</code> or
 * because it should do nothing at all.
 */
class NoOpHandler implements Vector2 {
  
  /**
   * Holds no state, so one shared instance serves every parse.
   */
  public static final NoOpHandler INSTANCE = new NoOpHandler();
      
  /**
   * Ignores any notification.
   */
  public void onGraph(final Graph theGraph, final String theGraphId, final ReadHelper theHelper) {
  }

  /**
   * Ignores any notification.
   */
  public void onNode(final Node3 theNode, final String theNodeId, final ReadHelper theHelper) {
  }

  /**
   * Ignores any notification.
   */
  public void onEdge(final Edge theEdge, final String theEdgeId, final ReadHelper theHelper) {
  }

  /**
   * Ignores any notification.
   */
  public void onPort(final Port thePort, final String thePortId, final ReadHelper theHelper) {
  }  
}
