/*
 * Base for graph actions that start disabled and, when fired, pass themselves to the graph's
 * handleToggleAction.
 */
package com.zendeno.frontend.graph.actions;

import java.awt.event.ActionEvent;

public abstract class GraphToggleAction extends GraphAction
{
  public GraphToggleAction(GraphComponent graph)
  {
    super(graph);
    setEnabled(false);
  }

  public GraphToggleAction()
  {
    setEnabled(false);
  }

  public void actionPerformed (ActionEvent e)
  {
    graph.handleToggleAction(this);
  }

  /**
   * Defaults for subclasses to override: no selection required and the true button-size flag.
   */
  public boolean isRequiresSelection()
  {
    return false;
  }

  public boolean getButtonSize()
  {
    return true;
  }

}
