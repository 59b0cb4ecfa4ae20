/*
 * Action for a SessionListPanel, labelled for synchronizing the configuration; performing it calls
 * showSessionDetails on the panel given at construction.
 */
package com.zendeno.frontend.startcenter.actions;

import com.welneria.framework.gui.actions.TargetAction;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.Messages2;
import com.zendeno.frontend.startcenter.SessionListPanel;

import java.awt.event.ActionEvent;

public class SynchronizeConfigAction extends TargetAction<SessionListPanel> {

    public SynchronizeConfigAction(SessionListPanel target) {
        super(target);
        setLabel(Messages2.getString("synchronize.config.action"));
        putValue(SHORT_DESCRIPTION, Messages2.getString("synchronize.config.description"));
        // The icon is the shared synchronizeIcon from Dialogs rather than one loaded here.
        putValue(SMALL_ICON, Dialogs.synchronizeIcon);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        getTarget().showSessionDetails();
    }

}
