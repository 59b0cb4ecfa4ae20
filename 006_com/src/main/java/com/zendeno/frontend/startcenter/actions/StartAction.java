/*
 * List action labeled Start, with an icon but no accelerator or tooltip, that passes the selected
 * session to the owning list's editSelected.
 */
package com.zendeno.frontend.startcenter.actions;

import com.welneria.framework.gui.listedit.actions.ListAction;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.startcenter.SessionListPanel;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class StartAction extends ListAction {

    private static final Icon startIcon = FrontendUtil.loadImage("start_session_16.png");

    public StartAction(SessionListPanel owner) {
        super(owner);
        putValue(NAME, "Start");
        putValue(SMALL_ICON, startIcon);
    }

    /**
     * Casts the owner back to the SessionListPanel that the constructor took.
     */
    public void actionPerformed(ActionEvent e) {
        ((SessionListPanel)getOwner()).editSelected();
    }

}
