/*
 * Sets the menu name and tooltip of an IntegrationAction, and overrides the getMode() hook to
 * return the fixed value 102.
 */
package com.zendeno.frontend.actions2;

import com.zendeno.frontend.GraphModel;

public class NewAppletIntegrationAction extends IntegrationAction {

    public NewAppletIntegrationAction(GraphModel frame) {
        super(frame);

        putValue(NAME, "New Applet Integration");
        putValue(SHORT_DESCRIPTION, "Configure a new Java browser plugin integration");
    }

    protected int getMode() {
        return 102;
    }
}
