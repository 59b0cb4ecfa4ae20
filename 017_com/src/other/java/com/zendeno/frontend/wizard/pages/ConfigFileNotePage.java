/*
 * Supplies the three fixed texts that the ConfigFilePage base class asks for through its getter
 * hooks: the config file name note, the profiling note and the backup warning. The page itself
 * adds no components or behaviour of its own.
 */
package com.zendeno.frontend.wizard.pages;

import com.zendeno.frontend.wizard.integration.WizardContext;
import com.zendeno.frontend.wizard.integration.config.ConfigFile;

public class ConfigFileNotePage extends ConfigFilePage {

    private static final String configNameNote = "Note: the name of the config file is ";
    /**
     * The leading and trailing newlines set the warning apart from the text placed around it.
     */
    private static final String backupWarning = "\nATTENTION: The chosen config file will be modified. A backup copy will be created in the same directory.\n";

    private final static String profilingNote = "Profiling will be enabled by default and requires a restart of " +
            "the the server. You can switch off profiling in the admin server on the JVM Settings->Profiler page.";

    public ConfigFileNotePage(WizardContext context, ConfigFile configFile) {
        super(context, configFile);
    }

    @Override
    protected String getConfigNameNote() {
        return configNameNote;
    }

    @Override
    protected String getProfilingNote() {
        return profilingNote;
    }

    @Override
    protected String getBackupWarning() {
        return backupWarning;
    }
}
