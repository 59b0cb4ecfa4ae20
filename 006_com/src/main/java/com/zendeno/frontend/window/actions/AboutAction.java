package com.zendeno.frontend.window.actions;

import com.zendeno.frontend.actions2.DialogAction;
import com.zendeno.frontend.integration.IntegrationType;
import com.zendeno.frontend.window.BaseFrame;

/**
 * Converts a local session to a remote session (BaseFrame's getConvertToRemoteAction; runs the integration wizard in mode
 * {@link IntegrationType#LOCAL_TO_REMOTE}).
 */
public class AboutAction extends DialogAction {

    public AboutAction(BaseFrame owner) {
        super(owner);
        putValue(NAME, "Convert Local Session to Remote");
        putValue(SHORT_DESCRIPTION, "Convert an existing local session to a remote session");
    }

    @Override
    protected int getMode() {
        return IntegrationType.LOCAL_TO_REMOTE;
    }
}
