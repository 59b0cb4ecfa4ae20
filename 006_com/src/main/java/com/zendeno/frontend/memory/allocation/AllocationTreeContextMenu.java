/*
 * Popup menu for the allocation tree panel. It adds the owning view's aggregation action at high
 * priority before the base entries.
 */
package com.zendeno.frontend.memory.allocation;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.tree.view.TreeViewPopupMenu;

public class AllocationTreeContextMenu extends TreeViewPopupMenu
{
  public AllocationTreeContextMenu(AllocationTreeView treeView)
  {
    super(treeView);
  }

  @Override
  protected void populate(com.welneria.framework.gui.toolbar.MenuBuilder menuBuilder)
  {
    // The owner must be an AllocationCallTreeView, which the AllocationTreeView constructor
    // ensures.
    AllocationCallTreeView view = (AllocationCallTreeView) getTreeView().getOwner();
    menuBuilder.addAction(view.getAggregationAction(), MenuBuilder.PRIORITY_HIGH);
    
    super.populate(menuBuilder);
  }

}
