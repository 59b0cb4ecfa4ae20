package com.zendeno.frontend.window.actions;

import com.zendeno.frontend.actions2.DialogAction;
import com.zendeno.frontend.integration.IntegrationType;
import com.zendeno.frontend.window.BaseFrame;

/**
 * Converts a local session to a redistributed session (BaseFrame's getConvertToRedistributedAction; runs the integration wizard in mode
 * {@link IntegrationType#LOCAL_TO_REDISTRIBUTED}).
 */
public class OpenFileAction extends DialogAction {

    public OpenFileAction(BaseFrame owner) {
        super(owner);
        putValue(NAME, "Convert Local Session to Redistributed Session");
        putValue(SHORT_DESCRIPTION, "Convert an existing local session to a session that can be redistributed");
    }

    @Override
    protected int getMode() {
        return IntegrationType.LOCAL_TO_REDISTRIBUTED;
    }
}
