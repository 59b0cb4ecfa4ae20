package com.zendeno.frontend.window.actions;

import com.zendeno.frontend.actions2.DialogAction;
import com.zendeno.frontend.integration.IntegrationType;
import com.zendeno.frontend.window.BaseFrame;

/**
 * Starts the remote integration wizard (BaseFrame's getRemoteIntegrationAction; runs the integration wizard in mode
 * {@link IntegrationType#GENERIC_APPLICATION}).
 */
public class SnapshotAction extends DialogAction {

    public SnapshotAction(BaseFrame owner) {
        super(owner);
        putValue(NAME, "New Remote Integration");
        putValue(SHORT_DESCRIPTION, "Configure a new remote application integration");
    }

    @Override
    protected int getMode() {
        return IntegrationType.GENERIC_APPLICATION;
    }
}
