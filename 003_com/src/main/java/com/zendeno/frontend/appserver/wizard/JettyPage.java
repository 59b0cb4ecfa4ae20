/*
 * Jetty variant of the start-script integration that adds a step asking for the Jetty base
 * directory. The script is written into that directory instead of next to the selected file. The
 * new step sits between the file step and the locate step.
 */
package com.zendeno.frontend.appserver.wizard;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.wizard.SetupWizard;
import com.zendeno.frontend.wizard.WizardScreen;
import com.zendeno.frontend.integration.DirectoryStep;

import java.io.File;

public class JettyPage extends StartScriptPage {

    protected DirectoryStep baseDirPage;

    public JettyPage(String name) {
        super(name);
    }

    public void initPages(SetupWizard wizard) {
        super.initPages(wizard);

        // The anonymous subclass only swaps in Jetty-specific labels, title and alert text for the
        // directory step.
        baseDirPage = new DirectoryStep(wizard, FrontendMessages.getMessage("jetty.base.directory.for.start.script")) {
            @Override
            public String getBaseDirIndexLabel() {
                return FrontendMessages.getMessage("locate.jetty.base.directory.index.label");
            }

            @Override
            protected String getBaseDirTitle() {
                return FrontendMessages.getMessage("locate.jetty.base.directory.title");
            }

            @Override
            protected String getBaseDirAlert() {
                return FrontendMessages.getMessage("locate.jetty.base.directory.alert");
            }
        };
        baseDirPage.setName("locateJettyBaseDir");

        // Replaces the screen list built by super.initPages so that baseDirPage follows filePage.
        screens = new WizardScreen[] {
            chooseStep, serverStep, asScreen(installDirStep), filePage, baseDirPage, asScreen(locateStep), summaryStep, configStep
        };
    }

    @Override
    protected File getScriptDirectory() {
        // StartScriptPage builds the script path from this when the summary step is left. The
        // directory must have been chosen by then.
        return baseDirPage.getSelectedFile();
    }
}
