/*
 * Toggle action that carries two flags, expanded and recursive, fixed at construction and exposed
 * through getters; GraphToggleAction passes it to the graph when it fires.
 */
package com.zendeno.frontend.graph.actions;

public class NodeExpandAction extends GraphToggleAction
{
  private boolean expanded;
  private boolean recursive;

  /**
   * Leaves graph unset, so setGraph is needed before the action fires.
   */
  public NodeExpandAction(boolean expanded, boolean recursive)
  {
    this.expanded = expanded;
    this.recursive = recursive;
  }

  public NodeExpandAction(GraphComponent graph, boolean expanded, boolean recursive)
  {
    super(graph);
    this.expanded = expanded;
    this.recursive = recursive;
  }

  public boolean isExpanded()
  {
    return expanded;
  }

  public boolean isRecursive()
  {
    return recursive;
  }
}
