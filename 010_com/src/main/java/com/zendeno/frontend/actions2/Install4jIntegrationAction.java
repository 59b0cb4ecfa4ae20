/*
 * Integration action whose getType returns 106, so BaseIntegrationAction opens the session
 * integration dialog for that type; only the label and tooltip are set here.
 */
package com.zendeno.frontend.actions2;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.actions.ProfileContext;

import javax.swing.Action;

public class Install4jIntegrationAction extends BaseIntegrationAction {
    public Install4jIntegrationAction(ProfileContext owner) {
        super(owner);
        setActionName(FrontendMessages.getMessage("install4j.integration.action"));
        putValue(Action.SHORT_DESCRIPTION, FrontendMessages.getMessage("install4j.integration.description"));
    }

    @Override
    protected int getType() {
        return 106;
    }
}
