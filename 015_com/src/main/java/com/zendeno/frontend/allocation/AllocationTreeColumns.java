/*
 * Popup menu for the allocation call tree that puts the aggregate button, a separator, the tab and
 * its action at top priority, ahead of the inherited items.
 */
package com.zendeno.frontend.allocation;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.views.calltree.tracking.CallTreePopupMenu;

public class AllocationTreeColumns extends CallTreePopupMenu {
  public AllocationTreeColumns(AllocationTreeUi ui) {
    super(ui);
  }

  @Override
  protected void addMenuItems(MenuBuilder menuBuilder) {
    // Throws ClassCastException if the tree support's view is not an AllocationCallTreeView.
    AllocationCallTreeView action = (AllocationCallTreeView) getTreeSupport().getView();
    menuBuilder.add(action.getAggregateButton(), MenuBuilder.PRIORITY_TOP);
    menuBuilder.addSeparator(MenuBuilder.PRIORITY_TOP);
    menuBuilder.add(action.getTab(), MenuBuilder.PRIORITY_TOP);
    menuBuilder.add(action.getTabAction(), MenuBuilder.PRIORITY_TOP);

    super.addMenuItems(menuBuilder);
  }
}
