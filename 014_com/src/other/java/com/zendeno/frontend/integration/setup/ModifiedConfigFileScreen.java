/*
 * Config file locator variant whose texts announce that the chosen file will be modified, with a
 * backup made. The modify warning becomes the extra note, so the panel shows it in bold and the
 * console asks for confirmation, while the restart note replaces the main note.
 */
package com.zendeno.frontend.integration.setup;

import com.zendeno.frontend.integration.WizardContext;
import com.zendeno.frontend.startscript.ConfigFileIntegration;

public class ModifiedConfigFileScreen extends LocateConfigFileScreen {
    private static final String nameNote = "Note: the name of the config file is ",
            modifyWarning = "ATTENTION: The chosen config file will be modified. A backup copy will be created in the same directory.",
            restartNote = "Profiling will be enabled by default and requires a restart of the server. You can switch off " +
                    "profiling in the admin server on the JVM Settings->Profiler page.";

    public ModifiedConfigFileScreen(WizardContext wizard, ConfigFileIntegration configFile) {
        super(wizard, configFile);
    }

    @Override
    protected String openChooser() {
        return nameNote;
    }

    @Override
    protected String getMainNote() {
        return restartNote;
    }

    @Override
    protected String getExtraNote() {
        return modifyWarning;
    }
}
