/*
 * Toolbar action "Show In Graph" that hands off to the tree view it was built with, calling its
 * showInGraph. It sets a name, tooltip and icon, and the icon is loaded once for the class.
 */
package com.zendeno.frontend.heapwalker.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.j.c.e.f.g.objects.AbstractTreeView;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

public class ShowInGraphAction extends ToolbarAction {

  public static final String NAME = "Show In Graph";
  private static final Icon icon = IconLoader.loadIcon("create_graph_selected_16.png");

  private AbstractTreeView panel;

  public ShowInGraphAction(AbstractTreeView panel) {
    this.panel = panel;
    putValue(Action.NAME, NAME);
    putValue(Action.SHORT_DESCRIPTION, "Show selected nodes in the heap walker graph");
    putValue(Action.SMALL_ICON, icon);
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // Only delegates; the view passed to the constructor does all the work.
    panel.showInGraph();
  }

}
