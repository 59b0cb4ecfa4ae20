/*
 * Integration action whose getType returns 0, so BaseIntegrationAction opens the session
 * integration dialog for that type and handles selecting and starting the result.
 */
package com.zendeno.frontend.actions2;

import com.zendeno.frontend.actions.Messages;
import com.zendeno.frontend.actions.ProfileContext;

import javax.swing.Action;

public class ServerIntegrationAction extends BaseIntegrationAction {
    public ServerIntegrationAction(ProfileContext owner) {
        super(owner);
        setActionName(Messages.getString("server.integration.action"));
        putValue(Action.SHORT_DESCRIPTION, Messages.getString("server.integration.description"));
    }

    @Override
    protected int getType() {
        return 0;
    }
}
