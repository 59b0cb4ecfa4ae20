package com.zendeno.frontend.allocation;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.views.calltree.tracking.CallTreePopupMenu;

public class AllocationTreeColumns extends CallTreePopupMenu {
  public AllocationTreeColumns(AllocationTreeUi ui) {
    super(ui);
  }

  @Override
  protected void addMenuItems(MenuBuilder menuBuilder) {
    // The cast requires this popup to belong to an AllocationCallTreeView. View-specific items go
    // into the first group ahead of the base items.
    AllocationCallTreeView action = (AllocationCallTreeView) getTreeSupport().getView();
    menuBuilder.add(action.getAggregateButton(), MenuBuilder.FIRST_GROUP);
    menuBuilder.addSeparator(MenuBuilder.FIRST_GROUP);
    menuBuilder.add(action.getTab(), MenuBuilder.FIRST_GROUP);
    menuBuilder.add(action.getTabAction(), MenuBuilder.FIRST_GROUP);

    super.addMenuItems(menuBuilder);
  }
}
