/*
 * Generic application integration that only swaps the icon and reports "application server" as its
 * server name; both constructors pass their arguments to GenericApplication unchanged.
 */
package com.zendeno.frontend.startscript;

import com.zendeno.frontend.FrontendUtil;

import javax.swing.Icon;

public class ServerIntegrationPage extends GenericApplication {
    private static final Icon icon = FrontendUtil.loadImage("integration_generic_16.png");

    public ServerIntegrationPage(String id, String host, String port) {
        super(id, host, port);
    }

    public ServerIntegrationPage(String id) {
        super(id);
    }

    @Override
    public Icon getIcon() {
        return icon;
    }

    @Override
    public String getServerName() {
        return "application server";
    }
}
