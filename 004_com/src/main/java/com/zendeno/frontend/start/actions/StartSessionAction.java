/*
 * A Swing action labeled with the start text and icon. Performing it only calls startSession on
 * its SessionActions owner, which holds the logic.
 */
package com.zendeno.frontend.start.actions;

import com.welneria.framework.gui.action.base.OwnerAction;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.start.SessionActions;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class StartSessionAction extends OwnerAction<SessionActions> {
    private static final Icon START_SESSION_ICON = FrontendUtil.loadImage("start_session_16.png");
    
    public StartSessionAction(SessionActions owner) {
        super(owner);
        putValue(NAME, FrontendMessages.getMessage("start.action"));
        putValue(SMALL_ICON, START_SESSION_ICON);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        getOwner().startSession();
    }
}
