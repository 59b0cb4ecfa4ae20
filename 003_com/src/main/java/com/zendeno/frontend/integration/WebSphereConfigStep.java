package com.zendeno.frontend.integration;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.wizard.SetupWizard;
import com.zendeno.frontend.appserver.wizard.ConfigFilePage;

/**
 * Config file step for WebSphere. The note slot shows the modification warning and the warning
 * slot suggests using a separate server configuration.
 */
public class WebSphereConfigStep extends ConfigFileStep {
    public WebSphereConfigStep(SetupWizard wizard, ConfigFilePage configFile) {
        super(wizard, configFile);
    }

    @Override
    protected String getUsualFileNameLabel() {
        return FrontendMessages.getMessage("name.of.the.config.file.label");
    }

    @Override
    protected String getGeneratedFileNote() {
        // The modification warning is shown as the note here. The warning slot carries different
        // advice.
        return FrontendMessages.getMessage("config.file.modification.warning.label");
    }

    @Override
    protected String getWarningText() {
        return FrontendMessages.getText("websphere.server.config.warning", "It is highly recommended to create a new server configuration in the Websphere administration console using the server of interest as a template console and use that server for profiling.");
    }
}
