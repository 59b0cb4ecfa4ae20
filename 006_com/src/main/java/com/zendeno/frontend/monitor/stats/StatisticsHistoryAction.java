/*
 * Popup menu for a statistics table that puts the owning view's details action and a separator at
 * PRIORITY_HIGH before the base entries; the object checkInitialized returns must be a
 * MonitorUsageStatisticsView.
 */
package com.zendeno.frontend.monitor.stats;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.i.a.table.BaseStatsView;
import com.zendeno.frontend.i.a.table.ProfileSummaryPanel;

public class StatisticsHistoryAction extends ProfileSummaryPanel {

    public StatisticsHistoryAction(BaseStatsView view) {
        super(view);
    }

    @Override
    protected void populate(MenuBuilder menu) {
        menu.addAction(((MonitorUsageStatisticsView) checkInitialized()).getDetailsPanel(), MenuBuilder.PRIORITY_HIGH);
        menu.addSeparator(MenuBuilder.PRIORITY_HIGH);
        super.populate(menu);

    }

}
