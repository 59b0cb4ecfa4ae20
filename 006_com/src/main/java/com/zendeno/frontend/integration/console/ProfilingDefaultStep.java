/*
 * Fills the three text hooks of ConfigFileLocatorPage for a config file that is edited to enable
 * profiling. The page itself comes from the parent, which also receives the config script.
 */
package com.zendeno.frontend.integration.console;

import com.zendeno.frontend.integration.WizardContext;
import com.zendeno.frontend.startscript.ConfigScriptBase;

public class ProfilingDefaultStep extends ConfigFileLocatorPage {
    private static final String NOTE_LABEL = "Note: the name of the config file is ";
    private static final String ATTENTION_NOTE = "ATTENTION: The chosen config file will be modified. A backup copy will be created in the same directory.";
    private static final String PROFILING_NOTE = "Profiling will be enabled by default and requires a restart of the the server. " +
            "You can switch off profiling in the admin server on the JVM Settings->Profiler page.";

    public ProfilingDefaultStep(WizardContext wizardContext, ConfigScriptBase configScript) {
        super(wizardContext, configScript);
    }

    @Override
    protected String getUsualNameNote() {
        return NOTE_LABEL;
    }

    @Override
    protected String getModificationNote() {
        // Here the profiling notice is the modification note and the backup warning goes in the
        // extra note, whereas WebsphereTemplateStep puts the backup warning in the modification
        // note.
        return PROFILING_NOTE;
    }

    @Override
    protected String getExtraNote() {
        return ATTENTION_NOTE;
    }
}
