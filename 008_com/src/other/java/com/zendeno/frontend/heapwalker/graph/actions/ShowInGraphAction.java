/*
 * Menu and toolbar action labelled "Show In Graph" with a graph icon; when fired, it only calls
 * bookmarkSelection on the object tree view given to the constructor.
 */
package com.zendeno.frontend.heapwalker.graph.actions;

import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.objecttree.view.AbstractObjectTreeView;
import com.sylanex.widgets.core.BasicAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

public class ShowInGraphAction extends BasicAction
{
  private static final Icon icon = GuiHelper.loadIcon("create_graph_selected_16.png");

  private AbstractObjectTreeView controller;


  /**
   * The view is kept so actionPerformed can forward to it; the name, tooltip and icon set here are
   * what Swing buttons built from this action display.
   */
  public ShowInGraphAction(AbstractObjectTreeView view)
  {
    this.controller = view;
    putValue(Action.NAME, "Show In Graph");
    putValue(Action.SHORT_DESCRIPTION, "Show selected nodes in the heap walker graph");
    putValue(Action.SMALL_ICON, icon);
  }


  @Override
  public void actionPerformed(ActionEvent e)
  {
    controller.bookmarkSelection();
  }
}
