/*
 * Undo history for GraphEdit objects that supplies the tooltip text for the undo and redo commands
 * and reports itself as multi-step.
 */
package com.zendeno.frontend.graph.actions;

import com.welneria.framework.gui.undo.UndoHistory;

public class GraphTabType extends UndoHistory<GraphEdit>
{
  @Override
  public String undoDescription()
  {
    return "Undo the last change to the graph";
  }

  @Override
  public String redoDescription()
  {
    return "Redo the last undo in the graph";
  }

  @Override
  protected Class<GraphEdit> editClass()
  {
    return GraphEdit.class;
  }

  @Override
  public boolean isMultiStep()
  {
    return true;
  }
}
