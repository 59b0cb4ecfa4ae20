package com.zendeno.frontend.monitor.stats.action;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.monitor.stats.MonitorUsageStatisticsView;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

/**
 * Toolbar and menu action that asks the statistics view to open its selected entry in the monitor
 * history view. Its icons are loaded once for all instances. It starts disabled.
 */
public class ShowInMonitorHistoryAction extends ToolbarAction {
    private static final Icon MONITOR_HISTORY_ICON_SMALL;
    private static final Icon MONITOR_HISTORY_ICON_LARGE;
    private MonitorUsageStatisticsView view;

    static {
        MONITOR_HISTORY_ICON_SMALL=FrontendUtil.loadImage("monitor_history_16.png");
        MONITOR_HISTORY_ICON_LARGE=FrontendUtil.loadImage("monitor_history_24.png");
    }

    public ShowInMonitorHistoryAction(MonitorUsageStatisticsView view) {
        this.view = view;
        putValue(Action.NAME, "Show Selection in Monitor History View");
        putValue(SHORT_DESCRIPTION, "Show the currently selected entry in the monitor history view");
        putValue(SMALL_ICON, MONITOR_HISTORY_ICON_SMALL);
        putValue("largeIcon", MONITOR_HISTORY_ICON_LARGE);
        // Two-line label shown under the toolbar icon.
        putValue("toolbarText", new String[]{"Show In", "History"});
        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
       view.openSelectedItem();
    }
}
