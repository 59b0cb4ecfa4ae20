/*
 * Toolbar action that drills down from a monitor usage view. It is set up with a localized name,
 * description and toolbar text plus small and large icons, and it starts disabled. When triggered,
 * it calls drillDown on that view; enabling it is left to other code.
 */
package com.zendeno.frontend.j.f.c.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.monitorusage.MonitorUsageView;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

/**
 * Shows the selection of the monitor usage view in the monitor history view.
 */
public class ShowInMonitorHistoryAction extends ToolbarAction {

    /**
     * Loaded once per class, so every instance shares the same two icons.
     */
    private static final Icon smallIcon = FrontendUtil.loadImage("monitor_history_16.png");
    private static final Icon largeIcon = FrontendUtil.loadImage("monitor_history_24.png");
    private MonitorUsageView view;

    public ShowInMonitorHistoryAction(MonitorUsageView owner) {
        this.view = owner;
        putValue(Action.NAME, FrontendMessages.getMessage("show.in.monitor.history.view.action"));
        putValue(Action.SHORT_DESCRIPTION, FrontendMessages.getMessage("show.in.monitor.history.view.description"));
        putValue(Action.SMALL_ICON, smallIcon);
        putValue("largeIcon", largeIcon);      
        setToolbarText(FrontendMessages.getMessage("show.in.monitor.history.view.toolbar"));
        // Stays disabled until something enables it, so it cannot fire before there is a selection
        // to show.
        setEnabled(false);
        
    }

    /** {@inheritDoc} */
    @Override
    public void actionPerformed(ActionEvent event) {
        view.drillDown();
    }
}
