/*
 * Toolbar for AllocationClassesView that adds the view's show-source and show-bytecode actions
 * after the base toolbar actions, both at medium priority.
 */
package com.zendeno.frontend.allocation4;

import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.zendeno.frontend.d.b.grid.BaseTablePanel;
import com.zendeno.frontend.ui.display.grid.BaseTableToolbar;
import com.zendeno.frontend.table.actions.ShowBytecodeAction;
import com.zendeno.frontend.table.actions.ShowSourceAction;

public class AllocationToolbar extends BaseTableToolbar {

  public AllocationToolbar(AllocationClassesView view) {
    super(view);

    // The toolbar is built in the constructor, which reads the view's actions here. Those actions
    // must already exist from the view's initializeModel.
    buildToolbar();
  }

  protected AllocationClassesView getView() {
    return (AllocationClassesView) super.getTablePanel();
  }

  @Override
  protected void addActions(MenuBuilder menu) {
    super.addActions(menu);

    AllocationClassesView view = getView();

    ShowSourceAction allocationAction = view.getAllocationAction();
    ShowBytecodeAction retainedAction = view.getRetainedAction();

    menu.addAction(allocationAction, MenuBuilder.PRIORITY_MEDIUM);
    menu.addAction(retainedAction, MenuBuilder.PRIORITY_MEDIUM);
  }

  @Override
  protected BaseTablePanel getTablePanel() {
    return getView();
  }
}
