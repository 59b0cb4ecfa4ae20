/*
 * Extends the script-based wizard with one more page, placed right after the script page, that
 * asks for a base directory. getJettyBaseDir reports the chosen directory.
 */
package com.zendeno.frontend.e.a.serverconfig;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.appserver.setup.WizardContext;
import com.zendeno.frontend.appserver.setup.WizardPage;
import com.zendeno.frontend.e.a.wizard.FileLocatorEditor;

import java.io.File;

public class JettyWizard extends ScriptWizard {
    protected FileLocatorEditor locatorEditor;

    public JettyWizard(String mainTitle) {
        super(mainTitle);
    }

    @Override
    public void init(WizardContext context) {
        super.init(context);
        // The anonymous subclass supplies this locator's index label, title and alert text from
        // message keys.
        locatorEditor = new FileLocatorEditor(context, FrontendMessages.getMessage("jetty.base.directory.for.start.script")) {
            @Override
            public String getIndexLabel() {
                return FrontendMessages.getMessage("locate.jetty.base.directory.index.label");
            }

            @Override
            protected String getTitle() {
                return FrontendMessages.getMessage("locate.jetty.base.directory.title");
            }

            @Override
            protected String getAlertText() {
                return FrontendMessages.getMessage("locate.jetty.base.directory.alert");
            }
        };
        // Page name by which the wizard tells this page apart from the others.
        locatorEditor.setName("locateJettyBaseDir");
        pages = new WizardPage[] {
                startPage,
                introPage,
                createStep(sourcePage),
                scriptPage,
                locatorEditor,
                createStep(optionsPage),
                summaryPage,
                sessionPage
        };
    }

    @Override
    protected File getJettyBaseDir() {
        // Reads the locator page directly, so the result always reflects the user's current
        // choice.
        return locatorEditor.getFile();
    }
}
