/*
 * Swing action that clears the object tree selection through its controller; it starts disabled,
 * so other code must enable it before it can fire.
 */
package com.zendeno.frontend.tree.actions;

import com.welneria.framework.gui.BaseAction;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.ui.heap.graph.tree.controllers.ObjectTreeController;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class RemoveSelectionAction
  extends BaseAction
{
  /**
   * Loaded once per class and shared by every instance.
   */
  private static final Icon removeIcon = FrontendUtil.loadImage("selection_remove_16.png");
  private ObjectTreeController treeController;
  
  public RemoveSelectionAction(ObjectTreeController treeController)
  {
    this.treeController = treeController;
    putValue("Name", "Remove selection in tree");
    putValue("ShortDescription", "Remove selection in tree. Actions for creating new object sets will then use the top-level object.");
    putValue("SmallIcon", removeIcon);
    setEnabled(false);
  }
  
  public void actionPerformed(ActionEvent e)
  {
    // Delegates entirely to the controller, since the action keeps no selection state of its own.
    treeController.removeSelection();
  }
}
