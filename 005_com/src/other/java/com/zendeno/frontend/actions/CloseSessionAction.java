/*
 * Menu action that closes the session of the FrontendContext it was built with.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class CloseSessionAction extends ToolbarAction {
    private FrontendContext session;

    public CloseSessionAction(FrontendContext session) {
        this.session = session;
        setActionName(FrontendMessages.getMessage("close.session.action"));
        putValue(Action.SMALL_ICON, Dialogs.emptyIcon);
        putValue(Action.SHORT_DESCRIPTION, FrontendMessages.getMessage("close.the.currently.open.description"));
        // Starts disabled, so it does nothing until other code calls setEnabled(true).
        setEnabled(false);
    }

    /**
     * Leaves the whole close to the context; no confirmation is asked here.
     */
    public void actionPerformed(ActionEvent e) {
        session.closeSession();
    }
}
