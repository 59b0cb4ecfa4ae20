/*
 * Generic integration for an application server; it only replaces the title of
 * GenericIntegrationPage with the application-server message.
 */
package com.zendeno.frontend.appserver.wizard;

import com.zendeno.frontend.FrontendMessages;

public class AppServerPage extends GenericIntegrationPage {

    public AppServerPage(String name) {
        super(name);
    }

    @Override
    public String getTitle() {
        return FrontendMessages.getMessage("appwizard.application.server");
    }

}
