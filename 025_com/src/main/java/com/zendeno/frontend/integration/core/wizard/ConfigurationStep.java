package com.zendeno.frontend.integration.core.wizard;

import com.zendeno.frontend.integration.core.IntegrationWizard;
import com.zendeno.frontend.integration.server.ServerConfigStep;

import java.io.File;

/**
 * Config file step for integrations whose config file has a fixed name. Besides the checks of
 * {@link FileLocationStep}, the chosen file must carry one of the integration's config file names,
 * e.g. "server.xml" for WebSphere.
 */
public class ConfigurationStep extends ConfigFileStep
{
    public ConfigurationStep(IntegrationWizard wizard, ServerConfigStep integration)
    {
        super(wizard, integration);
    }

    @Override
    protected String checkFile(File file)
    {
        String error = super.checkFile(file);
        if (error != null) {
            return error;
        }
        for (String name : integration.getConfigFileNames()) {
            if (file.getName().equalsIgnoreCase(name)) {
                return null;
            }
        }
        return "Please select " + target + " (" + String.join(", ", integration.getConfigFileNames()) + ").";
    }
}
