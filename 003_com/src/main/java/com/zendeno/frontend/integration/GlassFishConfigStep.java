/*
 * Supplies the GlassFish texts for the config file step. ConfigFileStep reads them through the
 * three hooks overridden here when it builds the page and the console prompts.
 */
package com.zendeno.frontend.integration;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.wizard.SetupWizard;
import com.zendeno.frontend.appserver.wizard.ConfigFilePage;

public class GlassFishConfigStep extends ConfigFileStep {
    public GlassFishConfigStep(SetupWizard wizard, ConfigFilePage configFile) {
        super(wizard, configFile);
    }

    @Override
    protected String getUsualFileNameLabel() {
        return FrontendMessages.getMessage("name.of.the.config.file.label");
    }

    @Override
    protected String getGeneratedFileNote() {
        return FrontendMessages.getText("glassfish.info", "Profiling will be enabled by default and requires a restart of the server. You can switch off profiling in the admin server on the JVM Settings->Profiler page.");
    }


    @Override
    protected String getWarningText() {
        // Because this is not null, ConfigFileStep shows this text with a warning icon and, in
        // console mode, asks the user to confirm before going on.
        return FrontendMessages.getMessage("config.file.modification.warning.label");
    }
}
