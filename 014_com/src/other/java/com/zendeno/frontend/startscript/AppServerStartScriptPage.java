/*
 * Application-server variant of RemoteApplicationIntegration that differs from its parent only in
 * the icon and the server label it reports.
 */
package com.zendeno.frontend.startscript;

import com.zendeno.frontend.IconLoader;

import javax.swing.Icon;

public class AppServerStartScriptPage extends RemoteApplicationIntegration {
    /**
     * Loaded once per class and shared by all instances.
     */
    private static final Icon icon3 = IconLoader.load("integration_generic_16.png");

    public AppServerStartScriptPage(String id, String title, String message) {
        super(id, title, message);
    }

    public AppServerStartScriptPage(String name) {
        super(name);
    }

    @Override
    public Icon getIcon() {
        return icon3;
    }

    @Override
    public String getServerLabel() {
        return "application server";
    }
}
