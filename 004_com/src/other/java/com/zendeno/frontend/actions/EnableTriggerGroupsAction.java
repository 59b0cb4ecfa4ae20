package com.zendeno.frontend.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.MainWindow;

import java.awt.event.ActionEvent;

/**
 * Menu action that hands the enabling of trigger groups to the main window. It starts disabled
 * until something enables it.
 */
public class EnableTriggerGroupsAction
extends ToolbarAction {
    private MainWindow frame;

    public EnableTriggerGroupsAction(MainWindow frame) {
        this.frame = frame;
        this.putValue("Name", FrontendMessages.getMessage("enable.trigger.groups.action"));
        this.putValue("SmallIcon", FrontendUtil.spacerIcon);
        this.putValue("ShortDescription", FrontendMessages.getMessage("enable.trigger.groups.description"));
        this.setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        this.frame.enableTriggerGroups();
    }
}
