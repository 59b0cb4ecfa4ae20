/*
 * Menu action that switches a FrameSession's integration type. It sets its label and tooltip from
 * the offline message keys and hands the fixed code 104 to the IntegrationAction base through
 * getIntegrationType.
 */
package com.zendeno.frontend.actions2;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.windows.FrameSession;

/**
 * Converts the session to an offline session
 */
public class ConvertToOfflineAction extends IntegrationAction {
    public ConvertToOfflineAction(FrameSession frameSession) {
        super(frameSession);

        putValue(NAME, FrontendMessages.getMessage("convert.to.offline.action"));
        putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("convert.to.offline.description"));
    }


    @Override
    protected int getIntegrationType() {
        return 104;
    }
}
