/*
 * Recording toggle that, once the user confirms, turns CPU profiling back on for the session.
 * ViewAvailability offers it when method call recording is required but disabled.
 */
package com.zendeno.frontend.views;

import com.zendeno.frontend.FrontendFrame;
import com.zendeno.session.Session;

class EnableCallRecordingAction extends RecordingToggleAction {
    public EnableCallRecordingAction(FrontendFrame frame) {
        super(frame);
    }

    @Override
    protected void applySetting(Session session) {
        session.setDisableCpuProfiling(false);
    }
    
    @Override
    protected String getPromptText() {
        return "enable method call recording";
    }
}
