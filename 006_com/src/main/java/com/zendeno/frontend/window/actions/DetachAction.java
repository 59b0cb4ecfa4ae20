package com.zendeno.frontend.window.actions;

import com.zendeno.frontend.actions2.DialogAction;
import com.zendeno.frontend.integration.IntegrationType;
import com.zendeno.frontend.window.BaseFrame;

/**
 * Starts the installer integration wizard (BaseFrame's getInstallerIntegrationAction; runs the integration wizard in mode
 * {@link IntegrationType#INSTALL4J_PROJECT}).
 */
public class DetachAction extends DialogAction {

    public DetachAction(BaseFrame owner) {
        super(owner);
        putValue(NAME, "New Installer Integration");
        putValue(SHORT_DESCRIPTION, "Configure a new integration for an installer project");
    }

    @Override
    protected int getMode() {
        return IntegrationType.INSTALL4J_PROJECT;
    }
}
