/*
 * Toolbar action that asks its MonitorHistoryView to open the currently selected monitor. Its
 * labels and tooltip come from the monitor message bundle, and its two icons are loaded once per
 * class.
 */
package com.zendeno.frontend.views.monitors.history.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.monitors.MonitorMessages;
import com.zendeno.frontend.monitor.stack.MonitorHistoryView;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class LockingHistoryGraphAction extends ToolbarAction {
    private static final Icon smallIcon = DialogUtil.getIcon("create_graph_selected_16.png");
    private static final Icon largeIcon = DialogUtil.getIcon("create_graph_selected_24.png");

    private MonitorHistoryView owner;

    public LockingHistoryGraphAction(MonitorHistoryView owner) {
        this.owner = owner;
        this.setActionName(MonitorMessages.getMessage("show.in.locking.history.graph.action"));
        // "ShortDescription" and "SmallIcon" are the string values of Swing's
        // Action.SHORT_DESCRIPTION and Action.SMALL_ICON keys, so buttons use them as tooltip and
        // icon.
        this.putValue("ShortDescription", MonitorMessages.getMessage("show.in.locking.history.graph.description"));
        this.putValue("SmallIcon", smallIcon);
        this.putValue("largeIcon", largeIcon);
        this.setToolbarText(MonitorMessages.getMessage("show.in.graph.toolbar"));
        // The action starts disabled and fires only after setEnabled(true) has been called on it.
        this.setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        this.owner.openSelectedMonitor();
    }
}
