/*
 * Adapts the config-file page with server-specific texts. The notice slot shows the config-file
 * modification warning message. The modification-warning slot holds a recommendation to profile
 * with a separate server configuration. Since that warning is non-null, the base page shows it in
 * bold, and the console run asks OK or Cancel before continuing.
 */
package com.zendeno.frontend.appserver.wizard;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.appserver.WizardContext;
import com.zendeno.frontend.appserver.integration.AbstractConfigFilePage;

public class WebSphereConfigPanel extends ConfigFilePanel {
    public WebSphereConfigPanel(WizardContext context, AbstractConfigFilePage configInfo) {
        super(context, configInfo);
    }

    @Override
    protected String getUsualFileNameLabel() {
        return FrontendMessages.getMessage("name.of.the.config.file.label");
    }

    @Override
    protected String getGeneratedFileNotice() {
        return FrontendMessages.getMessage("config.file.modification.warning.label");
    }
    
    @Override
    protected String getModificationWarning() {
        return FrontendMessages.getText("websphere.server.config.warning", "It is highly recommended to create a new server configuration " +
                "in the Websphere administration console using the server of interest as a template console and use that server for profiling.");
    }
}
