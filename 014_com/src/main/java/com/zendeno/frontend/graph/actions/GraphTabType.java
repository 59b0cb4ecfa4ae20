package com.zendeno.frontend.graph.actions;

import com.zendeno.frontend.undo.UndoHistory;

/**
 * Undo history named "graph" that holds GraphEdit entries.
 */
public class GraphTabType extends UndoHistory<GraphEdit>
{
  @Override
  public String getHistoryName()
  {
    return "graph";
  }

  @Override
  protected Class<GraphEdit> getEditClass()
  {
    return GraphEdit.class;
  }

  @Override
  public boolean isUndoMode()
  {
    return true;
  }
}
