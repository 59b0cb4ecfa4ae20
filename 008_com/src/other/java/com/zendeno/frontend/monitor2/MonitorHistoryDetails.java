/*
 * Popup menu for the history table. It adds the view's history action at PRIORITY_NORMAL + 50,
 * followed by everything that ContentionDetails adds.
 */
package com.zendeno.frontend.monitor2;

import com.welneria.framework.gui.toolbar.MenuBuilder;

public class MonitorHistoryDetails extends ContentionDetails {

    public MonitorHistoryDetails(MonitorList view) {
        super(view);
    }

    @Override
    protected void fillMenu(MenuBuilder menuBuilder) {
        menuBuilder.addAction(((MonitorList) getView()).getHistoryPanel(), MenuBuilder.PRIORITY_NORMAL + 50);
        super.fillMenu(menuBuilder);
    }
}
