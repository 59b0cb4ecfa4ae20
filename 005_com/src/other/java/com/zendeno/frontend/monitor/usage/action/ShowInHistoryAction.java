/*
 * A toolbar action that asks its UsageView to mark the selected node when fired. It takes its
 * name, tooltip and toolbar text from monitor messages, carries 16- and 24-pixel icons, and starts
 * disabled.
 */
package com.zendeno.frontend.monitor.usage.action;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.monitors.MonitorMessages;
import com.zendeno.frontend.monitor.usage.UsageView;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

public class ShowInHistoryAction extends ToolbarAction {
    private final static Icon smallIcon = DialogUtil.getIcon("monitor_history_16.png");
    private final static Icon largeIcon = DialogUtil.getIcon("monitor_history_24.png");
    private UsageView table;

    public ShowInHistoryAction(UsageView table) {
        this.table = table;
        setActionName(MonitorMessages.getMessage("show.in.monitor.history.view.action"));
        putValue(Action.SHORT_DESCRIPTION, MonitorMessages.getMessage("show.in.monitor.history.view.description"));
        putValue(Action.SMALL_ICON, smallIcon);
        // "largeIcon" is a plain string key, not a Swing Action constant, so the 24-pixel icon is
        // used only by code that reads that key.
        putValue("largeIcon", largeIcon);
        setToolbarText(MonitorMessages.getMessage("show.in.monitor.history.view.toolbar"));
        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        table.markSelectedNode();
    }
}
