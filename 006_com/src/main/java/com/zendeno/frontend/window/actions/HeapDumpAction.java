package com.zendeno.frontend.window.actions;

import com.zendeno.frontend.actions2.DialogAction;
import com.zendeno.frontend.window.BaseFrame;

/**
 * Starts the server integration wizard (BaseFrame's getServerIntegrationAction). Mode 0 preselects no type:
 * the wizard opens on its list of application servers.
 */
public class HeapDumpAction extends DialogAction {

    public HeapDumpAction(BaseFrame owner) {
        super(owner);
        putValue(NAME, "New Server Integration");
        putValue(SHORT_DESCRIPTION, "Configure a new application server integration");
    }

    @Override
    protected int getMode() {
        return 0;
    }
}
