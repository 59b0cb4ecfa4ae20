package com.zendeno.frontend.window.actions;

import com.zendeno.frontend.actions2.DialogAction;
import com.zendeno.frontend.integration.IntegrationType;
import com.zendeno.frontend.window.BaseFrame;

/**
 * Starts the applet integration wizard (BaseFrame's getAppletIntegrationAction; runs the integration wizard in mode
 * {@link IntegrationType#JAVA_BROWSER_PLUGIN}).
 */
public class ProfilingAction extends DialogAction {

    public ProfilingAction(BaseFrame owner) {
        super(owner);
        putValue(NAME, "New Applet Integration");
        putValue(SHORT_DESCRIPTION, "Configure a new Java browser plugin integration");
    }

    @Override
    protected int getMode() {
        return IntegrationType.JAVA_BROWSER_PLUGIN;
    }
}
