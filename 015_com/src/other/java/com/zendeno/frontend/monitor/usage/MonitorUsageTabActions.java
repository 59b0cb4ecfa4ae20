/*
 * Table actions for a monitor usage tab whose popup menu starts with the tab's mark action and a
 * separator, followed by the inherited statistics entries. The tab passed in must be a
 * MonitorUsageTab for the cast to hold.
 */
package com.zendeno.frontend.monitor.usage;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.views.common.statistics.StatisticsTab;
import com.zendeno.frontend.views.common.statistics.StatisticsTabActions;

public class MonitorUsageTabActions extends StatisticsTabActions {
  public MonitorUsageTabActions(StatisticsTab panel) {
    super(panel);
  }
  
  @Override
  protected void buildPopupMenu(MenuBuilder menuBuilder) {
    menuBuilder.add(((MonitorUsageTab) getTab()).getMarkAction(), MenuBuilder.PRIORITY_NORMAL);
    menuBuilder.addSeparator(MenuBuilder.PRIORITY_NORMAL);

    super.buildPopupMenu(menuBuilder);
  }
}
