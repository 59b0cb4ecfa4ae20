/*
 * Popup menu for the monitor usage view that puts the view's filter action and a separator at top
 * priority before the base statistics entries.
 */
package com.zendeno.frontend.monitor.usage;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.toplevel.common.statistics.StatisticsPopupMenu;
import com.zendeno.frontend.toplevel.common.statistics.StatisticsView;

public class UsageViewToolbar extends StatisticsPopupMenu {

  public UsageViewToolbar(StatisticsView usageView) {
    super(usageView);
  }

  @Override
  protected void addMenuActions(MenuBuilder menuBuilder) {
    // The cast holds only for menus built by a UsageStatisticsView.
    UsageStatisticsView view = (UsageStatisticsView) getView();
    menuBuilder.addAction(view.getFilterAction(), MenuBuilder.PRIORITY_TOP);
    menuBuilder.addSeparator(MenuBuilder.PRIORITY_TOP);
    super.addMenuActions(menuBuilder);
  }
}
