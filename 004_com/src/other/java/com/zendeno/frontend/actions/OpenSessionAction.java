package com.zendeno.frontend.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.MainWindow;

import java.awt.event.ActionEvent;

/**
 * Opens a session, but first asks about the IDE integration; declining cancels the action.
 */
public class OpenSessionAction
extends ToolbarAction {
    private MainWindow frame;

    public OpenSessionAction(MainWindow frame) {
        this.frame = frame;
        this.putValue("Name", FrontendMessages.getMessage("open.session.action"));
        this.putValue("SmallIcon", FrontendUtil.spacerIcon);
        this.putValue("ShortDescription", FrontendMessages.getMessage("open.session.description"));
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        if (!this.frame.confirmIdeIntegration(FrontendMessages.getMessage("ide.integration.launch.message"))) {
            return;
        }
        this.frame.openSession();
    }
}
