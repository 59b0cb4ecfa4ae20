package com.zendeno.frontend.views;

import com.zendeno.frontend.FrontendFrame;
import com.zendeno.settings.SessionConfig2;

/**
 * Built by reflection in ViewAvailability.getOrCreateView, which needs the public FrontendFrame
 * constructor.
 */
class EnableContentionViewsAction extends RecordingToggleAction {
    public EnableContentionViewsAction(FrontendFrame frame) {
        super(frame);
    }

    @Override
    protected void applySetting(SessionConfig2 session) {
        session.setMonitorContentions(false);
    }
    
    @Override
    protected String getPromptText() {
        return "enable the monitor contention views";
    }
}
