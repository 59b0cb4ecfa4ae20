/*
 * Builds the context menu of an allocation view on top of the sort entries from the superclass. It
 * adds the aggregation action first and the liveness action at high priority. Expand and filter
 * actions are added only when the view implements ViewControls, and the record toggle goes at low
 * priority. Priorities place each group, and separators divide the groups.
 */
package com.zendeno.frontend.memory.allocation;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.core.comm.command.LivenessMode;
import com.zendeno.frontend.tree.SortMenuBuilder;
import com.zendeno.frontend.tree2.ViewControls;

import javax.swing.JMenuItem;

public class AllocationContextMenu extends SortMenuBuilder
{
  private JMenuItem visibilityItem;

  public AllocationContextMenu(AllocationViewBase view)
  {
    super(view);
  }

  /**
   * Valid only after populate has created the item; before that the field is null.
   */
  public void setItemVisible(boolean visible)
  {
    visibilityItem.setVisible(visible);
  }

  @Override
  protected void populate(MenuBuilder menuBuilder)
  {
    super.populate(menuBuilder);

    AllocationViewBase view = (AllocationViewBase) getOwner();

    menuBuilder.addAction(view.getAggregationAction(), MenuBuilder.PRIORITY_FIRST);

    visibilityItem = menuBuilder.addAction(view.getLivenessAction(), MenuBuilder.PRIORITY_HIGH);
    // The item is kept so that setItemVisible can toggle it later; it is hidden when liveness is
    // LIVE.
    visibilityItem.setVisible(view.getLiveness() != LivenessMode.LIVE);

    menuBuilder.addSeparator(MenuBuilder.PRIORITY_HIGH + 1);

    if (view instanceof ViewControls) {
      ViewControls controls = (ViewControls) view;
      menuBuilder.addAction(controls.getExpandAction(), MenuBuilder.PRIORITY_NORMAL);
      menuBuilder.addAction(controls.getFilterAction(), MenuBuilder.PRIORITY_NORMAL);

      menuBuilder.addSeparator(MenuBuilder.PRIORITY_NORMAL);
    }

    menuBuilder.addSeparator(MenuBuilder.PRIORITY_LOW);
    menuBuilder.addAction(view.getSettings().getRecordToggle(), MenuBuilder.PRIORITY_LOW);
  }

}
