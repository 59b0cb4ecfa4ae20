/*
 * An action that asks its SessionActions owner to synchronize the configuration. It has a
 * localized name and tooltip, and it uses the shared spacer icon in place of a real image.
 */
package com.zendeno.frontend.start.actions;

import com.welneria.framework.gui.action.base.OwnerAction;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.start.SessionActions;

import java.awt.event.ActionEvent;

public class SynchronizeConfigAction extends OwnerAction<SessionActions> {
    public SynchronizeConfigAction(SessionActions owner) {
        super(owner);

        putValue(NAME, FrontendMessages.getMessage("synchronize.config.action"));
        putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("synchronize.config.description"));
        putValue(SMALL_ICON, FrontendUtil.spacerIcon);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        getOwner().synchronizeConfig();
    }
}
