/*
 * Opens a session through the frame, but only after the frame's IDE integration check passes, and
 * a false result means nothing happens.
 */
package com.zendeno.frontend.recordings;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class OpenSessionAction extends ToolbarAction {
    private FrontendContext frame;

    public OpenSessionAction(FrontendContext frame) {
        this.frame = frame;
        setName(FrontendMessages.getMessage("open.session.action"));
        putValue(Action.SMALL_ICON, Dialogs.blankIcon);
        putValue(Action.SHORT_DESCRIPTION, FrontendMessages.getMessage("open.session.description"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Passes the message for the launch case, and a false result ends the action before any
        // session is opened.
        if (!frame.checkIdeIntegration(
                FrontendMessages.getMessage("ide.integration.launch.message"))) return;

        frame.openSession();
    }
}
