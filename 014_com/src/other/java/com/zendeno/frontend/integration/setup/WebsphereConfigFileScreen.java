/*
 * Config file locator variant that uses the warning that the chosen file will be modified, with a
 * backup made, as its main note. The template recommendation becomes the extra note, so the panel
 * shows it in bold and the console asks whether to continue.
 */
package com.zendeno.frontend.integration.setup;

import com.zendeno.frontend.integration.WizardContext;
import com.zendeno.frontend.startscript.ConfigFileIntegration;

public class WebsphereConfigFileScreen extends LocateConfigFileScreen {
    private static final String nameNote = "Note: the name of the config file is ",
            modifyWarning = "ATTENTION: The chosen config file will be modified. A backup copy will be created in the same directory.",
            templateNote = "It is highly recommended to create a new server configuration in the Websphere administration console " +
                    "using the server of interest as a template console and use that server for profiling.";

    public WebsphereConfigFileScreen(WizardContext wizard, ConfigFileIntegration configFile) {
        super(wizard, configFile);
    }

    @Override
    protected String openChooser() {
        return nameNote;
    }

    @Override
    protected String getMainNote() {
        return modifyWarning;
    }

    @Override
    protected String getExtraNote() {
        return templateNote;
    }
}
