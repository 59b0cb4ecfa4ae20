/*
 * Extends the tree header menu. After the base items, it adds the controller's call tree label,
 * thread status label and settings title at bottom priority, then a bottom separator.
 */
package com.zendeno.frontend.calltree.view;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.views.panels.tracking.TreeHeaderBase;

public class CallTreeHeader
        extends TreeHeaderBase
{
  public CallTreeHeader(CallTreeViewBase view)
  {
    super(view);
  }

  @Override
  protected void addMenuItems(MenuBuilder menu)
  {
    // Base items are added first here, the reverse of the details view's order.
    super.addMenuItems(menu);

    CallTreeViewBase base = (CallTreeViewBase)getController();
    menu.addItem(base.getCallTreeLabel(), MenuBuilder.PRIORITY_BOTTOM);
    menu.addItem(base.getThreadStatusLabel(), MenuBuilder.PRIORITY_BOTTOM);
    menu.addItem(base.getSettings().getTitle(), MenuBuilder.PRIORITY_BOTTOM);
    menu.addSeparator(MenuBuilder.PRIORITY_BOTTOM);
  }
}
