/*
 * Base for toolbar actions that act on a GraphComponent, given at construction or later through
 * setGraph.
 */
package com.zendeno.frontend.graph.actions;

import com.welneria.framework.gui.ToolbarAction;

public abstract class GraphAction extends ToolbarAction
{
  protected GraphComponent graph;

  public GraphAction (GraphComponent graph)
  {
    this.graph = graph;
  }

  public GraphAction()
  {
  }

  public void setGraph(GraphComponent graph)
  {
    this.graph = graph;
  }

}
