/*
 * Context menu for the allocation table that puts the view's call-tree and hotspot comparison
 * actions, then a spacer, ahead of the inherited groups. Those actions are created in the view's
 * initializeModel, so they are null if the menu is built earlier.
 */
package com.zendeno.frontend.allocation;

import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.zendeno.frontend.results.table.ResultsTableActions;

public class AllocationTableLayout extends ResultsTableActions
{
  private AllocationTableView view;

  public AllocationTableLayout(AllocationTableView view){
    super(view, false);
    this.view=view;

    initialize();
  }

  @Override
  protected void addGroups(MenuBuilder b){
    b.addAction(view.updateRows(), MenuBuilder.PRIORITY_LOW);
    b.addAction(view.getSecondaryGroup(), MenuBuilder.PRIORITY_LOW);
    b.addSpacer(MenuBuilder.PRIORITY_LOW);

    super.addGroups(b);
  }
}
