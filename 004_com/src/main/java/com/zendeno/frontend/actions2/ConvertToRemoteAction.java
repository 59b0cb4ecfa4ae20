/*
 * Menu action that switches a FrameSession's integration type. It sets its label and tooltip from
 * the remote message keys and hands the fixed code 103 to the IntegrationAction base through
 * getIntegrationType.
 */
package com.zendeno.frontend.actions2;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.windows.FrameSession;

/**
 * Converts the session to a remote session
 */
public class ConvertToRemoteAction extends IntegrationAction {
    public ConvertToRemoteAction(FrameSession frameSession) {
        super(frameSession);

        putValue(NAME, FrontendMessages.getMessage("convert.to.remote.action"));
        putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("convert.to.remote.description"));
    }


    @Override
    protected int getIntegrationType() {
        return 103;
    }
}
