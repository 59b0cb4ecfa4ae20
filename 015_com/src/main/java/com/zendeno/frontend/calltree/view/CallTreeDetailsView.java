/*
 * Builds the call tree details menu. It adds a top-priority separator and the selected value's
 * total-time and self-time texts, then lets the base class add its own items.
 */
package com.zendeno.frontend.calltree.view;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.views.panels.tracking.TreeDetailsViewBase;

public class CallTreeDetailsView
        extends TreeDetailsViewBase
{
  public CallTreeDetailsView(CallTreeView controller)
  {
    super(controller);
  }

  @Override
  protected void addMenuItems(MenuBuilder menu)
  {
    // The cast requires the controller's selected value to be a CallTreeViewBase. Any other type
    // throws ClassCastException.
    CallTreeViewBase base = (CallTreeViewBase)getController().getSelectedValue();

    menu.addSeparator(MenuBuilder.PRIORITY_TOP);
    menu.addItem(base.getTotalTimeText(), MenuBuilder.PRIORITY_TOP);
    menu.addItem(base.getSelfTimeText(), MenuBuilder.PRIORITY_TOP);

    super.addMenuItems(menu);
  }
}
