/*
 * Toolbar for a MonitorGraphPanel listing its popup button, zoom control and the window's help
 * action; panel is assigned before initialize is called.
 */
package com.zendeno.frontend.monitor;

import com.A.A.A.F.E;
import com.zendeno.frontend.window.common.ActionBar;

public class MonitorToolbar extends ActionBar {
    protected MonitorGraphPanel panel;

    public MonitorToolbar(MonitorGraphPanel panel) {
        this.panel = panel;
        initialize();
    }

    protected void addActions(E menuBuilder) {
        menuBuilder.M(panel.getMonitorPanel().getPopupButton(), E.I);
        menuBuilder.H(E.I);
        menuBuilder.M(panel.getZoomControl(), E.I);
        menuBuilder.H(E.I);
        menuBuilder.M(panel.getMonitorPanel().getWindow().getHelpAction(), E.I);
    }
}
