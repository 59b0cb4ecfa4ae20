/*
 * Sort menu for a ThreadTimeView that adds the view's call-graph action at first priority and a
 * separator after the inherited sort entries. It adds neither while the action is still null.
 */
package com.zendeno.frontend.threadtree;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.tree.action.TreeActionTarget;
import com.zendeno.frontend.tree.SortMenuBuilder;

public class ThreadTreeRecordColumn extends SortMenuBuilder
{
  public ThreadTreeRecordColumn(ThreadTimeView owner)
  {
    super(owner);
  }


  @Override
  protected void populate(MenuBuilder menuBuilder)
  {
    super.populate(menuBuilder);
    TreeActionTarget treeViewAction = ((ThreadTimeView) getOwner()).getTimeTreeRenderer();
    if(treeViewAction != null)
    {
      menuBuilder.addAction(treeViewAction, MenuBuilder.PRIORITY_FIRST);
      menuBuilder.addSeparator(MenuBuilder.PRIORITY_HIGH.intValue() + 1);
    }
  }
}
