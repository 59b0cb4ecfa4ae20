/*
 * Starts a session through the owning SessionList. The constructor sets the localized start label
 * and icon, and actionPerformed calls startSession.
 */
package com.zendeno.frontend.startcenter.actions;

import com.welneria.framework.gui.action.base.OwnerAction;
import com.zendeno.frontend.Messages;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.startcenter.SessionList;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class StartSessionAction extends OwnerAction<SessionList> {

    /**
     * Loaded once and shared by all instances. Unlike the copy action, no accelerator or tooltip
     * is set.
     */
    private static final Icon startIcon = Resources.loadIcon("start_session_16.png");

    public StartSessionAction(SessionList list) {
        super(list);

        setLabel(Messages.getMessage("start.action"));
        putValue(SMALL_ICON, StartSessionAction.startIcon);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        getOwner().startSession();
    }
}
