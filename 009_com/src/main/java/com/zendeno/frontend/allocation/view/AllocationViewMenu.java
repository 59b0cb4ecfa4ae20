/*
 * Builds the allocation view's menu on top of the generic node-view menu by placing the view's
 * actions, filter panel, optional liveness controls, chart action and filter action into priority
 * slots. It keeps the filter item so the view can show or hide it later when its liveness mode
 * changes. setFilterVisible relies on addMenuItems having run first, because that is where the
 * item is assigned.
 */
package com.zendeno.frontend.allocation.view;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.core.calltree.request.LivenessMode;
import com.zendeno.frontend.sections.common.calltree.NodeViewMenu;
import com.zendeno.frontend.liveness2.LivenessControls;

import javax.swing.JMenuItem;

public class AllocationViewMenu extends NodeViewMenu {
  private JMenuItem filterItem;

  public AllocationViewMenu(AllocationView view) {
    super(view);
  }

  public void setFilterVisible(boolean visible) {
    filterItem.setVisible(visible);
  }

  @Override
  protected void addMenuItems(MenuBuilder itemBuilder) {
    super.addMenuItems(itemBuilder);

    AllocationView view = (AllocationView) getView();
    itemBuilder.add(view.getActions(), MenuBuilder.PRIORITY_TOP);
    filterItem = itemBuilder.add(view.getFilterPanel(), MenuBuilder.PRIORITY_HIGH + 10);
    // The filter item starts out hidden in LIVE mode and visible in any other mode, the same rule
    // AllocationView.setLivenessMode applies afterwards.
    filterItem.setVisible(view.getLivenessModeValue() != LivenessMode.LIVE);

    // The separator takes the slot just after the filter item, so it follows it.
    itemBuilder.addSeparator(MenuBuilder.PRIORITY_HIGH + 10 + 1);

    if (view instanceof LivenessControls) {
      LivenessControls controls = (LivenessControls) view;
      itemBuilder.add(controls.getPrimaryAction(), MenuBuilder.PRIORITY_NORMAL + 30);
      itemBuilder.add(controls.getSecondaryAction(), MenuBuilder.PRIORITY_NORMAL + 30);
      itemBuilder.addSeparator(MenuBuilder.PRIORITY_NORMAL + 30);
    }

    itemBuilder.add(view.getChart().getAction(), MenuBuilder.PRIORITY_NORMAL + 30);

    itemBuilder.addSeparator(MenuBuilder.PRIORITY_NORMAL + 98);
    itemBuilder.add(view.getFilter().getAction(), MenuBuilder.PRIORITY_NORMAL + 98);
  }
}
