/*
 * Popup menu for thread-tree panels that first adds the owning time view's call-graph action at
 * high priority, with a separator after it, and then the inherited entries. The owner must be a
 * ThreadTimeView, because it is cast to one.
 */
package com.zendeno.frontend.threadtree;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.tree.view.TreeViewPopupMenu;

public class ThreadTreeColumnSetup extends TreeViewPopupMenu
{
  public ThreadTreeColumnSetup(ThreadTreeStateFactory view)
  {
    super(view);
  }


  @Override
  protected void populate(MenuBuilder menuBuilder)
  {
    ThreadTimeView threadTimeView = (ThreadTimeView) getTreeView().getOwner();
    menuBuilder.addAction(threadTimeView.getTimeTreeRenderer(), MenuBuilder.PRIORITY_HIGH);
    menuBuilder.addSeparator(MenuBuilder.PRIORITY_HIGH.intValue() + 1);

    super.populate(menuBuilder);
  }
}
