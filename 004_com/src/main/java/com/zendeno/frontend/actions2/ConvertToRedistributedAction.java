/*
 * Menu action that switches a FrameSession's integration type. It sets its label and tooltip from
 * the redistributed message keys and hands the fixed code 105 to the IntegrationAction base
 * through getIntegrationType.
 */
package com.zendeno.frontend.actions2;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.windows.FrameSession;

/**
 * Converts the session to a redistributed session
 */
public class ConvertToRedistributedAction extends IntegrationAction {
    public ConvertToRedistributedAction(FrameSession frameSession) {
        super(frameSession);

        putValue(NAME, FrontendMessages.getMessage("convert.to.redistributed.action"));
        putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("convert.to.redistributed.description"));
    }


    @Override
    protected int getIntegrationType() {
        return 105;
    }
}
