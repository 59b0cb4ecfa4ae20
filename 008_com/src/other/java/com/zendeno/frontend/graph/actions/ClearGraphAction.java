/*
 * Swing action labelled "Clear Graph" with an empty icon. When fired, it calls clear() on the
 * GraphView it was constructed with.
 */
package com.zendeno.frontend.graph.actions;

import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.heapwalker.graph.menus.GraphView;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ClearGraphAction extends AbstractAction
{
  public ClearGraphAction(GraphView graph)
  {
    this.graph = graph;
    putValue(NAME, "Clear Graph");
    putValue(SMALL_ICON, GuiHelper.emptyIcon);
  }
  
  public void actionPerformed(ActionEvent event)
  {
    graph.clear();
  }
  
  /**
   * Set once in the constructor; actionPerformed relies on it being non-null.
   */
  private GraphView graph;
}
