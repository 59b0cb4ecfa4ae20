/*
 * Toolbar for the outlier view that adds the view's outlier, details and refresh actions, with
 * separators, to the secondary group.
 */
package com.zendeno.frontend.outlier;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.ui.view.table.ToolbarGroup;

/**
 * Toolbar for the <code>OutlierDetectionView</code>.
 */
public class OutlierToolbarGroup extends ToolbarGroup
{
  /**
   * Calls initialize in the constructor, so the view's actions must already exist when this group
   * is created.
   */
  public OutlierToolbarGroup(OutlierDetectionView tableBase) {
    super(tableBase);
    initialize();
  }

  @Override
  protected void addToolbarActions(MenuBuilder menuBuilder) {
    super.addToolbarActions(menuBuilder);
    OutlierDetectionView view = (OutlierDetectionView) getView();
    menuBuilder.addAction(view.getOutlierAction(), MenuBuilder.SECONDARY);
    menuBuilder.addSeparator(MenuBuilder.SECONDARY);
    menuBuilder.addAction(view.getShowDetailsAction(), MenuBuilder.SECONDARY);
    menuBuilder.addAction(view.getRefreshAction(), MenuBuilder.SECONDARY);
    menuBuilder.addSeparator(MenuBuilder.SECONDARY);
  }
}
