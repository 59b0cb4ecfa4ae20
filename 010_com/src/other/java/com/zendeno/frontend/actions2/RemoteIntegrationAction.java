/*
 * Integration action whose getType returns 101, so BaseIntegrationAction opens the session
 * integration dialog for that type; only the localized label and tooltip are set here.
 */
package com.zendeno.frontend.actions2;

import com.zendeno.frontend.actions.Messages;
import com.zendeno.frontend.actions.ProfileContext;

import javax.swing.Action;

public class RemoteIntegrationAction extends BaseIntegrationAction {
    public RemoteIntegrationAction(ProfileContext owner) {
        super(owner);
        setActionName(Messages.getString("remote.integration.action"));
        putValue(Action.SHORT_DESCRIPTION, Messages.getString("remote.integration.description"));
    }

    @Override
    protected int getType() {
        return 101;
    }
}
