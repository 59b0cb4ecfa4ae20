/*
 * Action that tells the reference tree controller to show all incoming references on the selected
 * levels, with its name, tooltip and icon set at construction.
 */
package com.zendeno.frontend.tree.actions;

import com.welneria.framework.gui.BaseAction;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.ui.heap.graph.tree.controllers.ReferenceTreeController;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class ShowIncomingReferencesAction
  extends BaseAction
{
  /**
   * Loaded once per class and shared by every instance of the action.
   */
  private static final Icon incomingIcon = FrontendApplication.loadIcon("incoming_single_path_16.png");
  private ReferenceTreeController controller;
  
  public ShowIncomingReferencesAction(ReferenceTreeController controller)
  {
    this.controller = controller;
    putValue("Name", "Show All Incoming References");
    putValue("ShortDescription", "Show all incoming references on the selected levels");
    putValue("SmallIcon", incomingIcon);
  }
  
  public void actionPerformed(ActionEvent e)
  {
    controller.showIncomingReferences();
  }
}
