/*
 * Action that asks the given frame to close its current session; the frame does the actual work.
 */
package com.zendeno.frontend.actions2;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class CloseSessionAction extends ToolbarAction
{
    private FrontendFrame session;

    public CloseSessionAction(FrontendFrame session) {
        this.session = session;
        putValue(Action.NAME, "Close Session");
        putValue(Action.SMALL_ICON, FrontendUtil.spacerIcon);
        putValue(Action.SHORT_DESCRIPTION, "Close the currently open session");
        // Starts disabled, so it does nothing until other code enables it.
        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        session.closeSessionConfirmed();
    }
}
