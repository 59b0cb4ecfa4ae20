/*
 * Recording toggle that, once the user confirms, turns monitor contention data back on for the
 * session. ViewAvailability offers it when contention views are required but disabled.
 */
package com.zendeno.frontend.views;

import com.zendeno.frontend.FrontendFrame;
import com.zendeno.session.Session;

class EnableContentionViewsAction extends RecordingToggleAction {
    public EnableContentionViewsAction(FrontendFrame frame) {
        super(frame);
    }

    @Override
    protected void applySetting(Session session) {
        session.setDisableMonitorContentions(false);
    }
    
    @Override
    protected String getPromptText() {
        return "enable the monitor contention views";
    }
}
