/*
 * Reuses the remote application flow unchanged except for its own icon and the label "application
 * server", which shows up in the instructions and the generated session name.
 */
package com.zendeno.frontend.integration.wizard2;

import com.zendeno.frontend.FrontendUtil;


import javax.swing.Icon;

public class GenericServerIntegration extends RemoteApplicationIntegration {
    private static final Icon GENERIC_ICON = FrontendUtil.loadImage("integration_generic_16.png");

    public GenericServerIntegration(String type, String offlineConfigId, String oldType) {
        super(type, offlineConfigId, oldType);
    }

    public GenericServerIntegration(String type) {
        super(type);
    }

    public Icon getIcon() {
        return GENERIC_ICON;
    }

    protected String getServerLabel() {
        return "application server";
    }

}
