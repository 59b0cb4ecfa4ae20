/*
 * Supplies the three text hooks of ConfigFileLocatorPage for a page that locates a server config
 * file to be changed. The page logic, and what it does with the config script, belong to the
 * parent.
 */
package com.zendeno.frontend.integration.console;

import com.zendeno.frontend.integration.WizardContext;
import com.zendeno.frontend.startscript.ConfigScriptBase;

public class WebsphereTemplateStep extends ConfigFileLocatorPage {
    private static final String NOTE_LABEL = "Note: the name of the config file is ";
    private static final String ATTENTION_NOTE = "ATTENTION: The chosen config file will be modified. A backup copy will be created in the same directory.";
    private static final String TEMPLATE_NOTE = "It is highly recommended to create a new server configuration in the Websphere "
            + "administration console using the server of interest as a template console and use that server for profiling.";

    public WebsphereTemplateStep(WizardContext wizardContext, ConfigScriptBase configScript) {
        super(wizardContext, configScript);
    }

    @Override
    protected String getUsualNameNote() {
        return NOTE_LABEL;
    }

    @Override
    protected String getModificationNote() {
        return ATTENTION_NOTE;
    }

    /**
     * Adds, as the extra note, the advice to profile a new server configuration created with the
     * server of interest as a template.
     */
    @Override
    protected String getExtraNote() {
        return TEMPLATE_NOTE;
    }
}
