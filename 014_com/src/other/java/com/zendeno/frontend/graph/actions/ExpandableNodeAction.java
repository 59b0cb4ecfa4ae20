/*
 * NodeExpandAction subclass with the same two constructors and no behaviour of its own.
 */
package com.zendeno.frontend.graph.actions;

public class ExpandableNodeAction extends NodeExpandAction
{
  public ExpandableNodeAction(boolean expanded, boolean recursive)
  {
    super(expanded, recursive);
  }

  public ExpandableNodeAction(GraphComponent graph, boolean expanded, boolean recursive)
  {
    super(graph, expanded, recursive);
  }
}
