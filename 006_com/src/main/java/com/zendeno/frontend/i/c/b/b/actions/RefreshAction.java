/*
 * Toolbar action that asks the GroupList given at construction to refresh whenever the action
 * fires.
 */
package com.zendeno.frontend.i.c.b.b.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.heap.views.groups.GroupList;

import java.awt.event.ActionEvent;

public class RefreshAction extends ToolbarAction
{
  private GroupList owner;

  public RefreshAction(GroupList aClassWeakReferenceSelector)
  {
    owner = aClassWeakReferenceSelector;
  }

  @Override
  public void actionPerformed(ActionEvent e)
  {
    // The owner is used without a check, so a null GroupList makes this throw
    // NullPointerException.
    owner.refresh();
  }
}
