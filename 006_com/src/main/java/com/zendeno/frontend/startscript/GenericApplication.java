package com.zendeno.frontend.startscript;

import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.integration.IntegrationType;
import com.zendeno.frontend.integration.WizardContext;
import com.zendeno.frontend.integration.WizardPage;
import com.zendeno.frontend.integration.console.SummaryStep;
import com.zendeno.session.Session;

import javax.swing.Icon;
import javax.swing.text.DefaultStyledDocument;

/**
 * Integration for an arbitrary JVM: no script is changed, the summary only shows the VM parameters
 * to insert by hand, and the session is created without a start command.
 */
public class GenericApplication extends IntegrationType {
    private static final Icon icon = FrontendUtil.loadImage("integration_remote_16.png");

    /**
     * The name of the session to be created; after the start command page, the name it really got.
     */
    protected String scriptTitle;

    public GenericApplication(String name) {
        super(name);
    }

    public GenericApplication(String name, String vendor, String version) {
        super(name, vendor, version);
    }

    @Override
    public void setWizard(WizardContext w) {
        super.setWizard(w);
        subTypes = new WizardPage[]{hostStep, installationStep, filterConfigStep(configStep), filterPortStep(portStep),
                documentStyles, commandStep};
    }

    @Override
    public Icon getIcon() {
        return icon;
    }

    @Override
    public String getServerName() {
        return "application";
    }

    @Override
    public boolean accepts(String currentId, String nextId) {
        if (currentId.equals(documentStyles.getName()) && !nextId.equals(commandStep.getName())) {
            scriptTitle = getName() + " on " + getHostForConfig();
            updateSummary();
        } else if (currentId.equals(commandStep.getName()) && nextId.equals(documentStyles.getName())) {
            // The session gets no start command; the name it was given replaces the title.
            Session settings = createSettings(scriptTitle, null, null);
            scriptTitle = settings.getName();
            commandStep.setSessionConfig(settings);
        }
        return super.accepts(currentId, nextId);
    }

    /**
     * The summary names the VM parameters to put right after the java command of the profiled JVM.
     */
    protected void updateSummary() {
        DefaultStyledDocument doc = new DefaultStyledDocument();

        describeIntegration(doc);
        appendText(doc, "\n\nPlease insert\n\n", SummaryStep.PLAIN_STYLE);
        appendText(doc, getLaunchCommand(), SummaryStep.BOLD_STYLE);
        appendText(doc, "\n\ninto the start command of your " + getServerName() + " right after the ", SummaryStep.PLAIN_STYLE);
        appendText(doc, "java", SummaryStep.BOLD_STYLE);
        appendText(doc, " command.", SummaryStep.PLAIN_STYLE);
        appendSessionNote(doc, scriptTitle, false);

        documentStyles.showDocument(doc);
    }
}
