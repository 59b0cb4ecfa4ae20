/*
 * Action that makes the reference tree controller show its tree view, registering itself in
 * ActionRegistry when built.
 */
package com.zendeno.frontend.tree.actions;

import com.welneria.framework.gui.BaseAction;
import com.zendeno.frontend.ui.heap.graph.tree.controllers.ReferenceTreeController;
import com.zendeno.frontend.ui.heap.graph.tree.registry.ActionRegistry;

import java.awt.event.ActionEvent;

public class TreeViewAction
  extends BaseAction
{
  private ReferenceTreeController controller;
  
  public TreeViewAction(ReferenceTreeController controller)
  {
    this.controller = controller;
    // Registration happens in the constructor, so each new instance is registered.
    ActionRegistry.register(this);
  }
  
  public void actionPerformed(ActionEvent e)
  {
    controller.showTreeView();
  }
}
