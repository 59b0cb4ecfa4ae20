/*
 * Subclass of RemoteApplicationPage that changes only presentation: it shows its own icon and the
 * application server display name, and both constructors pass their arguments to the parent
 * unchanged.
 */
package com.zendeno.frontend.appserver.integration;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;

import javax.swing.Icon;

public class GenericIntegrationPage extends RemoteApplicationPage {
    private static final Icon integrationIcon2 = FrontendUtil.loadImage("integration_generic_16.png");

    public GenericIntegrationPage(String name, String description, String directoryName) {
        super(name, description, directoryName);
    }

    public GenericIntegrationPage(String name) {
        super(name);
    }

    @Override
    public Icon getIcon() {
        return integrationIcon2;
    }

    @Override
    public String getDisplayName() {
        return FrontendMessages.getMessage("appwizard.application.server");
    }
}
