package com.zendeno.frontend.memory.allocation;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.calltree2.ColumnSetup;

public class AllocationTreeContextMenu extends ColumnSetup
{
  public AllocationTreeContextMenu(AllocationTreeView treeView)
  {
    super(treeView);
  }

  @Override
  protected void configureColumns(com.welneria.framework.gui.toolbar.MenuBuilder menuBuilder)
  {
    // The owner must be an AllocationCallTreeView; any other owner throws ClassCastException.
    AllocationCallTreeView view = (AllocationCallTreeView) getCurrentTree().getOwner();
    // Added before the superclass items so the aggregation action comes first.
    menuBuilder.addAction(view.getAggregationAction(), MenuBuilder.PRIORITY_HIGH);
    
    super.configureColumns(menuBuilder);
  }

}
