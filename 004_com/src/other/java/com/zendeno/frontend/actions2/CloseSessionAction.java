package com.zendeno.frontend.actions2;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.MainWindow;

import java.awt.event.ActionEvent;

/**
 * Closes the currently open session
 */
public class CloseSessionAction extends ToolbarAction {
    private MainWindow session;


    public CloseSessionAction(MainWindow session2) {
        session = session2;

        putValue(NAME, FrontendMessages.getMessage("close.session.action"));
        putValue(SMALL_ICON, FrontendUtil.spacerIcon);
        putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("close.the.currently.open.description"));

        // Starts disabled and is enabled elsewhere once a session is open.
        setEnabled(false);
    }


    @Override
    public void actionPerformed(ActionEvent e) {
        session.closeSession();
    }
}
