/*
 * Recording toggle that, once the user confirms, switches the session's instrumentation type to
 * dynamic instrumentation. ViewAvailability offers it when a view needs that type and the session
 * uses another.
 */
package com.zendeno.frontend.views;

import com.zendeno.core.comm.command.RecordingType;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.session.Session;

class DynamicInstrumentationAction extends RecordingToggleAction {
    public DynamicInstrumentationAction(FrontendFrame frame) {
        super(frame);
    }

    @Override
    protected void applySetting(Session session) {
        session.setInstrumentationType(RecordingType.DYNAMIC_INSTRUMENTATION);
    }

    @Override
    protected String getPromptText() {
        return "switch the method call recording type to dynamic instrumentation";
    }
}
