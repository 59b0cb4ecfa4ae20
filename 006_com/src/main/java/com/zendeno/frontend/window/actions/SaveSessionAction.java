package com.zendeno.frontend.window.actions;

import com.zendeno.frontend.actions2.DialogAction;
import com.zendeno.frontend.integration.IntegrationType;
import com.zendeno.frontend.window.BaseFrame;

/**
 * Converts a local session to an offline session (BaseFrame's getConvertToOfflineAction; runs the integration wizard in mode
 * {@link IntegrationType#LOCAL_TO_OFFLINE}).
 */
public class SaveSessionAction extends DialogAction {

    public SaveSessionAction(BaseFrame owner) {
        super(owner);
        putValue(NAME, "Convert Local Session to Offline");
        putValue(SHORT_DESCRIPTION, "Convert an existing local session to an offline session");
    }

    @Override
    protected int getMode() {
        return IntegrationType.LOCAL_TO_OFFLINE;
    }
}
