package com.zendeno.frontend.integration.core.wizard;

import com.install4j.runtime.filechooser.MultiFileFilter;
import com.zendeno.frontend.integration.core.IntegrationWizard;
import com.zendeno.frontend.integration.server.ServerConfigStep;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Integration wizard step that locates the config file a config-file integration edits. The file
 * chooser offers the extensions of the integration's config file names.
 */
public class ConfigFileStep extends FileLocationStep
{
    protected final ServerConfigStep integration;

    public ConfigFileStep(IntegrationWizard wizard, ServerConfigStep integration)
    {
        super(wizard, createFilter(integration), "the " + integration.getConfigFileName() + " file",
                " of your " + integration.getDisplayName() + " installation");
        this.integration = integration;
        setName("locateConfigFile");
    }

    /**
     * For example "server.xml" and "domain.xml" give one filter for "*.xml". A name without an
     * extension lets the chooser show every file.
     */
    private static MultiFileFilter createFilter(ServerConfigStep integration)
    {
        Set<String> extensions = new LinkedHashSet<>();
        for (String name : integration.getConfigFileNames()) {
            int dot = name.lastIndexOf('.');
            extensions.add(dot < 0 ? "*" : name.substring(dot + 1));
        }
        return new MultiFileFilter(extensions.toArray(new String[0]), integration.getDisplayName() + " config files");
    }
}
